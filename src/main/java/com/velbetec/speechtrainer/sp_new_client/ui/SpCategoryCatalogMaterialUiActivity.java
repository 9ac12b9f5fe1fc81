/*
 * Shows one category with its units list and an optional banner. Each onResume rebuilds the
 * category, units adapter, banner fragment and Handler, binds the views, starts bannerRefresher
 * and may open a unit named in the intent; onPause removes pending refresher posts.
 * bannerRefresher polls banner metadata every 500 ms until a banner for this category appears,
 * then cancels all WebRequestManager requests. refresh toggles the banner fragment on the back
 * stack, and both back actions lead to the Main flow.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.localization.UnitStrings;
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
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.squareup.picasso.Picasso;

import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;

import app.flow.FlowEngine;

/**
 * UI activity that represents a category
 */
public class SpCategoryCatalogMaterialUiActivity extends SpUiActivityBase  implements Refreshable {
	private static final String logTag = SpCategoryCatalogMaterialUiActivity.class.getSimpleName();
	/**
	 * A random id from 1 to 20000000, since nextInt(20000000) returns 0 to 19999999; drawn once
	 * per class load.
	 */
	public static final int activityId = TrainerApplication.getRandom().nextInt(20000000)+1;
	/**
	 * Passed as the value of the back-click analytics event.
	 */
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
	private Fragment bannerFragment;
	/**
	 * Only ever set to true, in updateBanner; once it is set on this instance, each later
	 * bannerRefresher run stops after one update.
	 */
	private boolean bannerShown = false;

	/**
	 * loads the datamodel class for this ui activity
	 */
	private void loadCategoryState() {
		// Runs on every resume, so the category, adapter and banner fragment are rebuilt each
		// time. The Handler is replaced too, so this must run before handler.post in onResume.
		category = getCategory();
		this.handler = new Handler();
		unitsAdapter = new UnitListAdapter(category, this, false,true, UnitStatusResolver.isCategoryOpen(category));
		bannerFragment = new CategoryFragment(category, this);
	}

	/**
	 * initialises any views needed for this class
	 */
	private void initViews() {
		Logger.info(logTag, "initClassViews: enter");
		LinearLayout bottomContainer = (LinearLayout)this.findViewById(R.id.bottom_container);
		categoryNameView = (CustomTextView)findViewById(R.id.category_name);
		categoryImage = (ImageView)findViewById(R.id.category_image);
		unitsList = (ListView)findViewById(R.id.units_list);
		unitsList.setAdapter(unitsAdapter);
		bannerContainer = (FrameLayout)findViewById(R.id.banner);
		bannerCategoryNameView = (CustomTextView)findViewById(R.id.banner_category_name);
		bannerBackgroundImage = (ImageView)findViewById(R.id.banner_background_image);
		bannerCategoryImage = (ImageView)findViewById(R.id.banner_category_image);
		// Hidden and not clickable until updateBanner finds a banner for this category.
		bannerContainer.setVisibility(View.GONE);
		bannerContainer.setClickable(false);

		//get the name and the image url

		String catName = category.getName();
		String categoryImageUrl = category.getImageUrl();

		// Name and image are applied only when the trimmed text has at least 2 characters, so
		// null, empty or one-character values leave the views as they are.
		if (catName != null && catName.trim().length() > 1) {
			categoryNameView.setText(catName);
		}

		//get the image
		if (categoryImageUrl != null && categoryImageUrl.trim().length() > 1) {
			Picasso.get().load(categoryImageUrl).into(categoryImage);
        }
		Logger.info(logTag, "initClassViews: get Unit Names");

		UnitStrings.forLanguage(TrainerApplication.getLmsConnection().getCurrentLanguage());

		//loads the units, then refreshes the list

		UnitManager.getInstance().loadUnits(TrainerApplication.getLmsConnection().getCurrentLanguage(), new Runnable() {

			@Override
			public void run() {
				unitsList.invalidateViews();
			}
		});
	}

	private void updateBanner() {
		// With no metadata yet, or no banner for this category id, nothing changes and
		// bannerRefresher keeps polling.
		if(this.bannerMetadata != null) {
			Banner b = this.bannerMetadata.getBannerForCategoryId(category.getId());
			if(b != null) {
				Picasso.get().load(b.getState(BannerState.CLOSED_STATE).getBackgroundImageUrl()).into(bannerBackgroundImage);
				Picasso.get().load(b.getState(BannerState.CLOSED_STATE).getIconImageUrl()).into(bannerCategoryImage);
				State                             state = b.getState(BannerState.CLOSED_STATE);
				// The title is set only when the closed state and its title exist; otherwise the
				// text view keeps its current text.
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

	private void stopBannerRefresh() {
		// Removes posts only from the current Handler, the one loadCategoryState created on the
		// latest resume.
		this.handler.removeCallbacks(this.bannerRefresher);
	}

	@Override
	protected String getScreenName() {
		return "Catalog";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.category_catalog_material_layout;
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
		// Logs the back click, starts the Main flow and finishes; both back paths land here.
		TrainerApplication.getTrackingClient().logClickEvent(AnalyticsEvent.ClickBack, category.getName(),analyticsId);
		this.overridePendingTransition(R.anim.slide_right_to_left, R.anim.slide_right_to_left_exit);
		FlowEngine.getInstance().initiateFlow("Main", true).start(this);
		this.finish();


	}

	@Override
	public void onBackClicked(View v) {
		this.navigateBackToMain();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so the back key leads to Main instead of popping a
		// banner fragment added by refresh.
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
		this.stopBannerRefresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadCategoryState();
		initViews();
		// The first run is immediate; later polls are posted with refreshDelayMs of delay.
		handler.post(bannerRefresher);
		// "Next" on the share screen names the next unit: it opens, once, as a tap on its row opens it
		long openUnitId = getIntent().getLongExtra("com.velbetec.speechtrainer.sp.OPEN_UNIT_ID_KEY", -1);
		getIntent().removeExtra("com.velbetec.speechtrainer.sp.OPEN_UNIT_ID_KEY");
		// A negative row from indexOfUnit skips the open and leaves the list as shown.
		int row = category.indexOfUnit(openUnitId);
		if (row >= 0) {
			unitsAdapter.onUnitClicked(category.getUnits().get(row), row);
		}
	}

	/**
	 * Reads the latest banner metadata on each run. While no banner is shown it reposts itself
	 * after refreshDelayMs, so five runs span about 2 seconds.
	 */
	private Runnable bannerRefresher = new Runnable() {
		@Override
		public void run() {
			bannerMetadata = TrainerApplication.getBannerMetadata();
			updateBanner();
			if(!bannerShown) {
				handler.postDelayed(bannerRefresher, refreshDelayMs);
			} else {
				// Once the banner is shown, all requests held by WebRequestManager are cancelled.
				WebRequestManager.getInstance().cancelAll();
			}
		}
	};

	@Override
	public void refresh() {
		// Acts as a toggle. If the tagged banner fragment is present, popping the back stack
		// removes it; otherwise it is added into catalog_container with transition 0 and a back
		// stack entry to pop later.
		if(this.getFragmentManager().findFragmentByTag("banner_fragment") != null) {
			this.getFragmentManager().popBackStack();
		} else {
			this.getFragmentManager().beginTransaction().setTransition(0).add(R.id.catalog_container, bannerFragment, "banner_fragment").addToBackStack(null).commit();
		}
	}
}
