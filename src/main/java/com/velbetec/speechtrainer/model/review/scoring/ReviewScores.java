package com.velbetec.speechtrainer.model.review.scoring;

import com.velbetec.speechtrainer.data.sqlite.ScoreCalculator;
import com.velbetec.speechtrainer.lessons.units.LessonUnit;

/**
 * The figures the dialog script shows in its title.
 */
public final class ReviewScores {

    private ReviewScores() {
    }

    /** How many dialogs the lesson has, as the title's "dialog n of m" counts them. */
    public static int computeScore(LessonUnit lesson) {
        return ScoreCalculator.getDialogCount(lesson);
    }
}
