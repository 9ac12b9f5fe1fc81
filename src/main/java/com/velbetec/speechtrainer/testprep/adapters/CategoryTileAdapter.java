/*
 * Builds the category tiles for a dashboard list. Each tile shows the category colour, image,
 * name, a score percentage and a done/not-done bar whose split comes from a progress percentage.
 * Scores and progress come from maps keyed by category id, and a missing entry shows as 0. The
 * constructor can append a free category to the caller's list. notifyDataSetChanged replaces both
 * maps with empty ones before redrawing, so after that call every tile shows 0% and an empty done
 * bar.
 */
package com.velbetec.speechtrainer.testprep.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sp_new_client.ui.adapters.BaseCategoryAdapter;
import com.velbetec.speechtrainer.sp_new_client.ui.adapters.CategoryDashboardAdapter;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.CategoryStyler;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import sdk.common.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CategoryTileAdapter extends BaseCategoryAdapter {

	/**
	 * The logger tag.
	 */
	private static final String LOG_TAG = CategoryDashboardAdapter.class.getSimpleName();

	/**
	 * Kept as the caller's own list, not a copy, so appending the free category below also changes
	 * the caller's list.
	 */
	private List<Category> categories;
	/**
	 * Score percentage per category id; read in bindCategoryTile, with a missing id shown as 0.
	 */
	private Map<Long, Integer> scores;
	private Map<Long, Float> progressPercents;

	/**
	 * Constructs the instance.
	 *
	 * @param activity The activity.
	 * @param categories The categories.
	 * @param includeFreeCategory Include the default free category.
	 * @param scores The categories score.
	 * @param progress The categories progress percent.
	 */
	public CategoryTileAdapter(Activity activity, List<Category> categories, boolean includeFreeCategory, Map<Long, Integer> scores, Map<Long, Float> progress) {
		super(activity);
		this.scores = scores;
		this.progressPercents = progress;
		this.categories = categories;

		new CategoryStyler();

		TrainerApplication.loadPurchasedCategoryIds();
        getCompletedCategoryIds();
		TrainerApplication.getSession().hasPremiumAccess();

		if (includeFreeCategory) {
			// Needs a non-empty list, because get(size-1) throws IndexOutOfBoundsException on an
			// empty one. The free category is added only if it is not already the last element, so
			// repeated construction with the same list does not add it twice.
			Category lastAvailable = this.categories.get(this.categories.size()-1);
			Category freeCategory = getFreeCategory();
			if (!lastAvailable.equals(freeCategory)) {
				this.categories.add(freeCategory);
			}
		}
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isCompleted(Category category) {
		// Completion is taken from the first unit alone; a category with no units throws
		// IndexOutOfBoundsException here.
		return category.getUnits().get(0).isCompleted();
	}
	
	/**
	 * Resets the categories scores maps.
	 */
	public void resetScores() {
		// Swaps in fresh empty maps rather than clearing the old ones, so maps that callers passed
		// in stay unchanged.
		scores = new HashMap<Long, Integer>();
		progressPercents = new HashMap<Long, Float>();
	}
	
	/**
	 * Returns the done categories ids collection.
	 *
	 * @return The done categories ids collection.
	 */
	protected Set<Long> getCompletedCategoryIds() {
		return TrainerApplication.getDataManager().getProgressRepository().getCompletedCategoryIds();
	}
	

	/**
	 * Binds the category data to the view.
	 *
	 * @param category The category to bind.
	 * @param view The view to bind to.
	 */
	protected void bindCategoryTile(Category category, View view) {
		
		long categoryId = category.getId();
		
		// Translucent variant of the category color, used for the done bar
		String colorString = category.getColor();
		String color = category.getColor();
		int parsedColor;
		// Example: "3366FF" gives color "#3366FF" and colorString "#993366FF", and "#3366FF" gives
		// the same pair; with no colour, both stay empty and the tile background gets 0.
		if (!TextUtils.isEmpty(color)) {
			if (!color.startsWith("#")) {
				colorString = String.format("#99%s", colorString);
				color = String.format("#%s", color);
			} else {
				colorString = String.format("#99%s", colorString.substring(1));
			}
			parsedColor = Color.parseColor(color);
		} else {
			parsedColor = 0;
		}
			
		RelativeLayout rlTileBackground = (RelativeLayout) view.findViewById(R.id.tile_background);
		LinearLayout llDoneBar = (LinearLayout) view.findViewById(R.id.bottom_line_done);
		LinearLayout llNotDoneBar = (LinearLayout) view.findViewById(R.id.bottom_line_not_done);
		
		ImageView ivTileImage = (ImageView) view.findViewById(R.id.category_image);
		TextView tvCategoryName = (TextView) view.findViewById(R.id.category_name);
		TextView tvCategoryScore = (TextView) view.findViewById(R.id.category_score);

        String imageUrl = category.getImageUrl();
        // A null or blank (whitespace-only) URL skips Picasso entirely and only logs, leaving the
        // image view as it was.
        if (imageUrl != null && imageUrl.trim().length()>=1) {
            RequestCreator r = Picasso.get().load(imageUrl);
            r.placeholder(R.drawable.shop_ic_openbook);
            r.into(ivTileImage);
        } else {
            Logger.log(LOG_TAG, "The image url of category with id %s is empty", String.valueOf(categoryId));
        }

		rlTileBackground.setBackgroundColor(parsedColor);
		tvCategoryName.setText(category.getName());
		// The guard matters for a category with no colour, where colorString is still the original
		// empty value and parsing it would throw.
		llDoneBar.setBackgroundColor(TextUtils.isEmpty(colorString) ? 0 : Color.parseColor(colorString));
		llNotDoneBar.setBackgroundColor(activity.getResources().getColor(R.color.white));

		// A category with no score entry, such as after resetScores, shows "0%".
		Integer score = scores.get(categoryId);
		if (score == null)
			score = 0;
		
		tvCategoryScore.setText(score.toString() + "%");
		
		Float percent = progressPercents.get(categoryId);
		if (percent == null)
			percent = 0f;
			
		// Both bars use width 0 with a weight, so they split the row in proportion. For example,
		// 37.8 percent truncates to 37, which gives weights 37 and 63.
		llDoneBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, percent.intValue()));
		llNotDoneBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (100-percent.intValue())));
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCount() {
		return categories.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getItemId(int position) {
		// Derived from the item's hashCode, not from the category id.
		return getItem(position).hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = activity.getLayoutInflater();
			view = inflater.inflate(R.layout.k12_dashboard_single_category_row_layout, null);
		}
		
		Category category = (Category) getItem(position);
		
		bindCategoryTile(category, view);
		bindCategoryStatus(category, view);
		
		return view;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyDataSetChanged() {
		// The maps are reset before the parent's notification, so the redraw it triggers already
		// sees the empty maps.
		resetScores();
		super.notifyDataSetChanged();
	}
	
}
