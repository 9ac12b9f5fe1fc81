/*
 * Shows the level-complete screen and works out a 0 to 3 star score for the finished level.
 * onCreate runs its steps in a fixed order. It binds the views first. It then loads the category
 * and level from the base class and writes titles and images into those views. Next it blends the
 * quiz percentage with the progress tracker's stored rating into starCount. Last it starts the
 * star animation. onStart then plays the completion sound and shows starCount with a message
 * picked by its value.
 */
package com.velbetec.speechtrainer.sp_new_client.ui;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.data.QuizResult;
import com.velbetec.speechtrainer.data.sqlite.ScoreCalculator;
import com.velbetec.speechtrainer.lessons.units.LessonUnit;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomScoreStarsView;
import com.velbetec.speechtrainer.sp_new_client.ui.views.CustomTextView;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.UnitProgress;
import com.velbetec.speechtrainer.unit.builders.Category;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

public class SpLevelCompleteMaterialUiActivity extends SpUiActivityBase {

    public static final String TAG = SpLevelCompleteMaterialUiActivity.class.getSimpleName();
    public static final int ACTIVITY_ID = SpUiActivityBase.allocateRequestCode();

    private CustomTextView categoryNameView;
    private ImageView categoryImageView;
    private CustomScoreStarsView levelScoreView;
    private CustomTextView levelScoreMessageView;
    private ImageView levelScoreMicImageView;
    private CustomTextView levelNameView;
    private ImageView levelStripImageView;

    private QuizResult quizResult;
    /**
     * Quiz-only part of the score, from 0 to 3. computeStarCount averages it with the clamped
     * rating to get starCount.
     */
    private int scoreStars;
    private int levelNumber;
    private List<Unit> levels;
    private Category category;
    private UnitProgress currentUnit;
    private Unit currentLevel;
    private Unit nextLevel;

    /**
     * Final star count shown on the screen, always between 0 and 3 once computeStarCount has run.
     */
    private int starCount;
    private AnimationDrawable starsAnimation;

    @Override
    protected String getScreenName() {
        return "Level Complete";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.level_complete_material_layout;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected int getActivityId() {
        return ACTIVITY_ID;
    }

    /**
     * Order matters: views are bound before loadLevelData writes to them, loadLevelData sets
     * quizResult and currentLevel for computeStarCount, and startStarsAnimation reads the
     * resulting starCount.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindViews();
        loadLevelData();
        computeStarCount();
        startStarsAnimation();
    }

    public void onShareClicked(View view) {

        String levelTitle = getString(R.string.level_complete_share_format, levelNumber, getCategory().getName());
        String message = getString(R.string.site_url);

        UnitProgress unitProgress = getUnit();
        Unit unit = unitProgress.unit;

    }

    @Override
    protected void onStart() {
        super.onStart();
        playSoundOnce(R.raw.level_complete);

        levelScoreView.setScore(starCount);
        // The oops message is the default. It stays when starCount is 0, because the switch below
        // only replaces it for 1, 2 and 3.
        levelScoreMessageView.setText(getString(R.string.error_oops_title));

        switch (starCount) {
            case 1:
                levelScoreMessageView.setText(getString(R.string.ok));
                break;

            case 2: {
                levelScoreMessageView.setText(getString(R.string.good_job));
                break;
            }
            case 3: {
                levelScoreMessageView.setText(getString(R.string.wow));
                break;
            }
        }
    }

    private void startStarsAnimation() {
        // With zero stars no animated background is set, so the mic image keeps its layout
        // background.
        if (starCount > 0) {
            levelScoreMicImageView.setBackgroundResource(R.drawable.score_stars_3_stars);
            starsAnimation = (AnimationDrawable) levelScoreMicImageView.getBackground();

            // Starting is posted to the view instead of called at once. An AnimationDrawable
            // started during onCreate may not run, because the view is not attached yet.
            levelScoreMicImageView.post(new Runnable() {
                @Override
                public void run() {
                    starsAnimation.start();
                }
            });
        }
    }

    private void computeStarCount() {
        // Integer percent divided by 33 gives the quiz stars. For example, 7 of 10 gives 70, and
        // 70 / 33 = 2. 10 of 10 gives 100 / 33 = 3.
        scoreStars = (int) (quizResult.correctCount * 100f / quizResult.totalCount);
        scoreStars /= 33;

        if (currentUnit == null) {
            // loadLevelData normally sets currentUnit. This looks it up by level id only if it is
            // still null.
            currentUnit = UnitManager.getInstance().getUnitProgress(currentLevel.id);
        }
        // Default maximum passed to getRating. Lesson units use one more than their
        // ScoreCalculator max level instead.
        int maxLevelScore = 32;
        if (currentUnit instanceof LessonUnit) {
            LessonUnit lessonLevel = (LessonUnit) currentUnit;
            maxLevelScore = ScoreCalculator.getMaxLevel(lessonLevel) + 1;
        }
        // The rating is rounded up and then clamped to 0 to 3. For example, a rating of 2.3
        // becomes 3.
        starCount = (int) Math.ceil(TrainerApplication.getProgressTracker().getRating(currentLevel.id, maxLevelScore));
        if (starCount < 0)
            starCount = 0;

        if (starCount > 3)
            starCount = 3;


        // Integer average of the rating stars and the quiz stars, rounded down. For example,
        // rating 3 with quiz 2 gives (3 + 2) / 2 = 2.
        starCount = (starCount + scoreStars) / 2;
    }

    private void loadLevelData() {
        String levelTitle;
        String categoryName;
        String categoryImageUrl;
        category = getCategory();

        currentUnit = getUnit();
        currentLevel = currentUnit.unit;

        levelTitle = currentLevel.name;
        quizResult = TrainerApplication.getProgressTracker().getQuizResult(currentLevel);

        categoryName = category.getName();
        categoryImageUrl = category.getImageUrl();

        levels = UnitManager.getInstance().getUnits(category);
        // One-based position of the level in its category. It is also the index of the following
        // level in the list.
        levelNumber = levels.indexOf(currentLevel) + 1;
        // This branch runs for every level except the last. The title gets a number prefix such as
        // "3. Name", and the next level's image is loaded into the strip.
        if (levelNumber < levels.size()) {
            levelTitle = String.format("%d. %s", levelNumber, levelTitle);

            nextLevel = levels.get(levelNumber);

            String nextLevelImageUrl = nextLevel.imageUrl;
            // An image URL is used only if it has more than one character after trimming. Null or
            // shorter values leave the view as laid out.
            if (nextLevelImageUrl != null && nextLevelImageUrl.trim().length() > 1) {
                RequestCreator image = Picasso.get().load(nextLevelImageUrl);
                image.placeholder(R.drawable.catalog_placeholder);

                image.into(levelStripImageView);
            }
        } else {
            // For the last level the number is reset to 0, and the title keeps no number prefix.
            levelNumber = 0;
        }


        if (categoryName != null && categoryName.trim().length() > 1) {

            categoryNameView.setText(categoryName);
        }

        if (categoryImageUrl != null && categoryImageUrl.trim().length() > 1) {
            RequestCreator image = Picasso.get().load(categoryImageUrl);
            image.placeholder(R.drawable.top_bar_placeholder_icon);
            image.into(categoryImageView);
        }

        levelNameView.setText(levelTitle);
    }

    private void bindViews() {
        categoryNameView = (CustomTextView) findViewById(R.id.category_name);
        categoryImageView = (ImageView) findViewById(R.id.category_image);
        levelScoreView = (CustomScoreStarsView) findViewById(R.id.level_score);
        levelScoreMessageView = (CustomTextView) findViewById(R.id.level_score_message);
        levelScoreMicImageView = (ImageView) findViewById(R.id.level_score_mic_image);
        levelNameView = (CustomTextView) findViewById(R.id.level_name_text);
        levelStripImageView = (ImageView) findViewById(R.id.level_strip_image);
    }
}
