/*
 * Feeds a list view with rows for a category's units, choosing which units to list and which rows
 * count as locked from the category's free-unit count and the compact and show-all flags. getView
 * reuses each row's holder through the view tag. Binding fills the name, a star rating or progress
 * meter, lock and free markers and a strip image, then pins the row to its first measured height.
 * Star ratings are computed once per unit id and cached for the adapter's lifetime. Each row gets
 * two click handlers: one shows the locked-unit dialog, whose success callback refreshes the list,
 * and the other runs onUnitClicked, which tracks the click and opens the unit or the shop flow.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.adapters;

import com.velbetec.speechtrainer.R;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.data.sqlite.ScoreCalculator;
import com.velbetec.speechtrainer.login.widget.ItemClickHelper;
import com.velbetec.speechtrainer.lessons.units.LessonUnit;
import com.velbetec.speechtrainer.login.lesson.LockedUnitDialog;
import com.velbetec.speechtrainer.settings.UserSettings;
import com.velbetec.speechtrainer.sp_base.entities.UnitStatusResolver;
import com.velbetec.speechtrainer.sp_base.entities.status.UnitStatus;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomProgressMeter;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomTextView;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.UnitProgress;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.velbetec.speechtrainer.utils.ConnectionUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import sdk.common.tracking.AnalyticsTracker;
import lib.core.analytics.events.AnalyticsEvent;
import lib.core.util.function.ViewPredicate;

import app.flow.FlowEngine;

import kotlin.jvm.functions.Function2;

import java.util.HashMap;
import java.util.List;

public class UnitListAdapter extends BaseAdapter {

    /**
     * Source of the unit list and the free-unit count, and of the category id passed to the unit
     * flow and written to settings.
     */
    private Category category;

    /**
     * Activity that starts the shop and unit flows and hosts the locked-unit dialog.
     */
    private Activity launcherActivity;

    /**
     * Availability of the category's first unit; while true, the progress meter stays hidden on
     * every row.
     */
    private boolean firstUnitAvailable;

    private List<Unit> units;

    private boolean compactMode;
    /**
     * Rows at positions below this count are not locked; it stays 0 unless a constructor sets it.
     */
    private int freeCount = 0;
    /**
     * When true, no row is locked and no free badge appears.
     */
    private boolean showAll = false;

    /**
     * Star count per unit id, filled lazily by bindStatus and never cleared here, so a refresh
     * reuses the first value computed for each unit.
     */
    private HashMap<Long, Integer> starLevels;

    /**
     * Value sent with every click analytics event.
     */
    private static final Long ONE = Long.valueOf(1);

    /**
     * Holds one row's views plus the unit and position it was last bound to; it is stored as the
     * root view's tag so getView can recover it from a recycled view.
     */
    private class UnitViewHolder {
        private final View rootView;
        private final CustomTextView nameText;
        private final ImageView stripImage;

        private final ImageView lockIcon;
        private final ImageView freeBadge;
        private final CustomProgressMeter progressMeter;
        private final ImageView starsIcon;
        /**
         * Null until the first bind; the click handlers read this and position at click time, so
         * they act on the unit currently shown.
         */
        private Unit unit;
        private int position;
        /**
         * -1 means the row has not been measured yet.
         */
        private int cachedHeight = -1;

        private UnitViewHolder(ViewGroup parent) {
           LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent supplies layout params, while false leaves adding the row to the
            // list view.
            rootView = inflater.inflate(R.layout.unit_item_layout, parent, /*attachToRoot=*/false);

            nameText = (CustomTextView) rootView.findViewById(R.id.unit_name);
            stripImage = (ImageView) rootView.findViewById(R.id.strip_image);

            lockIcon = (ImageView) rootView.findViewById(R.id.unit_lock_icon);

            freeBadge = (ImageView) rootView.findViewById(R.id.free_badge);
            progressMeter = (CustomProgressMeter) rootView.findViewById(R.id.progress);
            starsIcon = (ImageView) rootView.findViewById(R.id.unit_stars);
            // Handlers are wired once per holder; later binds only change the unit and position
            // they read.
            setupClicks();

            rootView.setTag(this);
        }

        private void bindStatus(){
            // Every indicator starts hidden so a recycled row keeps none of the previous unit's
            // markers.
            lockIcon.setVisibility(View.INVISIBLE);
            progressMeter.setVisibility(View.INVISIBLE);
            freeBadge.setVisibility(View.INVISIBLE);
            starsIcon.setVisibility(View.INVISIBLE);

            final boolean downloaded = TrainerApplication.getProgressTracker().getDownloadedUnitIds().contains(unit.id);
            final boolean hasTest = unit.isScored();
            // Lock state comes from the row position, not from the unit.
            final boolean isLocked = isLocked(position);

            final UnitProgress result = UnitManager.getInstance().getUnitProgress(unit.id);

            if (downloaded && !isLocked) {
                // Computed once per unit id; later binds reuse the cached value.
                Integer stars = starLevels.get(unit.id);
                if (stars == null) {
                    // The scale passed to getStarRating is getMaxLevel + 1 for a scored unit whose
                    // progress is a LessonUnit, 10 for other scored units and 32 for unscored
                    // ones.
                    int maximumPossibleLevel = 10;
                    if (hasTest) {
                        if (result instanceof LessonUnit) {
                            maximumPossibleLevel = ScoreCalculator.getMaxLevel((LessonUnit) result) + 1;
                        }
                    } else {
                        maximumPossibleLevel = 32;
                    }
                    double accuracyPercentage = TrainerApplication.getProgressTracker().getStarRating(unit.id, maximumPossibleLevel);
                    // Rounded up, then clamped to 0..3, so a rating of 1.2 gives 2 stars and 4.0
                    // gives 3.
                    stars = (int) Math.ceil(accuracyPercentage);
                    if (stars < 0) {
                        stars = 0;
                    }
                    if (stars > 3) {
                        stars = 3;
                    }

                    starLevels.put(unit.id, stars);
                }
                // The star count becomes the drawable's level, which selects the image shown.
                starsIcon.getDrawable().setLevel(stars);
                starsIcon.setVisibility(View.VISIBLE);
            } else {
                // Reached when the unit is not downloaded or the row is locked.
                if (hasTest) {
                    // Without LessonUnit progress, the meter shows 9 bars and zero progress.
                    int maximumPossibleLevel = 9;
                    final int minScore;
                    if (result instanceof LessonUnit) {
                        final LessonUnit lessonUnit = ((LessonUnit) result);
                        maximumPossibleLevel = ScoreCalculator.getMaxLevel(lessonUnit) + 1;
                        final int unitCompletionScore = TrainerApplication.getProgressTracker().getCompletedLevels(unit);
                        final int resultScore = ScoreCalculator.getMaxLevel(lessonUnit);
                        // Progress is capped at the max level: a max level of 4 gives 5 bars, and
                        // 7 completed levels still fill only 4.
                        minScore = Math.min(resultScore, unitCompletionScore);
                    } else {
                        minScore = 0;
                    }
                    // A locked row never shows the meter, and no row shows it while the category's
                    // first unit is available.
                    if (!isLocked && !firstUnitAvailable) {
                        progressMeter.setBars(maximumPossibleLevel);
                        progressMeter.setProgress(minScore);
                        progressMeter.setVisibility(View.VISIBLE);
                    }
                }
                if (isLocked)
                    lockIcon.setVisibility(View.VISIBLE);
            }
            // The free badge marks every unlocked row unless the adapter shows everything.
            if (!isLocked && !showAll)
                    freeBadge.setVisibility(View.VISIBLE);
        }

        private void bind(int position) {
            Unit unit = getItem(position);
            // A null entry leaves the row showing whatever it held before.
            if (unit == null)
                return;
            this.position = position;
            this.unit = unit;
            String name = this.unit.name;
            // Positions start at 0 but the label numbers from 1, so position 2 shows "3.Name".
            nameText.setText(String.format("%d.%s", this.position + 1, name));
            // Compact rows skip status entirely; GONE also frees the space the stars would take.
            if (!compactMode) {
                bindStatus();
            } else {
                starsIcon.setVisibility(View.GONE);
            }
            loadStripImage();
            syncHeight();
        }

        // Keeps the first measured height for every later layout of this row
        private void syncHeight() {
            // Each bind adds a one-shot listener that removes itself on its first callback; if the
            // observer is no longer alive, no listener is added and the height is left alone.
            final ViewTreeObserver vto = rootView.getViewTreeObserver();
            if (!vto.isAlive())
                return;
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ConnectionUtils.removeOnGlobalLayoutListener(rootView, this);
                    // The first layout after the holder is created records the height; any later
                    // layout resets the params to that height if they differ.
                    if (cachedHeight == -1) {
                        cachedHeight = rootView.getHeight();
                    } else {
                        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
                        // Params are written only on a mismatch, because setLayoutParams requests
                        // another layout.
                        if (layoutParams.height != cachedHeight) {
                            layoutParams.height = cachedHeight;
                            rootView.setLayoutParams(layoutParams);
                        }
                    }
                }
            });
        }

        private void setupClicks() {
            // The first handler shows the locked-unit dialog with refreshListener so that a
            // successful outcome rebinds the list; the second runs onUnitClicked. The predicate
            // accepts only views tagged with a UnitViewHolder.
            ItemClickHelper.Companion.bindClickListeners(rootView,
                    new ViewPredicate<View>() {
                        @Override
                        public boolean test(View value) {
                            return value.getTag() instanceof UnitViewHolder;
                        }
                    },
                    3,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new LockedUnitDialog().show(unit, launcherActivity, refreshListener);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onUnitClicked(unit, position);
                        }
                    });
        }

        private void loadStripImage(){
            // imageUrl must not be null. A blank URL makes no request, cancels any pending one
            // and shows the placeholder.
            String url = unit.imageUrl.trim();
            if (url.isEmpty()) {
                Picasso.get().cancelRequest(stripImage);
                stripImage.setImageResource(R.drawable.catalog_placeholder);
                return;
            }
            // The placeholder shows until the image arrives; Picasso ties the request to this
            // ImageView, so a recycled row's new request replaces the older one.
            RequestCreator load = Picasso.get().load(url);
            load.placeholder(R.drawable.catalog_placeholder);
            load.into(stripImage);
        }
    }

    /**
     * Callback for LockedUnitDialog: on success it calls notifyDataSetChanged so the visible rows
     * rebind; on failure the list is left unchanged and the exception goes unused.
     */
    private Function2<? super Boolean, ? super Exception, kotlin.Unit> refreshListener = new Function2<Boolean, Exception, kotlin.Unit>() {
        @Override
        public kotlin.Unit invoke(Boolean success, Exception exception) {
            if (success)
                notifyDataSetChanged();
            return null;
        }
    };

    /**
     * The category must hold at least one unit, because the first one is read for availability.
     * freeUnits is the free count capped at the unit count, so 8 free of 5 units gives 5.
     */
    public UnitListAdapter(Category category, Activity launcherActivity, boolean compactMode, boolean showAll) {
        this.category = category;
        this.launcherActivity = launcherActivity;
        starLevels = new HashMap<>();
        List<Unit> categoryUnits = this.category.getUnits();
        firstUnitAvailable = categoryUnits.get(0).isAvailable();
        this.compactMode = compactMode;
        int freeUnits = this.category.getFreeUnitCount() > categoryUnits.size()? categoryUnits.size() : this.category.getFreeUnitCount();
        if (this.compactMode) {
            // Compact mode lists only the units after the free ones
            units = categoryUnits.subList(freeUnits, this.category.getUnits().size());
            // With 10 units and 3 free, the list holds indices 3 to 9, seven rows, and freeCount
            // becomes 3.
            freeCount = freeUnits;
        } else if (showAll) {
            this.showAll = true;
            units = this.category.getUnits();
        } else {
            // Otherwise only the first freeUnits units are listed; subList returns a view backed
            // by the category's list.
            units = this.category.getUnits().subList(0, freeUnits);
        }
    }

    /**
     * Always lists every unit of the category. freeCount gets the capped free count, and locking
     * follows showAll.
     */
    public UnitListAdapter(Category category, Activity launcherActivity, boolean compactMode, boolean all, boolean showAll) {
        this.category = category;
        this.launcherActivity = launcherActivity;
        starLevels = new HashMap<>();
        List<Unit> categoryUnits = this.category.getUnits();
        firstUnitAvailable = categoryUnits.get(0).isAvailable();
        this.compactMode = compactMode;
        freeCount = this.category.getFreeUnitCount() > categoryUnits.size()? categoryUnits.size() : this.category.getFreeUnitCount();
        this.showAll = showAll;
        units = this.category.getUnits();
    }


    private void openShop() {
            // Starts the flow registered as "shop" from the launcher activity.
            FlowEngine.getInstance().initiateFlow("shop").start(launcherActivity);

    }

    /**
     * Passes the unit id, category id and unit type to the unit flow and starts it for a result
     * with request code 1.
     */
    private void openUnit(Unit unit){
        FlowEngine.FlowLauncher flowLauncher = FlowEngine.getInstance().newLauncher();
        flowLauncher.storeLong("com.velbetec.speechtrainer.sp.KEY_UNIT_ID", unit.id);
        flowLauncher.storeValue("com.velbetec.speechtrainer.sp.KEY_CATEGORY_ID", category.getId());
        flowLauncher.storeString("com.velbetec.speechtrainer.sp.KEY_CATEGORY_TYPE", unit.type);
        flowLauncher.startForResult(launcherActivity, 1);
    }

    public void onUnitClicked(Unit unit, int position){
        final UserSettings appSettings = TrainerApplication.getAppSettings();
        AnalyticsTracker trackingServer = TrainerApplication.getTrackingClient();
        // Status is resolved against this adapter's list, which in compact mode holds only the
        // units after the free ones.
        UnitStatus unitStatus = UnitStatusResolver.getStatusForUnit(unit, units);
        String currentUnitSettingName = String.valueOf(unit.id);
        boolean isLocked = isLocked(position);
        // Statuses other than the three handled cases do nothing.
        switch (unitStatus) {
            case IN_DOWNLOAD_PROGRESS:
                // falls through
            case ACCESSIBLE:
                if (!isLocked) {
                    trackingServer.trackLabeledEvent(AnalyticsEvent.ClickLesson, unit.name, ONE);
                    openUnit(unit);
                }else{
                    trackingServer.trackLabeledEvent(AnalyticsEvent.ClickLockedItem, unit.name, ONE);
                    openShop();
                }
                break;
            case DOWNLOADABLE:
                if (!isLocked) {
                    // The per-unit setting, keyed by unit id, decides whether the category-id flag
                    // is set and the first-lesson event tracked; the unit opens either way.
                    if(appSettings.getBoolean(currentUnitSettingName, false)){
                        appSettings.putBoolean(category.getId().toString(), true);
                        trackingServer.trackLabeledEvent(AnalyticsEvent.ClickLesson_first, unit.name, ONE);
                        openUnit(unit);
                    }else {
                        openUnit(unit);
                    }
                }else{
                    trackingServer.trackLabeledEvent(AnalyticsEvent.ClickLockedItem, unit.name, ONE);
                    openShop();
                }
                break;
        }
    }

    /**
     * A row is locked unless showAll is set or its position is below freeCount, so freeCount 3
     * leaves positions 0 to 2 open.
     */
    private boolean isLocked(int position) {
        return !showAll && position >= freeCount;
    }

    @Override
    public int getCount() {
        return units.size();
    }

    @Override
    public Unit getItem(int position) {
        return units.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The unit id serves as the row id.
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UnitViewHolder viewHolder;
        // The cast relies on every recycled view coming from this adapter, whose holder
        // constructor sets the tag.
        if (convertView == null) {
            viewHolder = new UnitViewHolder(parent);
        } else {
            viewHolder = (UnitViewHolder) convertView.getTag();
        }

        viewHolder.bind(position);
        return viewHolder.rootView;
    }

}
