/*
 * Result screen shown after a dialog exercise. It reads the unit id, dialog position and previous
 * best grade from the intent, and the run's sentence scores from PlaybackHolder.current. From
 * these it derives a 0 to 3 star grade and whether that grade beats the old best. onStart loads
 * the unit image, counts weak sentences, records the score and sends reports. onResume fills the
 * title, plays a sound and lays out either the new-high-score or the comparison view, then tells
 * the review presenter the view is shown. The flow callback adjusts the next screen's intent
 * extras, and the presenter decides whether to ask for an app rating.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import com.velbetec.speechtrainer.R;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.UserProfileStore;
import com.velbetec.speechtrainer.lessons.units.LessonUnit;
import com.velbetec.speechtrainer.data.sqlite.ScoreCalculator;
import com.velbetec.speechtrainer.playback.PlaybackHolder;
import com.velbetec.speechtrainer.sp_new_client.ui.unit_menu.UnitFlowConfig;
import com.velbetec.speechtrainer.settings.Session;
import com.velbetec.speechtrainer.unit.ScoredSentence;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.flow.FlowEngine;
import lib.review.prompt.callbacks.ReviewListener;
import support.function.provider.ValueProvider;

import com.velbetec.speechtrainer.review.presenter.ReviewPresenter;

import java.util.Arrays;
import java.util.Locale;

public class SpDialogReviewUiActivity extends SpUiActivityBase implements ReviewListener {

    /**
     * Allocated once, when the class is initialized, and returned by getRequestCode.
     */
    public static final int REQUEST_CODE = allocateRequestCode();

    @Override protected int getRequestCode() { return REQUEST_CODE; }
    private ImageView unitImage;
    private ImageView starsGrade;
    private ImageView highScoreStars;
    /**
     * Best earlier grade from the intent, capped at 3 to match grade.
     */
    private int lastHighScore;
    /**
     * Star grade of this run; for a non-negative average it lies in 0..3.
     */
    private int grade;
    private TextView feedbackText;
    private TextView lowerSectionText;
    private TextView lowGradeSentencesText;
    private Button nextButton;
    /**
     * Position of this dialog in the unit, taken from the branch extra; -1 when absent. It is
     * passed on again on retry.
     */
    private int dialogPosition;
    private long unitId;
    private ReviewPresenter presenter;
    private Unit unit;
    private LinearLayout highScoreNotification;
    private boolean newHighScore;
    private PlaybackHolder unitScore;

    /**
     * The show condition is read through get() whenever the presenter asks. It is true only if the
     * user has not reviewed yet, the review-screen count is exactly 1, 3 or 10, and the profile
     * allows it; a count of 2 or 4 never shows the prompt.
     */
    private ReviewPresenter createReviewPresenter() {
        final Session session = TrainerApplication.getSession();
        final UserProfileStore profile = TrainerApplication.getAppState();
        ReviewPresenter presenter = new ReviewPresenter<>(this);
        presenter.setTracker(TrainerApplication.getTrackingClient());
        presenter.setShowCondition(new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                int level = session.getDialogReviewPresentationCount();
                return !session.hasReviewed()
                        && Arrays.asList(1, 3, 10).contains(level)
                        && profile.canShowReview();
            }
        });

        return presenter;
    }

    /**
     * On "retry" or "dialog_improve" the next screen gets this dialog's position, so it reopens
     * the same dialog. On any other command a true DOUBLE_DIALOG flag is stripped from the next
     * intent.
     */
    private FlowEngine.FlowCallback intentExtrasHandler = new FlowEngine.FlowCallback() {
        @Override
        public void onFlowStarted(String currentNode, String triggerState, String triggerCommand,
                                  Intent currentIntent, Intent nextIntent) {
            if ("retry".equals(triggerCommand) || "dialog_improve".equals(triggerCommand)) {
                nextIntent.putExtra(branchExtrasKey,dialogPosition);
            } else {
                if (nextIntent.getBooleanExtra("DOUBLE_DIALOG", false)) {
                    nextIntent.removeExtra("DOUBLE_DIALOG");
                }
            }
        }
    };

    /**
     * Declared after intentExtrasHandler, but the callback reads this field only when invoked, by
     * which time the field initializer has run.
     */
    private String branchExtrasKey = UnitFlowConfig.Companion.getDefault().branch_extrasKey();

    @Override
    public void onReviewResult(int rating, String reviewTxt) {
        final Session session = TrainerApplication.getSession();
        // Once marked reviewed, the show condition stays false.
        session.setReviewed(true);
        presenter.onRated(rating);
    }

    @Override
    public void onNextAction() {
       presenter.onNext();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        runWithCallback(intentExtrasHandler);
        super.onCreate(savedInstanceState);

        bindViews();
        readIntentExtras();

        // The presenter already exists here, but its condition reads the count lazily, so later
        // checks see this increment.
        TrainerApplication.getSession().incrementDialogReviewPresentationCount();
    }

    private void readIntentExtras() {
        // Both extras default to -1 when missing.
        dialogPosition = getIntent().getIntExtra(branchExtrasKey, -1);
        unitId = getIntent().getLongExtra(
                "com.velbetec.speechtrainer.sp.KEY_UNIT_ID",
                -1);

        unit = UnitManager.getInstance().getUnit(unitId);
        unitScore = PlaybackHolder.current;
        // Rounds up, then caps: an average of 2.2 gives 3, and 3.4 gives 4, which is capped to 3.
        grade = (int)Math.ceil(unitScore.getAverageGrade());
        if (grade > 3) grade = 3;
        // The extra is already an int, so ceil leaves it unchanged. A missing extra gives 0, which
        // makes any grade above 0 a new high score.
        lastHighScore = (int)Math.ceil(getIntent().getIntExtra("com.velbetec.speechtrainer.sp.LAST_HIGH_SCORE", 0));
        if (lastHighScore > 3) lastHighScore = 3;
        // Strictly greater: a grade equal to the old best shows the comparison panel instead.
        newHighScore = grade > lastHighScore;

        presenter = createReviewPresenter();
    }

    private void bindViews() {
        unitImage = (ImageView) findViewById(R.id.unit_image);
        nextButton = (Button) findViewById(R.id.dialog_next);
        lowGradeSentencesText = (TextView) findViewById(R.id.low_grade_sentences_num);
        starsGrade = (ImageView) findViewById(R.id.dialog_stars_grade);
        feedbackText = (TextView) findViewById(R.id.user_feedback);
        highScoreNotification = (LinearLayout) findViewById(R.id.high_score_notification);
        lowerSectionText = (TextView) findViewById(R.id.lower_section_score_sentence);
        highScoreStars = (ImageView) findViewById(R.id.high_score_stars_grade);
    }

    @Override
    protected String getScreenName() {
        final String category = getCategory().getName();
        // The index is 1-based, so the second unit of a category at dialog 3 gives "<category> 2
        // Dialog Complete 3".
        final int unitIndex = getCategory().indexOf(getUnit().unit) + 1;
        return String.format(Locale.US,"%s %d Dialog Complete %d", category, unitIndex,
                dialogPosition);
    }

    @Override
    protected int getLayoutId() { return R.layout.dialog_review_layout; }

    @Override
    protected String getLogTag() { return "SP_ST SpDialogReviewUiActivity"; }

    @Override
    protected void onResume() {
        super.onResume();

        final TextView instructions = (TextView)findViewById(R.id.title);
        instructions.setText(getString(R.string.dialog_position, dialogPosition, ScoreCalculator.getDialogCount((LessonUnit) getUnit())));
        // On the last dialog of the unit, the next button shows the quiz icon.
        if (dialogPosition == ScoreCalculator.getDialogCount((LessonUnit) getUnit())) {
            nextButton.setText(R.string.icon_quiz);
        }

        // Only grade 0 gets the bad-job sound; because grade is rounded up, an average of 0.1
        // still counts as 1 and gets the good-job sound.
        playSoundOnce(grade == 0 ? R.raw.dialog_bad_job : R.raw.dialog_good_job);

        // A new best shows only the new grade. Otherwise the high-score panel shows both star
        // levels side by side and the feedback line is hidden.
        if (newHighScore) {
            feedbackText.setText(getString(R.string.new_high_score));
            starsGrade.getDrawable().setLevel(grade);
        } else {
            highScoreNotification.setVisibility(View.VISIBLE);
            feedbackText.setVisibility(View.INVISIBLE);
            starsGrade.getDrawable().setLevel(grade);
            highScoreStars.getDrawable().setLevel(lastHighScore);
            lowerSectionText.setText(getString(R.string.high_score));
        }

        // Called last, after every view has been filled in.
        presenter.onViewShown();
    }

    public void onShareClicked(View v) {
        String title = getString(R.string.user_post_title);
        // An empty share title cancels sharing.
        if (TextUtils.isEmpty(title))
            return;

        String siteUrl = getString(R.string.site_url);
        getString(R.string.share_pic_url);

        String unitUrl = getUnit().unit.url;
        // Shares plain text of the form "<title>: <unit name> <site url>" through the system
        // chooser.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, title + ": " + getUnit().unit.name + " " + siteUrl), null));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The image loads only for a non-empty URL, showing the placeholder until it arrives.
        if (!TextUtils.isEmpty(unit.imageUrl))
        {
            RequestCreator pir = Picasso.get().load(unit.imageUrl);
            pir.placeholder(R.drawable.unit_missing_image);
            pir.into(unitImage);
        }

        int lowGradeCounter = 0;
        // A sentence counts as weak when its score is below 3.
        for(ScoredSentence st : unitScore.getSentences()) {
            if (st.score < 3) ++lowGradeCounter;
        }

        // Runs on every onStart, including each return to this screen.
        TrainerApplication.getProgressTracker().recordScore(unitScore, dialogPosition);
        TrainerApplication.getLmsConnection().sendReports(getApplicationContext());

        // With no weak sentences the counter is hidden rather than showing 0.
        if (lowGradeCounter > 0) {
            lowGradeSentencesText.setText(Integer.toString(lowGradeCounter));
        } else {
            lowGradeSentencesText.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onRetryAction() {
        presenter.onRetry();
    }
}
