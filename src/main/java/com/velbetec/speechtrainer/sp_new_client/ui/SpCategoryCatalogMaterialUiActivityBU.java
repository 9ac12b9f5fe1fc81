/*
 * Shows one category with its units list and a banner that, when tapped, slides a CategoryFragment
 * up over the catalog body. Each onResume rebuilds the category, adapter, fragment and Handler,
 * binds the views, starts bannerRefresher and rebinds the banner click; onPause removes pending
 * refresher posts. bannerRefresher polls banner metadata every 500 ms until a banner for this
 * category shows, then cancels all WebRequestManager requests. A banner tap or refresh toggles the
 * tagged bottom fragment, and both back actions lead to the Main flow.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.login.listener.Refreshable;
import com.velbetec.speechtrainer.sp_base.entities.Banner;
import com.velbetec.speechtrainer.sp_base.entities.BannerListMetadata;
import com.velbetec.speechtrainer.sp_base.entities.State;
import com.velbetec.speechtrainer.sp_base.entities.UnitStatusResolver;
import com.velbetec.speechtrainer.sp_base.entities.states.BannerState;
import com.velbetec.speechtrainer.sp_base.web.WebRequestManager;
import com.velbetec.speechtrainer.sp_new_client.ui.adapters.UnitListAdapter;
import com.velbetec.speechtrainer.sp_new_client.ui.fragments.CategoryFragment;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomTextView;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.squareup.picasso.Picasso;

import lib.core.analytics.events.AnalyticsEvent;

import app.flow.FlowEngine;

/**
 * UI activity that represents a category
 */
public class SpCategoryCatalogMaterialUiActivityBU extends SpUiActivityBase  implements Refreshable {
	private static final String logTag = SpCategoryCatalogMaterialUiActivityBU.class.getSimpleName();
	/**
	 * A random id from 1 to 20000000, drawn once per class load.
	 */
	public static final int activityId = TrainerApplication.getRandom().nextInt(20000000)+1;
	private static final Long analyticsId=1L;
	private Category category;
	private UnitListAdapter unitsAdapter;
	private ImageView categoryImage;
	private CustomTextView categoryNameView;
	private ListView unitsList;
	private FrameLayout bannerContainer;
	private ImageView bannerCategoryImage;
	private ImageView bannerBackgroundImage;
	private CustomTextView bannerCategoryNameView;
	private BannerListMetadata bannerMetadata;
	private Handler handler;
	private int refreshDelayMs = 500;
	private Fragment bottomFragment;
	private Fragment bannerFragment;
	/**
	 * Only ever set to true, in updateBanner; after the first banner, each later bannerRefresher
	 * run on this instance stops after one update.
	 */
	private boolean bannerShown = false;

	/**
	 * loads the datamodel class for this ui activity
	 */
	private void loadCategoryState() {
		category = getCategory();
		// A new Handler on each resume; onPause removes posts only from this one, so this must run
		// before handler.post in onResume.
		this.handler = new Handler();
		unitsAdapter = new UnitListAdapter(category, this, false,true, UnitStatusResolver.isCategoryOpen(category));
		// Rebuilt on every resume; toggleBottomBanner and refresh add this instance under the tag
		// bottom_fragment.
		bottomFragment = new CategoryFragment(category, this);
		System.out.println(unitsAdapter);
		System.out.println(category);
	}

	/**
	 * initialises any views needed for this class
	 */
	private void initViews() {


		categoryNameView = (CustomTextView)findViewById(R.id.category_name);
		categoryImage = (ImageView)findViewById(R.id.category_image);
		unitsList = (ListView)findViewById(R.id.units_list);
		unitsList.setAdapter(unitsAdapter);

		bannerContainer = (FrameLayout)findViewById(R.id.banner);
		// Hidden and not clickable until updateBanner shows it; setOnClickListener in
		// bindBannerClick makes it clickable again.
		bannerContainer.setVisibility(View.GONE);
		bannerContainer.setClickable(false);
		bannerCategoryNameView = (CustomTextView)findViewById(R.id.banner_category_name);
		bannerBackgroundImage = (ImageView)findViewById(R.id.banner_background_image);
		bannerCategoryImage = (ImageView)findViewById(R.id.banner_category_image);

		//get the name and the image url

		String catName = category.getName();
		String categoryImageUrl = category.getImageUrl();

		// Applied only when the trimmed name or URL has at least 2 characters.
		if (catName != null && catName.trim().length() > 1) {
			categoryNameView.setText(catName);
		}

		//get the image
		if (categoryImageUrl != null && categoryImageUrl.trim().length() > 1) {
			Picasso.get().load(categoryImageUrl).into(categoryImage);
		}
	}

	private void bindBannerClick() {
		// Replaces any listener set on an earlier resume, so one tap toggles the bottom fragment
		// once.
		bannerContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBottomBanner(false);
			}
		});
	}

	private void updateBanner() {
		// No metadata, or no banner for this category id, leaves the container hidden, and
		// bannerRefresher polls again.
		if(this.bannerMetadata != null) {
			Banner b = this.bannerMetadata.getBannerForCategoryId(category.getId());
			if(b != null) {
				Picasso.get().load(b.getState(BannerState.CLOSED_STATE).getBackgroundImageUrl()).into(bannerBackgroundImage);
				Picasso.get().load(b.getState(BannerState.CLOSED_STATE).getIconImageUrl()).into(bannerCategoryImage);
				State                             state = b.getState(BannerState.CLOSED_STATE);
				if(state != null) {
					String title = state.getTitle();
					if(title != null) {
						bannerCategoryNameView.setText(title);
					}
				}
				bannerShown = true;
				bannerContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected String getScreenName() {
		return "Catalog";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.category_catalog_material_layout_bu;
	}

	@Override
	protected String getLogTag() {
		return logTag;
	}

	@Override
	protected int getActivityId() {
		return activityId;
	}

	protected void navigateBackToMain() {
		TrainerApplication.getTrackingClient().logClickEvent(AnalyticsEvent.ClickBack, category.getName(),analyticsId);
		this.overridePendingTransition(R.anim.slide_right_to_left, R.anim.slide_right_to_left_exit);
		FlowEngine.getInstance().initiateFlow("Main", true).start(this);
		this.finish();
	}

	/**
	 * The presence of the tagged fragment decides the action. If it is present, popping the back
	 * stack removes it and a close event is logged. If it is absent, a click event is logged and
	 * the fragment is added into catalog_body, sliding up to enter and down to leave, with a back
	 * stack entry.
	 */
	public void toggleBottomBanner(boolean toggleAction) {
		if(this.getFragmentManager().findFragmentByTag("bottom_fragment") != null) {
			this.getFragmentManager().popBackStack();
			TrainerApplication.getTrackingClient().logCloseEvent(AnalyticsEvent.CloseFromBanner, category.getName(),analyticsId);
		} else {
			TrainerApplication.getTrackingClient().logClickEvent(AnalyticsEvent.ClickMoreBanner, category.getName(),analyticsId);
			this.getFragmentManager().beginTransaction().setCustomAnimations(
					R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down).add(R.id.catalog_body, bottomFragment, "bottom_fragment").addToBackStack(null).commit();
		}
	}

	@Override
	public void onBackClicked(View v) {
		this.navigateBackToMain();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the back key leads to Main even while the bottom
		// fragment is open, instead of popping it.
		this.navigateBackToMain();
	}

	/**
	 * Called when the activity is first created. This is where you should do
	 * all of your normal static set up: create views, bind data to lists, and
	 * so on. This method is passed a Bundle object containing the activity's
	 * previous state, if that state was captured. Always followed by onStart().
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String type = getIntent().getStringExtra("type");
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(bannerRefresher);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadCategoryState();
		initViews();
		// bannerRefresher is assigned at construction, so it exists before this first post.
		handler.post(bannerRefresher);
		bindBannerClick();
	}

    /**
     * Each run reloads banner metadata. Until a banner shows, it reposts itself after
     * refreshDelayMs; after that it cancels all WebRequestManager requests.
     */
    Runnable bannerRefresher = new Runnable() {
		@Override
		public void run() {
			bannerMetadata = TrainerApplication.getBannerMetadata();
			updateBanner();
			if(!bannerShown) {
				handler.postDelayed(bannerRefresher, refreshDelayMs);
			} else {
				WebRequestManager.getInstance().cancelAll();
			}
		}
	};

	@Override
	public void refresh() {
		// Same toggle as toggleBottomBanner, but with transition 0, no custom animations and no
		// analytics event.
		if(this.getFragmentManager().findFragmentByTag("bottom_fragment") != null) {
			this.getFragmentManager().popBackStack();
		} else {
			this.getFragmentManager().beginTransaction().setTransition(0).add(R.id.catalog_body, bottomFragment, "bottom_fragment").addToBackStack(null).commit();
		}
	}
}
