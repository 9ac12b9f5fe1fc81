package com.velbetec.speechtrainer.sp_new_client.ui.utilities;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.data.QuizResult;
import com.velbetec.speechtrainer.data.sqlite.ScoreCalculator;
import com.velbetec.speechtrainer.lessons.units.LessonUnit;
import com.velbetec.speechtrainer.progress.ProgressTracker;
import com.velbetec.speechtrainer.unit.UnitProgress;

/**
 * The score of a completed level (unit).
 */
public class LevelScoreUtils {

    /**
     * The level's stars, 0 to 3, as the material level-complete screen counts them: the rating of
     * the level's dialogs and the stars of its quiz (a third of the percentage each), averaged.
     */
    public static int getLevelScore(UnitProgress level) {
        ProgressTracker tracker = TrainerApplication.getProgressTracker();
        int maxLevelScore = level instanceof LessonUnit ? ScoreCalculator.getMaxLevel((LessonUnit) level) + 1 : 32;
        int ratingStars = (int) Math.max(0, Math.min(3, Math.ceil(tracker.getRating(level.unit.id, maxLevelScore))));
        QuizResult quiz = tracker.getQuizResult(level.unit);
        int quizStars = quiz == null || quiz.totalCount == 0 ? 0 : (int) (quiz.correctCount * 100f / quiz.totalCount) / 33;
        return (ratingStars + quizStars) / 2;
    }
}
