/*
 * Shows one category's units as a list with a header row, and handles taps on units. A tap sends
 * the user to the shop, flashes a locked notice, opens a downloaded unit, or starts its download.
 * The inner adapter loads the unit list into the fragment's shared units field. The fragment's
 * lock and purchase checks and the adapter's row binding both read that list together with
 * currentLevelIndex. Download and sync callbacks are moved onto the UI thread, where they redraw
 * the rows. onCreateView fills category, currentLevelIndex, adapter and unitType, which the later
 * callbacks rely on.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.account.SyncTask;
import com.velbetec.speechtrainer.download.DownloadEventListener;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.lessons.units.LessonUnit;
import com.velbetec.speechtrainer.login.lesson.LockedUnitDialog;
import com.velbetec.speechtrainer.login.widget.ItemClickHelper;
import com.velbetec.speechtrainer.utils.ConnectionUtils;
import com.velbetec.speechtrainer.progress.PhraseResult;
import com.velbetec.speechtrainer.progress.ProgressTracker;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.CategoryStyler;
import com.velbetec.speechtrainer.data.sqlite.ScoreCalculator;
import com.velbetec.speechtrainer.progress.state.UnitState;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.UnitProgress;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.squareup.picasso.RequestCreator;

import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;
import lib.core.util.function.ViewPredicate;
import lib.common.lms.client.LmsException;

import app.flow.FlowEngine;

import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/* Class that displays the catalog within a Fragment - specified by a specific category */
public class CatalogFragment extends Fragment implements DownloadEventListener, SyncTask.SyncListener {

	/**
	 * Set in onCreateView, or looked up in the activity by onStart or onResume when it is still
	 * null.
	 */
	private ListView unitList;
	private UnitListAdapter adapter;
	private Category category;
	/**
	 * Filled by the adapter constructor through loadUnits. Adapter positions are one higher than
	 * indexes into this list, because position 0 is the category header.
	 */
	private List<Unit> units;
	private ProgressTracker userProgress;
	/**
	 * Index into units of the level stored by the progress tracker. Non-subscription units with a
	 * higher index count as locked unless unitType is "Pronounciation".
	 */
	private int currentLevelIndex;
	/**
	 * Computed once in the constructor, so a plan change is not seen until a new fragment is
	 * built.
	 */
	private boolean isSubscription;
    /**
     * String form of the last unit id sent to the tracking client; each tracked click or download
     * event overwrites it.
     */
    private String selectedUnitId;

	// type of the category's first unit.
	private String unitType;

	public static CatalogFragment newInstance(String subscriptionContainer, Category category) {

		// The two argument keys below are the ones onCreateView reads back, so they must stay in
		// step.
		CatalogFragment fragment = new CatalogFragment();

		// put the chosen category as a bundle.
		Bundle args = new Bundle();
		args.putSerializable("catalog_type", subscriptionContainer);
		args.putSerializable("activity_category", category);
		fragment.setArguments(args);

		return fragment;
	}

	public CatalogFragment() {
		// Runs at construction, before any arguments are read, so it depends only on
		// application-wide state.
		userProgress = TrainerApplication.getProgressTracker();

		final Session session = TrainerApplication.getSession();
		isSubscription = session.getPlan().equals(Session.Plan2.SUBSCRIPTION);
	}

	// holds the views of a unit row.
	private static class UnitViewHolder {
		/**
		 * Row views are cached once per inflated row. unit is assigned in getView after binding,
		 * so the click handlers know which unit the row currently shows.
		 */
		ImageView starsView, sideBanner;
		TextView nameView;
		ImageView progressView;
		ImageView statusView;
		TextView downloadText;
		ImageView unitImage;
		TextView coveragePercentText;
		ProgressBar downloadProgressBar;
		Unit unit;
	}

    /*
    * Handles a unit click and show the correct dialog and behavior for the user depending on what action he chose.
     */
	private void onUnitClicked(UnitViewHolder viewHolder) {

		// Purchase is checked before lock, so a unit that needs buying always goes to the shop
		// flow. Otherwise openUnit repeats the unlock check on its own.
		Unit unit = viewHolder.unit;

		if (needsPurchase(unit)) {

			FlowEngine.getInstance().initiateFlow("shop")
					.start(getActivity());

		}
		// User hasn't completed the units so far, is trying to go past what he completed
		else if (!isUnitUnlocked(unit)) {
			// don't register as lesson open, play "locked unit" sound and inform to pass previous levels
            selectedUnitId = String.valueOf(unit.id);
            // The locked unit's id is sent both as text and as a number.
            TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.NavigationClickLockedItem, selectedUnitId, unit.id);
            ((SpUiActivityBase) getActivity()).playSoundOnce(R.raw.locked);
            TransitionDrawable transition = (TransitionDrawable) getActivity()
                    .getResources().getDrawable(R.drawable.unit_lock);
            viewHolder.statusView.setImageDrawable(transition);
            // Plays the lock drawable's transition in reverse over 2500 ms on the row's status
            // icon.
            transition.reverseTransition(2500);
            // Shows the "complete previous level" text in red. The fade is offset 4800 ms past the
            // show animation's offset, and fillAfter keeps each end state. The text therefore
            // appears within 100 ms and fades after about 4.8 seconds.
            AlphaAnimation animShow = new AlphaAnimation(0f, 1f);
            AlphaAnimation animFade = new AlphaAnimation(1f, 0f);
            viewHolder.downloadText.setText(getActivity().getString(
                    R.string.complete_prev_level));
            viewHolder.downloadText.setTextColor(getActivity().getResources()
                    .getColor(R.color.red));
            viewHolder.downloadText.startAnimation(animShow);
            viewHolder.downloadText.startAnimation(animFade);
            animShow.setDuration(100);
            animShow.setFillAfter(true);
            animFade.setDuration(100);
            animFade.setFillAfter(true);
            animFade.setStartOffset(animShow.getStartOffset() + 4800);

        } else {
			openUnit(unit);
		}
	}

	// true if user bought the category.
	private boolean hasCategoryPurchase() {
		// The category counts as bought when its id appears in the session's completed-units
		// collection.
		return TrainerApplication.getSession().getCompletedUnits()
				.contains(category.getId());
	}

	// defines if the unit requires a purchase in the new interface
	private boolean needsPurchase(Unit unit) {
		// Subscription: a registered user needs the shop for any unit not yet downloaded.
		// Otherwise a unit outside the list never needs buying. A listed unit needs buying only
		// when its index and currentLevelIndex are both at or past the free count, and the
		// category is not bought. Example: with free count 3 and currentLevelIndex 1, a unit at
		// index 5 needs no purchase because 1 < 3.
		if (isSubscription) {
            // if user is not connected - is not trying to purchase any unit
			return TrainerApplication.getSession().isRegistered() && !unit.isDownloaded();
		} else {
			if (units.indexOf(unit) < 0) return false;
			// This is the stored level index, not the clicked unit's own index.
			final int unitIndex = currentLevelIndex;
			return !(units.indexOf(unit) < category.getFreeUnitCount() || unitIndex < category.getFreeUnitCount() || hasCategoryPurchase());

		}
	}

	// handles user's requests to open a unit - opens it when downloaded, otherwise starts downloading it.
	private void openUnit(Unit unit) {

		// Checked again because openUnit can be reached without onUnitClicked's lock test. A
		// locked unit only plays the locked sound.
		if (isUnitUnlocked(unit)) {
			// open unit if set
			if (unit.isDownloaded()) {
                selectedUnitId = String.valueOf(unit.id);
                TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.NavigationClickLesson, selectedUnitId, unit.id);

				// remember last unit opened in this category
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor editor = settings.edit();
				// Keyed by the category id as text. onActivityCreated reads this key to scroll
				// back to the last opened unit.
				editor.putLong(String.valueOf(category.getId()), unit.id);
				editor.commit();

				Logger.info("CatalogFragment", "Selected unit '%s', ID %d, ctg=%s",unit.name, unit.id, String.valueOf(category.getId()));

				// Prefetches the following unit while this one opens, but only if downloads are
				// allowed and isNextUnitAvailable accepts it.
				if (TrainerApplication.getAppState().isDownloadAllowed(getActivity()) && isNextUnitAvailable(unit)) {
					Unit nextUnit = units.get(units.indexOf(unit) + 1);
					UnitManager.getInstance().download(nextUnit.id,
                            category.getId(),
							TrainerApplication.getAppState().getDownloadOptions());
				}

				// mark the unit as started
				TrainerApplication.getProgressTracker().setUnitState(unit,
						UnitState.STARTED.getCode());

				// The unit id, category id and unit type travel to the lesson flow as launcher
				// extras, which is started with request code 1.
				FlowEngine.FlowLauncher launcher = FlowEngine.getInstance().newLauncher();

				launcher.putLong(
						"com.velbetec.speechtrainer.sp.KEY_UNIT_ID", unit.id);
				launcher.putSerializable(
						"com.velbetec.speechtrainer.sp.KEY_CATEGORY_ID", category.getId());
				launcher.putString("com.velbetec.speechtrainer.sp.KEY_CATEGORY_TYPE",
						unit.type);

				launcher.startForResult(getActivity(), 1);

				// or download unit
			} else if (!UnitManager.getInstance().isDownloading(unit.id)) {
				// The connection type is only logged here; it does not change what happens.
				if (ConnectionUtils.isWifiConnected(getActivity().getApplicationContext())) {
					Logger.info("CatalogFragment", "We are over %s",
                            "Wifi connection");
				} else {
					Logger.info("CatalogFragment", "We are over %s",
                            "mobile network.");
				}
				Logger.info("CatalogFragment", "User requested to download of unit %s with id %d",unit.name, unit.id);
				((SpUiActivityBase) getActivity()).playSoundOnce(R.raw.download_start);
                selectedUnitId = String.valueOf(unit.id);
                TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.DownloadStateStarted, selectedUnitId, unit.id);
				UnitManager.getInstance().download(unit.id, category.getId(),
						TrainerApplication.getAppState().getDownloadOptions());
				// Redraws the rows so the tapped row switches to its downloading state.
				unitList.invalidateViews();
			}
		} else {
			((SpUiActivityBase) getActivity())
					.playSoundOnce(R.raw.locked);
		}
	}

	/**
	 * onCreateView casts the result to UnitListAdapter, so an override must return that type.
	 */
	protected BaseAdapter createAdapter() {
		return new UnitListAdapter(category);
	}


	// report when a unit finished downloading.
	@Override
	public void onDownloadFinished(final long unitId) {
		// Ignores units this list does not show, and ignores events after the fragment has lost
		// its activity.
		if (adapter != null && adapter.unitsById.containsKey(unitId) && getActivity() != null) {
            selectedUnitId = String.valueOf(unitId);
            TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.DownloadStateFinished, selectedUnitId, unitId);

			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Unit unit = UnitManager.getInstance().getUnit(unitId);
					unitList.invalidateViews();

					// Converts the unit's list index to a child index among the visible rows. The
					// adapter position is index plus one for the header, then the first visible
					// position minus header views is subtracted. Example: index 4 with first
					// visible position 2 and no header views gives 4 - 2 + 1 = 3.
					int position = units.indexOf(unit)
							- (unitList.getFirstVisiblePosition() - unitList
									.getHeaderViewsCount()) + 1;

                    // show the finished progress bar if the row is visible
                    if (position > 0 && position < unitList.getChildCount()) {
					UnitViewHolder holderView = (UnitViewHolder) unitList
							.getChildAt(position).getTag();
					// Tints the bar green and fills it to 100 with the "complete" text.
					holderView.downloadProgressBar.getProgressDrawable()
							.setColorFilter(Color.GREEN,
									PorterDuff.Mode.SRC_IN);
					holderView.downloadProgressBar.setProgress(100);
					holderView.downloadProgressBar
							.setVisibility(View.VISIBLE);
					holderView.downloadText.setText(R.string.complete);

					// Posts one more redraw after this pass. That later bind applies the normal
					// downloaded-row layout, which hides the bar.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							unitList.invalidateViews();
						}
					});
                }
					((SpUiActivityBase) getActivity()).playSoundOnce(
							R.raw.download_complete);
				}
			});
		}
	}

	@Override
	public void onDownloadProgress(long unitId, final int progress) {
		// Progress of 100 or more is left to onDownloadFinished, so only partial progress redraws
		// the rows here.
		if (adapter != null && adapter.unitsById.containsKey(unitId) && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (progress < 100) {
						unitList.invalidateViews();
					}
				}
			});
		}
	}

	// report when a unit failed downloading.
	@Override
	public void onDownloadFailed(long unitId, final Exception error) {
		// Records and logs the failure before switching to the UI thread to redraw and show a
		// toast.
		if (adapter != null && adapter.unitsById.containsKey(unitId) && getActivity() != null) {
            selectedUnitId = String.valueOf(unitId);
            TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.DownloadStateFailed, selectedUnitId, unitId);
			Logger.error("CatalogFragment", "Unit download failed error message was:\n"
							+ error.getMessage());

			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					unitList.invalidateViews();
					// An LmsException with error code 15 gets its own message. Every other failure
					// shows the general support message.
					if (error instanceof LmsException && ((LmsException)error).getErrorCode()== 15) {

						Toast.makeText(getActivity(), getString(R.string.download_error_lms_15_error_code), Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(getActivity(), getString(R.string.general_error_contact_support), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	}
	@Override
	public void onSyncFinished(boolean b) {
		// Redraws only when the sync reports success and an activity is attached.
		if (b && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					unitList.invalidateViews();
				}
			});
		}
	}

	/* private class for the unit adapter, responsible with utilities related to unit class in the catalog */

	private class UnitListAdapter extends BaseAdapter {

		private CategoryStyler categoryHelper;
		/**
		 * Coverage per unit id, kept for the adapter's lifetime. Nothing removes entries, so later
		 * binds reuse the first value computed.
		 */
		private Map<Long, Float> progressCache;
		/**
		 * Star count per unit id, cached the same way as progressCache.
		 */
		private Map<Long, Integer> starsCache;
		/**
		 * Holds the same category the fragment passes in, and shadows the fragment's field inside
		 * this class.
		 */
		private Category category;
		/**
		 * Lookup by id used by the download callbacks to test membership before they switch to the
		 * UI thread.
		 */
		private Map<Long, Unit> unitsById;
		/**
		 * Adapter positions (list index plus one) of units never opened; filled only in
		 * subscription mode.
		 */
		private List<Integer> newUnitPositions;

		private Unit getUnitAt(int position) {

			// Position 1 maps to units index 0, so the header position 0 must never reach this
			// method.
			return units.get(position - 1);
		}

		private UnitListAdapter(Category category) {
			super();
			this.category = category;
			categoryHelper = new CategoryStyler();
			progressCache = new HashMap<Long, Float>();
			starsCache = new HashMap<Long, Integer>();
			// Assigns the fragment's units field. The id map, the new-unit scan and
			// updateCategoryProgress below all read it, so it must come first.
			units = loadUnits(isSubscription);
			unitsById = new ConcurrentHashMap<Long, Unit>();
			newUnitPositions = new ArrayList<Integer>();
			for (Unit unit : units) {
				unitsById.put(unit.id, unit);
			}
			if (isSubscription) {
				for (int i = 0; i < units.size(); i++) {
					Unit unit = units.get(i);
					// An open count of 0 marks the unit as new. The stored position is i + 1 to
					// match adapter positions.
					if (userProgress.getOpenCount(unit) == 0) {
						newUnitPositions.add(i + 1);
					}
				}
			}

			updateCategoryProgress();
		}

		// Loads all the units that belong to a category and removes those that
		// are unavailable in the subscription interface.
		private List<Unit> loadUnits(boolean isSubscriptionInterface) {

			// Without a subscription, the manager's list is returned as is.
			List<Unit> levels = UnitManager.getInstance()
					.getUnits(category);

			List<Unit> res = levels;

			if (isSubscriptionInterface) {
				Long scorePosition = TrainerApplication.getSession()
						.getScores().get(category.getId());

				// In subscription mode, the session score for the category limits the list to that
				// many leading units. Example: 10 units with score 4 keeps the first 4; score 12
				// keeps all 10; no score keeps all. The copy makes subList a view of this copy
				// rather than the manager's list.
				List<Unit> tempRes = new ArrayList<Unit>(levels);

				if (scorePosition != null) {
					int scoreIndex = scorePosition.intValue();

					if (scoreIndex <= tempRes.size()) {
						res = tempRes.subList(0, scoreIndex);
					} else {
						res = tempRes;
					}
				}
			}

			return res;
		}

		private List<Unit> getUnits() {
			return units;
		}

		// handles each unit's clicks in the catalog

		private void attachClickHandlers(View v) {
			// Passes a predicate that accepts views tagged with a UnitViewHolder, the value 3, and
			// two listeners. The first listener shows the LockedUnitDialog with downloadListener,
			// and the second routes to onUnitClicked.
			ItemClickHelper.Companion.attachClickListeners(v,
					new ViewPredicate<View>() {
						@Override
						public boolean apply(View input) {
							return input.getTag() instanceof UnitViewHolder;
						}
					},
					3,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							Unit unit = ((UnitViewHolder) v.getTag()).unit;
							new LockedUnitDialog().show(unit,
									getActivity(), downloadListener);
						}
					},
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							onUnitClicked((UnitViewHolder) v.getTag());
						}
					});
		}

		private List<Integer> getNewUnitPositions() {
			return newUnitPositions;
		}

		// moves the stored level of the category past the units already completed
		protected void updateCategoryProgress() {
			// Counts the leading run of completed units. Example: units A, B, C, D with A and B
			// completed gives 2, and getUnitAt(2) stores B, the last completed unit, as the level.
			// The level only moves forward; currentLevelIndex is then reread from the tracker
			// rather than set directly.
			List<Unit> completedUnits = userProgress.getCompletedUnits();

			int newLevelIndex = 0;

			while (newLevelIndex < units.size()
					&& completedUnits.contains(units.get(newLevelIndex))) {
				++newLevelIndex;
			}

			if (newLevelIndex > currentLevelIndex) {
				userProgress.setLevel(category,
						getUnitAt(newLevelIndex));
				currentLevelIndex = userProgress
						.getLevelIndex(category);
			}
		}

        // fill the category view data in the catalog
		protected void bindCategoryHeader(View convertView) {

			// Runs on every bind of position 0, so all header views are refilled each time the
			// header is drawn.
			TextView categoryName = (TextView) convertView
					.findViewById(R.id.category_name);
			TextView categoryDescription = (TextView) convertView
					.findViewById(R.id.category_description);
			TextView additionalInfo = (TextView) convertView
					.findViewById(R.id.category_additional_info);
			TextView coverageText = (TextView) convertView
					.findViewById(R.id.category_coverage);

			ViewGroup scaleContainer = (ViewGroup) convertView
					.findViewById(R.id.category_difficulty_scale);
			ImageView scaleGauge = (ImageView) convertView
					.findViewById(R.id.category_difficulty_gauge_arrow);
			View bottomLine = convertView.findViewById(R.id.bottom_line);

			ImageView categoryImage = (ImageView) convertView
					.findViewById(R.id.category_image);

			ImageButton buyButton = (ImageButton) convertView
					.findViewById(R.id.buy_button);
			View coverageBackground = convertView
					.findViewById(R.id.category_coverage_background);

			// An empty image URL is passed as null, which leaves the placeholder in the image
			// view.
			RequestCreator PicassoRequest = com.squareup.picasso.Picasso.get()
					.load(TextUtils.isEmpty(category.getImageUrl()) ? null : category.getImageUrl());

			PicassoRequest.placeholder(R.drawable.shop_ic_openbook);

			PicassoRequest.into(categoryImage);

			// The color stays 0 when the category has none. A value without '#' gets one added, so
			// "FF8800" is parsed as "#FF8800".
			int color = 0;
			String colorTemp = category.getColor();

			if (!TextUtils.isEmpty(colorTemp)) {

				if (!colorTemp.startsWith("#")) {
					colorTemp = "#" + colorTemp;
				}

				color = Color.parseColor(colorTemp);
			}

			categoryName.setText(category.getName());
			categoryDescription.setText(category.getDescription());

			bottomLine.setBackgroundColor(color);

			categoryName.setTextColor(color);

			// Runs the styler's prepare, then the tracker update, then the styler's apply, in that
			// order.
			categoryHelper.prepare(category);

			TrainerApplication.getProgressTracker().updateCategory(category);


			categoryHelper.apply(category, getActivity().getApplicationContext());

			coverageBackground.setVisibility(View.VISIBLE);
			buyButton.setVisibility(View.INVISIBLE);

			// show the category coverage.
			int coverage = (int) TrainerApplication.getUnitRepository()
					.getCategoryCoverage(category.getId());
			coverageText.getBackground().setLevel(coverage);
			coverageText.setText(coverage + "%");

			int categoryRank = category.getMinLevel(), maxRank = category
					.getMaxLevel();

			// For whole numbers this equals min plus max. Example: min 2 and max 4 give a gauge
			// level of 6.
			int level = (categoryRank + maxRank) * 2 / 2;

			scaleGauge.getDrawable().setLevel(level);

			// fill the difficulty scale with one level per rank.
			scaleContainer.removeAllViews();
			for (int i = categoryRank; i <= maxRank; ++i) {
				ImageView scaleLevel = (ImageView) View.inflate(
						getActivity(),
						R.layout.catalog_category_difficulty_level,
						null);
				scaleContainer.addView(scaleLevel);
				scaleLevel.getDrawable().setLevel(i);
			}
		}

		/* Building the Unit view in the catalog, adapting it to the new interface*/
		protected void bindUnitRow(UnitViewHolder holder, int location) {
			// fill the unit row with unit's details

			// shows the "free" label for free units
			// and displays the "new" label only in subscriptions

			Unit unit = getUnits().get(location - 1);

			// Coverage comes from progressCache when present, otherwise from the tracker, and is
			// then cached.
			final float unitCoveragePercentage;

			if (progressCache.containsKey(unit.id)) {
				unitCoveragePercentage = progressCache
						.get(unit.id);
			} else {
				unitCoveragePercentage = (float) TrainerApplication
						.getProgressTracker().getUnitCoverage(unit.id);
				progressCache.put(unit.id, unitCoveragePercentage);
			}

			// Clear the current percentage before potentially filling it in.
			holder.coveragePercentText.setVisibility(View.GONE);

			// Subscription rows get the "new" banner at positions recorded in newUnitPositions.
			// Other rows get the "free" banner when their index in the manager's full unit list is
			// below the free count.
			if (isSubscription) {
				try {

					if (newUnitPositions.contains(location)) {
						holder.sideBanner.setVisibility(View.VISIBLE);
						holder.sideBanner
								.setImageResource(R.drawable.catalog_ic_new);
					} else
						holder.sideBanner.setVisibility(View.INVISIBLE);
				} catch (Exception e) {
					e.getMessage();
				}
            } else if (UnitManager.getInstance()
                    .getUnits(category).indexOf(unit) < category.getFreeUnitCount()) {
                // display the label of free units
                holder.sideBanner.setVisibility(View.VISIBLE);
                holder.sideBanner.setImageResource(R.drawable.catalogue_ic_free);
            } else
                holder.sideBanner.setVisibility(View.INVISIBLE);

			holder.nameView.setText(unit.name);
            holder.downloadText.setVisibility(View.INVISIBLE);
            holder.starsView.setVisibility(View.VISIBLE);


			RequestCreator PicassoRequest = com.squareup.picasso.Picasso.get()
					.load(unit.imageUrl);

			PicassoRequest.placeholder(R.drawable.unit_missing_image);

			PicassoRequest.into(holder.unitImage);

			// Unlocked rows split into three states: downloading, not downloaded and idle, or
			// downloaded.
			if (isUnitUnlocked(unit)) {

				UnitProgress report = UnitManager.getInstance()
						.getUnitProgress(unit.id);

				List<PhraseResult> failedPhrases = userProgress
						.getPhraseResults(unit);

				if (!unit.isDownloaded()) {

					if (UnitManager.getInstance().isDownloading(unit.id)) {

						// Example: a coverage of 47.0 gives 47. The text is set but kept invisible
						// while downloading.
						int unitPercentage = (int) ((unitCoveragePercentage / 10) * 10);
						holder.coveragePercentText.setVisibility(View.INVISIBLE);
						holder.coveragePercentText.setText(String.format("%d%%",
                                unitPercentage));

						holder.statusView.setVisibility(View.GONE);
						if (DownloaderService.isDownloading(unit.id)) {

							// Service progress is clamped to 1..100, so 0 shows as 1 and 130 as
							// 100.
							int progress = DownloaderService
									.getDownloadProgress(unit.id);
							progress = Math.max(1, progress);
							if (progress > 100) {
								progress = 100;
							}

							holder.downloadText
									.setVisibility(View.VISIBLE);
							holder.downloadText.setText(String.format("%d%% %s",
                                    progress, getString(R.string.downloading)));
							holder.downloadProgressBar
									.setVisibility(View.VISIBLE);
							holder.downloadProgressBar.setProgress(progress);

						} else {

							// UnitManager reports a download while the service does not, so only
							// the plain "downloading" text is shown, without a bar.
							holder.downloadText
									.setVisibility(View.VISIBLE);
							holder.downloadText.setText(getString(R.string.downloading));
						}
						// no stars in downloading.

						holder.starsView.setVisibility(View.GONE);
					} else {
						// With no progress report and at least one phrase result, the row shows
						// results. Only "SpeakV3" units get the star image and a computed star
						// level.
						if (report == null
								&& failedPhrases.size() > 0) {
							holder.downloadProgressBar
									.setVisibility(View.INVISIBLE);

							if (unit.type.equals("SpeakV3")) {
								holder.starsView.setVisibility(View.VISIBLE);
								holder.starsView.setImageResource(R.drawable.dashboard_ic_stars);
								Integer unitRank = starsCache
										.get(unit.id);
								if (unitRank == null) {
									unitRank = ScoreCalculator
											.getUnitStars(unit);
									starsCache.put(unit.id, unitRank);
								}
								holder.starsView.getDrawable().setLevel(
										unitRank);
								// A stored last result fills the progress drawable at level 10.
								// Otherwise coverage divided by 10 is used, so 73 becomes 7.
								if (userProgress.getLastResult(unit) != null) {
									holder.progressView.getDrawable().setLevel(10);
								} else {
									holder.progressView.getDrawable().setLevel(
											(int) (unitCoveragePercentage / 10));
								}
							} else {
								holder.starsView.setVisibility(View.INVISIBLE);
							}

							holder.downloadText.setVisibility(View.INVISIBLE);
							holder.starsView.setVisibility(View.VISIBLE);
							holder.statusView.setVisibility(View.VISIBLE);

							holder.statusView
									.setImageResource(isUnitUnlocked(unit) ? R.drawable.catalogue_ic_arrow
											: R.drawable.catalogue_ic_locked_unit);
						} else {
							// With no results, the progress level resets to 0 and the row shows
							// only the arrow.
							holder.progressView.getDrawable().setLevel(0);
							holder.starsView.setVisibility(View.INVISIBLE);
							holder.statusView.setVisibility(View.VISIBLE);

							holder.statusView
									.setImageResource(R.drawable.catalogue_ic_arrow);

							holder.downloadProgressBar
									.setVisibility(View.INVISIBLE);
						}
					}

				} else {

					// Downloaded units hide the status icon and the bar.
					holder.statusView.setVisibility(View.INVISIBLE);
					holder.downloadProgressBar.setVisibility(View.INVISIBLE);

					// A LessonUnit report drives the progress level, the stars (cached by unit id)
					// and the visible percent text. Example: coverage 73 gives level 7 and "73%".
					if (report instanceof LessonUnit) {

						int percentageCompleted = (int) (unitCoveragePercentage / 10);
						holder.progressView.getDrawable().setLevel(
                                percentageCompleted);
                        holder.starsView.setVisibility(View.VISIBLE);
                        holder.starsView.setImageResource(R.drawable.dashboard_ic_stars);
						Integer unitRank = starsCache
								.get(unit.id);
						if (unitRank == null) {
							unitRank = ScoreCalculator
									.getReportStars(
											(LessonUnit) report
									);
							starsCache.put(unit.id, unitRank);
						}
						holder.starsView.getDrawable().setLevel(
								unitRank);
						holder.coveragePercentText.setVisibility(View.VISIBLE);

						holder.coveragePercentText.setText(String.format("%d%%",
                                (int) (unitCoveragePercentage / 10 * 10)));
					} else {
						holder.starsView.setVisibility(View.INVISIBLE);
					}
					// unit downloaded
					holder.downloadText.setVisibility(View.INVISIBLE);
                    holder.starsView.setVisibility(View.VISIBLE);
					holder.statusView
							.setImageResource(R.drawable.catalogue_ic_arrow);
				}
			} else {
				// unit locked
				holder.progressView.getDrawable().setLevel(100);
				holder.downloadText.setVisibility(View.INVISIBLE);
				holder.downloadProgressBar.setVisibility(View.INVISIBLE);
				holder.starsView.setVisibility(View.INVISIBLE);
				holder.statusView.setVisibility(View.VISIBLE);
				holder.statusView
						.setImageResource(R.drawable.catalogue_ic_locked_unit);
			}
		}

		@Override
		public int getCount() {

			// One extra row for the header, or no rows when units was never loaded.
			return getUnits() == null ? 0 : getUnits().size() + 1;
		}

		@Override
		public Object getItem(int position) {

			// Position 0 returns the category and its id; other positions return the unit at
			// position minus one.
			return position == 0 ? category : getUnitAt(position);
		}

		@Override
		public long getItemId(int position) {

			return position == 0 ? category.getId() : getUnitAt(
					position).id;
		}

		@Override
		public int getItemViewType(int position) {

			// Type 0 is the header layout and type 1 a unit row, matching the two types declared
			// in getViewTypeCount.
			return position == 0 ? 0 : 1;
		}

		// here we connect the xml files and put their properties.
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuses convertView when given. Header and unit rows are kept apart by
			// getItemViewType, so a unit row's tag is always a UnitViewHolder.
			LayoutInflater inflater = getActivity().getLayoutInflater();
			if (position == 0) {
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.catalog_category_item_layout,
							parent, false);
				}
				bindCategoryHeader(convertView);
			} else {
				UnitViewHolder holder;
				if (convertView == null) {

					convertView = inflater.inflate(
							R.layout.catalog_level_item_layout,
							parent, false);
					holder = new UnitViewHolder();
					holder.starsView = (ImageView) convertView
							.findViewById(R.id.unit_stars);
					holder.nameView = (TextView) convertView
							.findViewById(R.id.unit_name);
					holder.progressView = (ImageView) convertView
							.findViewById(R.id.unit_progress);
					holder.statusView = (ImageView) convertView
							.findViewById(R.id.unit_status);
					holder.downloadText = (TextView) convertView
							.findViewById(R.id.unit_download_indicator);
					holder.unitImage = (ImageView) convertView
							.findViewById(R.id.unit_image);
					holder.sideBanner = (ImageView) convertView
							.findViewById(R.id.unit_side_banner);
					holder.coveragePercentText = (TextView) convertView
							.findViewById(R.id.unit_coverage_percentage);
                    holder.downloadProgressBar = (ProgressBar) convertView
                            .findViewById(R.id.unit_download_progress_bar);
					FrameLayout level_frame_layout = (FrameLayout) convertView
							.findViewById(R.id.stars_frame_layout);
					RelativeLayout general_unit_status_layout = (RelativeLayout) convertView
							.findViewById(R.id.unit_general_status);
					TextView teaser_layout_text = (TextView) convertView
							.findViewById(R.id.unit_teaser);
					// Click handling and the holder tag are set up once per inflated row; recycled
					// rows keep both.
					attachClickHandlers(convertView);
					convertView.setTag(holder);
				} else {
					holder = (UnitViewHolder) convertView.getTag();
				}
				bindUnitRow(holder, position);
				// Set after binding so the click handlers see the unit this row was last bound to.
				holder.unit = getUnitAt(position);
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// The header row is not selectable; every unit row is.
			return position > 0;
		}


		/**
		 * Passed to LockedUnitDialog. Only a completed result refreshes the adapter; a failure
		 * does nothing here.
		 */
		private Function2<? super Boolean, ? super Exception, kotlin.Unit> downloadListener = new Function2<Boolean, Exception, kotlin.Unit>() {

			@Override
			public kotlin.Unit invoke(Boolean complete, Exception error) {
				if (!complete) {
					return null;
				}
				notifyDataSetChanged();
				return null;
			}
		};
	}

	// Starts downloading the first unlocked unit the user hasn't completed yet,
	// unless that unit is already downloaded.
	protected void autoDownloadNext() {

		// Walks units in order and skips locked ones. It stops at the first unlocked,
		// not-completed unit that is downloaded, without downloading anything. It picks the first
		// one that is neither downloaded nor downloading. A not-completed unit that is still
		// downloading is passed over. Example: A completed, B downloading, C not downloaded gives
		// C.
		List<Unit> unitsList = adapter.getUnits();

		ProgressTracker courseProgress = TrainerApplication
				.getProgressTracker();

		Unit nextUnit = null;

		for (Unit unit : unitsList) {
			if (!isUnitUnlocked(unit)) {
				continue;
			}
			boolean notCompleted = !courseProgress.getCompletedUnits()
					.contains(unit);
			if (!unit.isDownloaded() && !UnitManager
					.getInstance().isDownloading(unit.id) && notCompleted) {
				nextUnit = unit;
				break;
			}
			// the next unit to study is already downloaded
			if (unit.isDownloaded() && notCompleted) {
				break;
			}
		}

		if (nextUnit != null) {
            // The chosen unit's download is tracked and then requested.
            selectedUnitId = String.valueOf(nextUnit.id);
            TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.DownloadStateStarted, selectedUnitId, nextUnit.id);
			UnitManager.getInstance().download(nextUnit.id,
					category.getId(),
					TrainerApplication.getAppState().getDownloadOptions());
		}
	}

	// check whenever unit is unlocked.
	protected boolean isUnitUnlocked(Unit unit) {
		// Subscription mode treats every unit as unlocked; purchase is handled by needsPurchase
		// instead.
		if (isSubscription)
			return true;

		Session session = TrainerApplication.getSession();
		int unitIndex = units.indexOf(unit);

		if (unitIndex < 0) {
			return false;
		}
		// Units past the stored level are locked unless the category's first unit type is
		// "Pronounciation". Example: free count 2, level 3, not bought: index 1 is unlocked, index
		// 2 is locked because it is not free, and index 4 is locked by level.
		if (unitIndex > currentLevelIndex &&
				!unitType.equals("Pronounciation")) {
			// The user hasn't made this level yet!
			return false;
		}

		if (unitIndex < category.getFreeUnitCount()
				|| session.getCompletedUnits().contains(category.getId())) {
			// Free item or already paid.
			return true;
		}

		return false;
	}

	// true if the unit after the given one is the next level and can be opened
	public boolean isNextUnitAvailable(Unit openUnit) {
		// Only the unit directly after the stored level qualifies, and it must be free or the
		// category bought. Example: level 2 and opening index 2 gives next index 3, which is
		// accepted when 3 is below the free count or the category is bought. The last unit has no
		// next one, so the result is false.
		int unitIndex = units.indexOf(openUnit);
		int nextUnitIndex = unitIndex + 1;

		if (nextUnitIndex < units.size()) {

			// the new unit is the level past the last completed level and
			// it is either free or the category was bought.
			return currentLevelIndex + 1 == nextUnitIndex
					&& (nextUnitIndex < category.getFreeUnitCount()
					|| hasCategoryPurchase());

		}

		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Registers for LMS sync events; onDestroy removes this listener.
		super.onActivityCreated(savedInstanceState);
		// check if got the wanted category
		if (category != null) {
			TrainerApplication.getLmsConnection().addListener(this);
			final Session session = TrainerApplication.getSession();

			// In subscription mode, the list scrolls to the first new unit. Otherwise it scrolls
			// to the unit last opened in this category, whose id openUnit stored under the
			// category key, or to position 1. Example: a stored unit at index 3 scrolls to
			// position 4.
			if (session.getPlan().equals(Session.Plan2.SUBSCRIPTION)) {
				List<Integer> newUnitPositions = adapter.getNewUnitPositions();
				final ListView units = unitList;
				final int scrollLocation;

				if (newUnitPositions != null && newUnitPositions.size() > 0) {
					scrollLocation = newUnitPositions.get(0);
				} else {
					final SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(getActivity());

					long lastLevelId = preferences
							.getLong(String.valueOf(category.getId()), -1);

					scrollLocation = lastLevelId != -1 ? category
							.indexOfUnit(lastLevelId) + 1 : 1;
				}

				// Posted to the list so the scroll runs after the list has been laid out.
				units.post(new Runnable() {

					@Override
					public void run() {
						units.smoothScrollToPosition(scrollLocation);
					}
				});
			}

			// autodownload next.
			if (TrainerApplication.getAppState().isAutoDownloadEnabled()
					&& TrainerApplication.getAppState().isDownloadAllowed(getActivity())) {
				autoDownloadNext();
			}
		}
	}

	/* here we choose the xml view we will connect to the fragment */

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Reads the category from the arguments written by newInstance. Without a category, no
		// adapter or list binding is set up.
		View contentView = inflater.inflate(
				com.velbetec.speechtrainer.R.layout.catalog_tab_layout,
				container, false);

		// get the chosen section of the catalog - subscription...

		String section = getArguments().getString(
				"catalog_type");

		// get the chosen category

		category = (Category) getArguments().getSerializable(
				"activity_category");

		if (category != null) {
			// Read before the adapter is built, because the adapter constructor's
			// updateCategoryProgress compares against this value.
			currentLevelIndex = userProgress
					.getLevelIndex(category);
			adapter = (UnitListAdapter) createAdapter();
			unitList = (ListView) contentView.findViewById(R.id.unit_list);
			unitList.setAdapter(adapter);

			// isUnitUnlocked reads this type for its level exception.
			unitType = category.getUnits().get(0).type;
		}

		return contentView;
	}

	@Override
	public void onPause() {

		// Removes the download listener only when the service exists.
		super.onPause();

		// stop listening for download events
		if (TrainerApplication.getDownloaderService() != null) {
			// Paired with addListener in onResume.
			DownloaderService.removeListener(this);
		}
	}

	@Override
	public void onDestroy() {
		// Matches the addListener call in onActivityCreated.
		TrainerApplication.getLmsConnection().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onResume() {

		// Download events are received only between onResume and onPause. The downloader service
		// is bound here if it is not bound yet.
		super.onResume();

		// listen for download events
		DownloaderService.addListener(this);

		if (!DownloaderService.isBound()) {
			((TrainerApplication) getActivity().getApplication())
					.bindDownloaderService();
		}

		// Redraws so rows reflect downloads that changed while paused. If no list is held yet, it
		// is looked up in the activity and given the adapter.
		if (unitList != null) {
			unitList.invalidateViews();
		} else {
			unitList = (ListView) getActivity().findViewById(R.id.unit_list);
			unitList.setAdapter(adapter);
		}
	}

	@Override
	public void onStart() {

		// Binds the adapter to the activity's list when onCreateView did not set one.
		super.onStart();

		// make sure the unit list is bound
		if (unitList == null) {
			unitList = (ListView) getActivity().findViewById(R.id.unit_list);
			unitList.setAdapter(adapter);
		}
	}
}
