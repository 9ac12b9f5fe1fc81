/*
 * Builds the older level-complete screen each time it resumes. It shows the unit name, its
 * one-based number, the speaking score, the quiz percentage and the poster of the next unit. A
 * per-unit best score in default SharedPreferences decides whether the high-score views are shown,
 * and it is raised when beaten. On a subscription plan, reaching the session's score for the
 * category turns the next button into a next-week label. A flow listener added in onResume and
 * removed in onPause tracks the share stage for analytics.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.data.QuizResult;
import com.velbetec.speechtrainer.lessons.units.LessonUnit;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.sp_new_client.ui.utilities.LevelScoreUtils;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomTextView;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.UnitProgress;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

import lib.core.analytics.events.AnalyticsEvent;
import app.flow.FlowEngine;
import app.flow.FlowListener;

public class SpLevelCompleteUiActivity extends SpUiActivityBase {
    public static final int ACTIVITY_ID = SpUiActivityBase.allocateRequestCode();

    private ImageView nextPosterView;
    private Unit nextLevel;
    private String levelIdText;
    /** Tracks Next while the screen is shown; removed on pause. */
    private FlowListener flowListener;

    @Override
    protected String getScreenName() {
        return "Level Complete";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.level_complete;
    }

    @Override
    protected String getLogTag() {
        return "SpLevelCompleteUiActivity";
    }

    @Override
    protected int getActivityId() {
        return ACTIVITY_ID;
    }

    @Override
    protected void onPause() {
        super.onPause();
        FlowEngine.getInstance().removeListener(flowListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        UnitProgress unitProgress = getUnit();
        Unit unit = unitProgress.unit;

        ((TextView) findViewById(R.id.unit_name)).setText(unit.name);
        levelIdText = String.valueOf(unit.id);

        TextView levelCompleteTextView = (TextView) findViewById(R.id.level_complete_txt);

        List<Unit> units =
                UnitManager.getInstance().getUnits(getCategory());

        // One-based number of the unit. Because it is index plus one, it is also the list index of
        // the following unit.
        int unitIndex = units.indexOf(unit) + 1;
        levelCompleteTextView.setText(getString(R.string.level_complete_format, unitIndex));

        TextView textView = (CustomTextView) findViewById(R.id.speaking_score);
        int levelScore = LevelScoreUtils.getLevelScore(getUnit());

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The best score is stored under a key per unit id. The default 0 means no earlier score,
        // which is why the branch below treats 0 as no record.
        int previousLevelScore = pref.getInt("com.velbetec.speechtrainer.sp.LEVEL_LAST_SCORE_" + String.valueOf(unit.id), 0);
        if (previousLevelScore != 0) {
            ImageView highScoreStarsGrade = (ImageView) findViewById(R.id.high_score_stars_grade);
            TextView textViewHighScore = (TextView) findViewById(R.id.high_score_text);
            highScoreStarsGrade.getDrawable().setLevel(previousLevelScore);
            // For example, previous 3 and current 2 clears the total text and keeps the high-score
            // stars at level 3. Previous 2 and current 3 hides the high-score views.
            if (levelScore < previousLevelScore) {
                ((TextView) findViewById(R.id.total)).setText("");
            }
            if (previousLevelScore <= levelScore) {
                highScoreStarsGrade.setVisibility(View.GONE);
                textViewHighScore.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.high_score_notification).setVisibility(View.INVISIBLE);
        }
        // The stored best is written only when the new score is strictly higher, so equal or lower
        // scores keep the old record.
        if (levelScore > previousLevelScore) {
            pref.edit().putInt("com.velbetec.speechtrainer.sp.LEVEL_LAST_SCORE_" + String.valueOf(unit.id), levelScore).commit();
        }

        // Index 1 of getCompoundDrawables is the top drawable. Its level is set to the score to
        // pick the image to show.
        Drawable drawable = textView.getCompoundDrawables()[1];
        drawable.setLevel(levelScore);

        textView = (CustomTextView) findViewById(R.id.quiz_percent);
        QuizResult quizResult = TrainerApplication.getProgressTracker().getQuizResult(unit);
        // For example, 7 correct of 10 gives 70.0, which the format shows as "70%".
        float percent = quizResult.correctCount * 100f / quizResult.totalCount;
        textView.setText(String.format("%.0f%%", percent));

        textView = (TextView) findViewById(R.id.total);
        drawable = textView.getCompoundDrawables()[1];
        drawable.setLevel(levelScore);

        // There is a next unit only when this one is not last in the category.
        if (unitIndex < units.size()) {
            nextLevel = units.get(unitIndex);
            nextPosterView = (ImageView) findViewById(R.id.next_unit_poster);
            RequestCreator image = Picasso.get().load(nextLevel.imageUrl);
            image.placeholder(R.drawable.unit_missing_image);
            image.into(nextPosterView);

            // On a subscription plan, once the unit number reaches the session's score entry for
            // this category, the button reads next week and nextLevel is cleared.
            if(TrainerApplication.getSession().getPlan().equals(Session.Plan2.SUBSCRIPTION)
                    && unitIndex >= TrainerApplication.getSession().getScores().get(getCategory().getId())){
                final Button nextLevelButton = (Button) findViewById(R.id.next_level);
                nextLevelButton.setText(getString(R.string.next_week));
                nextLevel = null;
            }
        }

        // The listener is stored so onPause can remove it. This keeps only one listener registered
        // across repeated resumes.
        FlowEngine.getInstance().addListener(flowListener = new FlowListener() {
            @Override
            public void onFlowStarted(String id, String stage, String parentStage) {
            }

            @Override
            public void onStageEntered(String id, String stage) {
                if (stage != null) {
                    if (id.equals("shareLevelComplete"))
                        TrainerApplication.getTrackingClient().track(AnalyticsEvent.QuizGoToNext, levelIdText, null);
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        playSoundOnce(R.raw.level_complete);
    }
}
