/*
 * Shows one unit's menu as a grid of up to nine tile buttons tagged "0" to "8": tile 0 opens a
 * preview flow and later tiles open dialog or double-answer flows through FlowEngine. onCreate
 * registers the activity as a sync listener. onStart reads the unit's unlocked level and item
 * count, and onResume rebuilds the tiles from those values, loads the unit image and shakes the
 * next thing to do. A sync that brings new data rereads the unlocked level and rebuilds the tiles
 * and presenter state.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.unit_menu;

import com.velbetec.speechtrainer.R;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.account.SyncTask;
import com.velbetec.speechtrainer.lessons.units.LessonUnit;
import com.velbetec.speechtrainer.data.sqlite.ScoreCalculator;
import com.velbetec.speechtrainer.dialog.MediaSource;
import com.velbetec.speechtrainer.playback.PlaybackHolder;
import com.velbetec.speechtrainer.progress.ProgressTracker;
import com.velbetec.speechtrainer.sp_new_client.ui.SpUiActivityBase;
import com.velbetec.speechtrainer.sp_new_client.ui.UnitMenuPresenter;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitProgress;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import lib.core.analytics.events.AnalyticsEvent;

import sdk.common.util.Logger;

import app.flow.FlowEngine;

import java.io.File;
import java.util.Locale;

public class SpUnitMenuUiActivity extends SpUiActivityBase implements SyncTask.SyncListener {
    /**
     * String form of the unit id, passed to each tracking event sent from this screen.
     */
    protected String unitId;
    /**
     * Tiles with ids up to one above this level are enabled, so the next level is reachable;
     * onStart caps it at a lesson's item count.
     */
    protected int unlockedLevel;
	protected TableLayout tileTable;
	private UnitMenuPresenter menuPresenter;
    /**
     * The request code is allocated once, when the activity object is built; the config also
     * supplies the double-answer tile index, the flow extras key, the screen flag and the shake
     * switch.
     */
    private UnitFlowConfig flowConfig=new UnitFlowConfig(allocateRequestCode());
    /**
     * When the quiz intro flow starts, adds the quiz icon text as the title extra of the intent
     * that flow launches.
     */
    private FlowEngine.FlowCallback flowCallback=new FlowEngine.FlowCallback(){
        @Override
        public void onFlowStarted(String triggerName, String flowId, String targetName, Intent launcherIntent, Intent flowIntent) {
            if("quizIntro".equals(flowId)){
                flowIntent.putExtra("com.velbetec.speechtrainer.sp.KEY_TITLE",getText(R.string.icon_quiz));
            }
        }
    };
    /**
     * Tiles with an id up to this value are visible; it stays 0 for units that are not lesson
     * units, which leaves only tile 0 shown.
     */
    private int visibleTileCount;
    /**
     * Click listeners read this field when clicked, so they follow the array from the latest
     * setupTiles.
     */
    protected boolean[] tileEnabled;

    /**
     * Sets the background's drawable level from the rounded-up progress of that level, e.g. 37.2
     * gives 38; locked tiles keep their level.
     */
    private void setTileLevel(int tileId, View tile) {
        if (tile.isEnabled() && tileId <= unlockedLevel+1) {
            int level = (int) Math.ceil(TrainerApplication.getProgressTracker().getLevelProgress(getUnit().unit, tileId));
            tile.getBackground().setLevel(level);
        }
    }

    @Override
    protected String getScreenName() {
        final String categoryName = getCategory().getName();
        // Position of the unit in its category, made 1-based, so the third unit gives "3 Level
        // Menu" after the category name.
        final int levelNumber=getCategory().indexOf(getUnit().unit)+1;
        return String.format(Locale.US,"%s %d Level Menu", categoryName, levelNumber);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.unit_menu_layout;
    }

    @Override
    protected String getLogTag() {
        return "SP_ST SpUnitMenuUiActivity";
    }

    @Override
    protected int getScreenFlag() {
        return flowConfig.stayOnUnitMenuScreenFlag();
    }

    /**
     * For a lesson with 4 items and unlocked level 2, tiles 0 to 4 are visible and 0 to 3 enabled,
     * so tile 4 shows but stays locked; tile 0 gets no progress level.
     */
    protected void setupTiles() {
        tileEnabled = new boolean[9]; // Last valid index is 8.
        for (int tileId = 0; tileId < 9; tileId++) {
            final Button v = (Button) tileTable.findViewWithTag(String.valueOf(tileId));

            v.setVisibility(tileId <= visibleTileCount ? View.VISIBLE : View.GONE);
            final boolean enabled = tileId <= unlockedLevel+1;
            v.setEnabled(enabled);
            tileEnabled[tileId] = enabled;
            if (tileId > 0)
                setTileLevel(tileId, v);
            setupTileClick(tileId, v);
        }
    }


    /**
     * A locked tile only sends a tracking event. An enabled tile picks a flow by id: 0 opens the
     * unit preview, ids below the double-answer index open a vocabulary stage for "VocabHsp" units
     * and a unit dialog otherwise, the id equal to that index opens the double-answer intro, and
     * higher ids start nothing. The flow starts for result with code 1, behind an interstitial
     * when the application helper allows one.
     */
    protected void setupTileClick(final int tileId, final View tile) {
		final LessonUnit lesson=(LessonUnit) getUnit();
        tile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!tileEnabled[tileId]) {
					TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.NavigationClickLockedSpeakItem, unitId, lesson.unit.id);
				} else {
					final int dialogCount = ScoreCalculator.countItems(lesson);
					FlowEngine.FlowLauncher launcher;
					if(tileId==0){
						launcher=FlowEngine.getInstance().newLauncher("unitPreview");
						launcher.storeString("com.velbetec.speechtrainer.sp.KEY_TITLE",getText(R.string.icon_listen).toString());
						TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.ListeningActionListen, unitId, lesson.unit.id);
					}else if(tileId<flowConfig.doubleAnswerIndex()){
						final String flowName = lesson.unit.type.equals("VocabHsp") ? "vocabStage" : "unitDialog";
						launcher=FlowEngine.getInstance().newLauncher(flowName);
						launcher.storeInt(flowConfig.branch_extrasKey(),tileId);
						launcher.storeInt("dialog_number",tileId);
						// Title is the dialog icon text, then this tile's number over the lesson's
						// item count, e.g. 2/5.
						launcher.storeString("com.velbetec.speechtrainer.sp.KEY_TITLE",String.format("%s %d/%d",getText(R.string.icon_dialog),tileId,dialogCount));
						TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.SpeakingActionSpeak, unitId, lesson.unit.id);
					}else if(tileId==flowConfig.doubleAnswerIndex()){
						launcher=FlowEngine.getInstance().newLauncher("doubleAnswerIntro");
						launcher.storeInt(flowConfig.branch_extrasKey(),tileId);
						launcher.storeInt("dialog_number",tileId);
						launcher.storeString("com.velbetec.speechtrainer.sp.KEY_TITLE",String.format("%s %d/%d",getText(R.string.icon_dialog),tileId,dialogCount));
						TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.SpeakingActionSpeak, unitId, lesson.unit.id);
					}else return;

					if (TrainerApplication.getApplicationHelper().isInterstitialAllowed(view.getContext()))
						launcher.startWithInterstitialForResult(SpUnitMenuUiActivity.this, 1);
					else
						launcher.startForResult(SpUnitMenuUiActivity.this,1);
				}
			}
		});
	}

    @Override
    public void onSyncFinished(boolean newData) {
        if (!newData) return;
        unlockedLevel = TrainerApplication.getProgressTracker().getUnlockedLevel(getUnit().unit);
        setupTiles();
        menuPresenter.refresh();
    }

    @Override
    public void onBackClicked(View v) {
        TrainerApplication.getTrackingClient().trackEvent(AnalyticsEvent.NavigationClickBackLesson, getUnit().unit.name, null);
        super.onBackClicked(v);
    }

    private Button quizInfoButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        runWithCallback(flowCallback);
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null)
			intent.getExtras().getString("com.velbetec.speechtrainer.sp.KEY_CATEGORY_TYPE");

        final SyncTask.SyncListener listener = this;
        TrainerApplication.getLmsConnection().addListener(listener);
        // Looked up here because onStart passes this button to the presenter it creates, and
        // onCreate runs first.
        quizInfoButton = (Button) findViewById(R.id.quiz_info);
    }

    @Override
    protected void onDestroy() {
        TrainerApplication.getLmsConnection().removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupTiles();
        PlaybackHolder.current = null;
        final ImageView preview = (ImageView) this.findViewById(R.id.unit_preview_image);
        final TextView unitName = (TextView) this.findViewById(R.id.unit_name);
        final UnitProgress unitProgress = getUnit();
        final RequestCreator creator = Picasso.get().load(unitProgress.unit.imageUrl);
        creator.placeholder(R.drawable.unit_missing_image);
        creator.into(preview);
        unitName.setText(unitProgress.unit.name);
		menuPresenter.refresh();

        Unit unit = getUnit().unit;
        boolean audioFileExists=true;
        // For audio lessons, checks the local media file, using the video URI for video-only
        // media; a missing file launches the catalog and skips the shake hint.
        if (getUnit() instanceof UnitProgress.AudioLessonItem) {
            MediaSource source = ((UnitProgress.AudioLessonItem) getUnit()).getMedia().media;
            Uri audio = source.videoOnly ? source.video : source.audio;
            File file = new File(audio.getPath());
            if (!file.exists()) {
                audioFileExists=false;
                launchUnit("catalog");
            }
        }

        if(audioFileExists) {
            View viewToAnimate = null;
            // A completed unit points at the quiz info button only while no quiz result exists and
            // the presenter reports a quiz; an unfinished unit points at the tile one above the
            // unlocked level.
            if (TrainerApplication.getProgressTracker().isCompleted(unit)) {
                if (TrainerApplication.getProgressTracker().getQuizResult(unit) == null && menuPresenter.isQuizAvailable())
                    viewToAnimate = quizInfoButton;
            } else {
                int level = TrainerApplication.getProgressTracker().getUnlockedLevel(unit);
                viewToAnimate = tileTable.findViewWithTag(String.valueOf(level + 1));
            }

            if (viewToAnimate != null && flowConfig.isAnimationEnabled()) {
                Animation animShake = AnimationUtils.loadAnimation(this, R.anim.shake_horizontal);
                viewToAnimate.startAnimation(animShake);
            }
        }
        // Removed so later reads of this intent see the flag as false.
        if( getIntent().getBooleanExtra("DOUBLE_DIALOG", false)) {
            getIntent().removeExtra("DOUBLE_DIALOG");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.info("SP_ST SpUnitMenuUiActivity", "Starting unit menu");
        // onStart assigns tileTable, menuPresenter, unitId and unlockedLevel, which onResume then
        // uses in setupTiles and refresh.
        tileTable = (TableLayout)findViewById(R.id.unit_tiles);
        final ProgressTracker progressTracker = TrainerApplication.getProgressTracker();
        final Unit unit = getUnit().unit;

		menuPresenter = new UnitMenuPresenter(unit,quizInfoButton);

        unitId = String.valueOf(unit.id);

        // Calculate tile ID for initial display of tiles.
        unlockedLevel = progressTracker.getUnlockedLevel(unit);

		// Caps the unlocked level at the item count, e.g. a lesson of 3 items with unlocked level
		// 5 is treated as level 3.
		if (getUnit() instanceof LessonUnit) {
			visibleTileCount = ScoreCalculator.countItems(((LessonUnit)getUnit()));
			if (visibleTileCount < unlockedLevel)
                unlockedLevel = visibleTileCount;
		}
    }
}
