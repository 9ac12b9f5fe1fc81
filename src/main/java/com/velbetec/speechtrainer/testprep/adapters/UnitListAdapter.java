/*
 * Builds the unit list for one category. The constructor reads the plan and the last unlocked
 * position, then loads the units, cutting them to the subscription size for subscribers. It
 * indexes the units by id and moves the unlock marker past units already completed. Each row shows
 * a unit's name, image and best score on a colored badge, plus download progress while
 * downloading. A row click acts on the unit status captured when that row was built: open the
 * unit, start its download or show the purchase flow. These paths cast the context, so it must be
 * an Activity, and an SpUiActivityBase for downloads.
 */
package com.velbetec.speechtrainer.testprep.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbetec.payments.PaymentHelper;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.downloadmanager.DownloaderService;
import com.velbetec.speechtrainer.progress.ProgressTracker;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.sp_base.entities.UnitStatusResolver;
import com.velbetec.speechtrainer.sp_base.entities.status.UnitStatus;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.CategoryStyler;
import com.velbetec.speechtrainer.data.sqlite.ScoreCalculator;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomTextView;
import com.velbetec.speechtrainer.testprep.R;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import app.flow.FlowEngine;
import app.flow.FlowEngine.FlowLauncher;
import lib.core.analytics.events.AnalyticsEvent;
import sdk.common.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lists the units of a category with their scores and download progress,
 * and opens, downloads or offers to buy a unit when it is clicked.
 */
public class UnitListAdapter extends BaseAdapter {
    private static final String TAG = UnitListAdapter.class.getSimpleName();
    protected Context context;
    public List<Unit> units;
    /**
     * Id lookup built from units in the constructor. It is not rebuilt if units changes later.
     */
    public Map<Long, Unit> unitsById;
    /**
     * Test scores keyed by unit id, supplied by the caller and read in getView. A missing id means
     * the unit has no test score.
     */
    private Map<Long, Integer> scores;
    protected Category category;
    protected String categoryType;
    /**
     * Index into units of the last unlocked unit, as returned by the progress tracker.
     */
    protected int lastUnlocked;
    protected boolean subscription;
    protected ProgressTracker unitStore;
    /**
     * Id of the unit most recently opened or sent to download, kept as a string for analytics.
     */
    String unitId = "";
    /**
     * Completion percent per unit id, filled the first time a row for that unit is built, so
     * ScoreCalculator runs once per unit. Nothing here clears it.
     */
    HashMap<Long,Integer> scoreCache = new HashMap<>();

    public UnitListAdapter(final Context context, final Category category,  String categoryType, final Map<Long, Integer> scores) {
        this.context = context;
        this.category = category;
        final CategoryStyler style = new CategoryStyler();
        this.categoryType = categoryType;
        this.scores=scores;
        unitStore = TrainerApplication.getProgressTracker();
        // lastUnlocked and subscription must be set before loadUnits and advanceUnlock, because
        // both read them.
        lastUnlocked = unitStore.getLastUnlocked(this.category);
        subscription = TrainerApplication.getSession().getPlan().equals(Session.Plan2.SUBSCRIPTION);
        units = loadUnits(subscription);
        unitsById = new ConcurrentHashMap<>();
        for (final Unit lesson : units) {
            unitsById.put(lesson.id, lesson);
        }
        // Runs last because it needs both units and lastUnlocked.
        advanceUnlock();
    }

    /**
     * Maps a percent to one of four badge colors: below 50, 50 to 59, 60 to 74, and 75 and up. For
     * example, 67 gets the third color and 80 the fourth.
     */
    private int scoreColor(int score) {
        if(score < 50) {
            return context.getResources().getColor(R.color.first_score_level_bg_color);
        } else if (score < 60) {
            return context.getResources().getColor(R.color.second_score_level_bg_color);
        } else if(score < 75) {
            return context.getResources().getColor(R.color.third_score_level_bg_color);
        }
        return context.getResources().getColor(R.color.fourth_score_level_bg_color);
    }
    /**
     * Starts the download of an unit onto the device.
     *
     * @param unit
     *            The unit we're downloading.
     */
    private void startDownload(final Unit unit) {
        Logger.info(TAG, "User requested to download of unit %s with id %d", unit.name, unit.id);
        ((SpUiActivityBase) context).playSoundOnce(R.raw.download_icon);
        unitId = String.valueOf(unit.id);
        TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.DownloadStateStarted, unitId, unit.id);
        // The download is requested with the unit id, the category id and the current user's id.
        UnitManager.getInstance().download(unit.id, category.getId(), TrainerApplication.getAppState().getUserId());
    }

    /**
     * Opens an unit for the user.
     *
     * @param unit
     *            The unit to open.
     */
    private void openUnit(final Unit unit) {

        unitId = String.valueOf(unit.id);
        TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.NavigationClickLesson, unitId, unit.id);
        final FlowLauncher launcher = FlowEngine.getInstance().newLauncher();
        launcher.storeLong("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", unit.id);
        launcher.putSerializable("com.velbetec.speechtrainer.sp.KEY_CATEGORY_ID", category.getId());
        launcher.storeString("com.velbetec.speechtrainer.sp.KEY_CATEGORY_TYPE", unit.type);
        // Launches the unit flow with request code 1, so the activity's result callback receives
        // it under that code.
        launcher.startForResult((Activity)context, 1);
    }

    private void showBuyDialog() {
        final String sku = TrainerApplication.getApplicationHelper().getSku(context);
        final PaymentHelper helper = PaymentHelper.get(sku);

        // A dummy payment helper only shows a message. Otherwise the categoryBuy flow is launched
        // with the category id and type.
        if (helper.isDummy()) {
            helper.showBuyMessage((Activity) context);
        } else {
            final FlowLauncher launcher = FlowEngine.getInstance().newLauncher("categoryBuy");
            launcher.putSerializable("com.velbetec.speechtrainer.sp.CATEGORY_ID_TO_BUY", category.getId());
            launcher.storeString ("com.velbetec.speechtrainer.sp.CATEGORY_TYPE", categoryType);
            // Extended info is requested for every level except "Beginner".
            launcher.storeBoolean("com.velbetec.speechtrainer.sp.CATEGORY_EXTENDED_INFO",
                    !category.getLevel().equals("Beginner"));
            launcher.start((Activity)context);
        }
    }

    /**
     * Returns the units.
     *
     * @return The units.
     */
    public List<Unit> getUnits() {
        return units;
    }

    /**
     * Loads the list of units, limited to the subscription size for subscribers.
     *
     * @param subscription
     *            Not used; the adapter's own subscription flag decides.
     * @return The units.
     */
    public List<Unit> loadUnits(boolean subscription) {
        List<Unit> units = UnitManager.getInstance().getUnits(category);
        if(this.subscription) {
            final Long subscriptionSize = (Long) TrainerApplication.getSession().getScores().get(category.getId());
            final List<Unit> unlockedUnits = new ArrayList<>(units);
            // With a subscription size of 4 and 10 units, this returns the first 4. With a size of
            // 12 it returns a copy of all 10. With no size stored it returns the manager's own
            // list. The sublist is a view over the local copy, not over the manager's list.
            return ((subscriptionSize!=null) ? (subscriptionSize.intValue()<=unlockedUnits.size() ? unlockedUnits.subList(0, subscriptionSize.intValue()) : unlockedUnits) : units);
        } else {
            return units;
        }
    }


    @Override
    public int getCount() {
        // A null units list counts as zero rows instead of throwing.
        return getUnits()==null ? 0 : getUnits().size();
    }

    @Override
    public Object getItem(int position) {
        return units.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are unit ids, not positions.
        return units.get(position).id;
    }

    @Override
    public boolean isEnabled(int position) {
        // The list treats position 0 as disabled and every later position as enabled.
        return position>0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Must be false whenever isEnabled can return false, as it does for position 0.
        return false;
    }
    /**
     * Builds the view of a unit row in the list.
     *
     * @param position
     *            The row position in the list.
     */
    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // The cast requires the context to be an Activity.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        final Unit unit = getUnits().get(position);
        final boolean unitHasScore = unit.isScored();
        final UnitStatus status = UnitStatusResolver.getStatusForUnit(unit);

        View rowView = inflater.inflate(R.layout.k12_catalog_level_item_layout, parent, false);
        RelativeLayout unitScoreLayout = (RelativeLayout) rowView.findViewById(R.id.unit_score_layout);
        TextView score = (CustomTextView) rowView.findViewById(R.id.unit_score);
        TextView unitText = (CustomTextView) rowView.findViewById(R.id.unit_name);
        TextView progressView = (CustomTextView) rowView.findViewById(R.id.unit_download_progress_text);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.unit_image);
        ProgressBar downloadProgress = (ProgressBar) rowView.findViewById(R.id.unit_download_progress_bar);
        unitText.setText(unit.name);
        // Any exception while setting up the image load is logged, and the row is still built
        // without the image.
        try {
            RequestCreator rq = Picasso.get().load(unit.imageUrl);
            rq.placeholder(R.drawable.unit_missing_image);
            rq.into(imageView);
        } catch (Exception e) {
            Logger.debug(TAG, "The path to unit with id %s is null" , String.valueOf(unit.id));
        }

        int scoreVal = 0;
        if (unitHasScore) {
            Integer completion = 0;
            // testScore is null when the caller has no score for this unit. When one exists,
            // scoreText gets a non-null marker, so the "-" case below applies only without a test
            // score.
            Integer testScore = scores.get(unit.id);
            Integer perc = scoreCache.get(unit.id);
            String scoreText = (testScore!=null) ? "   " : null;
            testScore = (testScore!=null) ? testScore : 0;
            if (perc==null) {
                completion = ScoreCalculator.calculateScore(unit);
                // scale the completion level to a percentage
                perc = (int) Math.ceil( 33.3 * completion.doubleValue());
                scoreCache.put(unit.id, perc);
            }
            // "-" shows only when there is no test score and the percent is 0.
            if ( scoreText==null && perc==0) {
                scoreText = "-";
                scoreVal = 0;
            } else if (testScore > perc) {
                scoreText = testScore.toString() + "%";
                scoreVal = testScore;
            } else {
                scoreText = perc.toString() + "%";
                scoreVal = perc;
            }
            unitScoreLayout.setVisibility(View.VISIBLE);
            unitScoreLayout.setBackgroundColor(scoreColor(scoreVal));
            score.setText(scoreText);
        }

        if (UnitStatus.IN_DOWNLOAD_PROGRESS.equals(status)) {
            // Progress is clamped to 1 through 100, so a reported 0 still shows "1%" and anything
            // above 100 shows "100%".
            int progressPercent = Math.max(1, DownloaderService.getDownloadProgress(unit.id));
            if (progressPercent > 100) progressPercent = 100;
            progressView.setVisibility(View.VISIBLE);
            progressView.setText(String.format("%d%% %s", progressPercent, context.getString(R.string.downloading)));
            downloadProgress.setVisibility(View.VISIBLE);
            downloadProgress.setProgress(progressPercent);

        } else {
            // INVISIBLE keeps the space of the progress views, so a row keeps the same layout
            // whether or not it is downloading.
            downloadProgress.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.INVISIBLE);
        }

        // The status captured at build time is used, so a status change takes effect only when the
        // row is rebuilt.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUnitClick(status, unit);
            }
        });
        return rowView;
    }

    /**
     * Opens, downloads or offers to buy the unit, depending on its status.
     */
    public void onUnitClick(UnitStatus stat, final Unit unit) {
        // Any status other than these three, such as a download in progress, makes the click do
        // nothing.
        switch (stat) {
            case ACCESSIBLE:
                openUnit(unit);
                break;
            case DOWNLOADABLE:
                startDownload(unit);
                break;
            case INACCESSIBLE:
                showBuyDialog();
                break;
            default:
                break;
        }
    }

    /**
     * updates the current unlocked lesson
     */
    protected void advanceUnlock() {
        // Finds the index of the first unit, in list order, that is not in the completed list.
        // contains relies on Unit equality.
        final List<Unit> unlocked = unitStore.getCompletedUnits();
        int i = 0;
        for (i = 0; i < units.size(); i++) {
            if (!unlocked.contains(units.get(i))) {
                break;
            }
        }
        // The marker only moves forward, and stays put when every unit is completed (i equals the
        // size). For example, with the first 3 units completed and lastUnlocked at 1, units[3]
        // becomes the last unlocked.
        if (i > lastUnlocked && i < units.size()) {
            unitStore.setLastUnlocked(category, units.get(i));
            // Re-read from the tracker so the field matches what the tracker stored.
            lastUnlocked = unitStore.getLastUnlocked(category);
        }
    }
}
