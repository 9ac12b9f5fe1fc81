/*
 * Shows a single category as one list row: its name, description, colour, image, score and a
 * difficulty scale. The constructor reads the category's score from the application once, and
 * every later bind reuses that value. getView fills the row from the category, and for a purchased
 * category it also shows the task count. The difficulty scale is rebuilt on each bind, with one
 * marker per level from the category's minimum to its maximum and the gauge arrow at the midpoint.
 */
package com.velbetec.speechtrainer.testprep.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.CategoryStyler;
import com.velbetec.speechtrainer.testprep.K12TrainerApplication;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class CategoryItemAdapter extends BaseAdapter {

	private Category category;
	private Activity activity;
	private CategoryStyler styler;
	private int score;

	public CategoryItemAdapter(String courseId, Category category, Activity activity) {
		super();

		this.category = category;
		this.activity = activity;

		this.styler = new CategoryStyler();

		TrainerApplication.getSession().getPlan().equals(Session.Plan2.SUBSCRIPTION);
		// The score is read only here, so it stays fixed for the life of this adapter and each
		// getView shows the same value.
		score = ((K12TrainerApplication) activity.getApplication()).checkVersionUpgrade().getScore(category);
	}

	/**
	 * Reads the session's purchased ids on every call, so a purchase made after construction shows
	 * up on the next bind.
	 */
	protected boolean isPurchased() {
		return TrainerApplication.getSession().getPurchasedCategoryIds().contains(category.getId());
	}

	@Override
	public int getCount() {
		// Exactly one row, which is why getItem and getItemId ignore the position and always
		// return the single category.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return category;
	}

	@Override
	public long getItemId(int position) {
		return category.getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		View v = convertView;
		// Inflates a row only when there is no recycled view; a reused view keeps whatever state
		// the steps below do not overwrite.
		if (v == null)
			v = inflater.inflate(R.layout.k12_catalog_category_item_layout, parent, false);

		TextView categoryName = (TextView) v.findViewById(R.id.category_name);
		TextView categoryDescription = (TextView) v.findViewById(R.id.category_description);
		TextView categoryCoverage = (TextView) v.findViewById(R.id.category_additional_info);
		TextView categoryMetric = (TextView) v.findViewById(R.id.category_coverage);
		ViewGroup difficultyScale = (ViewGroup) v.findViewById(R.id.category_difficulty_scale);
		ImageView difficulyGaugeMarker = (ImageView) v.findViewById(R.id.category_difficulty_gauge_arrow);
		LinearLayout bottomLine = (LinearLayout) v.findViewById(R.id.bottom_line);
		ImageView pic = (ImageView) v.findViewById(R.id.category_image);
		ImageButton buy = (ImageButton) v.findViewById(R.id.buy_button);
		View metricBackground = v.findViewById(R.id.category_coverage_background);
		String imageUrl = category.getImageUrl();
		// A null or empty URL is turned into null, so Picasso makes no request and the image view
		// shows only the placeholder.
		RequestCreator r = Picasso.get().load(TextUtils.isEmpty(imageUrl) ? null : imageUrl);
		r.placeholder(R.drawable.shop_ic_openbook);
		r.into(pic);

		// Colour 0 is fully transparent and stays in use when the category has no colour string.
		int color = 0;
		String c = category.getColor();
		if (!TextUtils.isEmpty(c)) {
			// Adds the leading '#' that Color.parseColor needs, e.g. "FF8800" becomes "#FF8800";
			// parseColor throws IllegalArgumentException on a string it cannot read.
			if (!c.startsWith("#"))
				c = String.format("#%s", c);
			color = Color.parseColor(c);
		}

		categoryName.setText(category.getName());
		categoryDescription.setText(category.getDescription());

		bottomLine.setBackgroundColor(color);
		categoryName.setTextColor(color);

		styler.style(category);

		boolean isPurchased = isPurchased();

		metricBackground.setVisibility(View.VISIBLE);
		buy.setVisibility(View.INVISIBLE);
		// The score is used as is for both the drawable level and the label, e.g. a score of 75
		// sets level 75 and shows "75%".
		categoryMetric.getBackground().setLevel(score);
		categoryMetric.setText(score + "%");
		// The coverage text is set only for purchased categories; otherwise the text view keeps
		// what it already had.
		if (isPurchased) {
			categoryCoverage.setText(String.format("%d %s", category.getUnits().size(), activity.getResources().getString(R.string.tasks)));
		}

        int startLevel = category.getMinLevel();
        int endLevel = category.getMaxLevel();
        // Integer midpoint of the range, e.g. min 2 and max 5 give (2+5)/2 = 3.
        int level =  (startLevel+endLevel)/2;
        difficulyGaugeMarker.getDrawable().setLevel(level);
        // Clears markers from an earlier bind; without this a reused view would gain another set
        // each time.
        difficultyScale.removeAllViews();
        // One marker per level, both ends included, e.g. levels 2..5 add four views; if max is
        // below min, none are added.
        for(int i = startLevel; i<=endLevel;i++){
            ImageView iv = (ImageView) View.inflate(activity, R.layout.catalog_category_difficulty_level, null);
            difficultyScale.addView(iv);
            iv.getDrawable().setLevel(i);
        }

		return v;
	}
}
