package com.velbetec.speechtrainer.sp_new_client.ui;

import android.widget.Button;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.data.QuizResult;
import com.velbetec.speechtrainer.unit.Unit;

/**
 * The unit menu's quiz button: scored units end with a quiz, which the button opens; it shows the
 * share of the last quiz's answers that were right.
 */
public class UnitMenuPresenter {

    private final Unit unit;
    private final Button quizInfoButton;

    public UnitMenuPresenter(Unit unit, Button quizInfoButton) {
        this.unit = unit;
        this.quizInfoButton = quizInfoButton;
    }

    public boolean isQuizAvailable() {
        return unit.isScored();
    }

    public void refresh() {
        quizInfoButton.setEnabled(isQuizAvailable());
        String label = quizInfoButton.getContext().getString(R.string.icon_quiz);
        QuizResult result = TrainerApplication.getProgressTracker().getQuizResult(unit);
        if (result != null && result.totalCount > 0) {
            label += " " + (result.correctCount * 100 / result.totalCount) + "%";
        }
        quizInfoButton.setText(label);
    }
}
