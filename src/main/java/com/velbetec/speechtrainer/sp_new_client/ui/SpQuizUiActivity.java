package com.velbetec.speechtrainer.sp_new_client.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.unit.Answer;
import com.velbetec.speechtrainer.unit.Question;
import com.velbetec.speechtrainer.unit.UnitProgress;
import com.velbetec.speechtrainer.unit.builders.QuizUnitLoader;

import app.flow.FlowEngine;
import sdk.common.util.Logger;

import java.util.List;
import java.util.Locale;

/**
 * The unit's quiz (stage "quiz"): its questions one after another, each with its answers in a
 * shuffled order; the first answer of a question is the right one. After the last answer the quiz
 * review opens with which answers were right and the unit's id.
 */
public class SpQuizUiActivity extends SpExerciseActivityBase {
    private static final int requestCode = allocateRequestCode();

    private List<Question> questions;
    private boolean[] correctAnswers;
    private int questionIndex;

    @Override protected int getRequestCode() { return requestCode; }

    @Override
    protected String getScreenName() {
        String categoryName = getCategory().getName();
        int unitNumber = getCategory().indexOf(getUnit().unit) + 1;
        return String.format(Locale.US, "%s %d Quiz", categoryName, unitNumber);
    }

    @Override
    protected int getLayoutId() { return R.layout.sp_quiz_layout; }

    @Override
    protected String getLogTag() { return "SP_ST Quiz"; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UnitProgress.HasQuiz quiz = loadQuiz(getUnit());
        if (quiz == null) {
            finish();
            return;
        }
        questions = quiz.getQuiz().getQuestions();
        correctAnswers = new boolean[questions.size()];
        showQuestion();
    }

    /**
     * The unit's quiz: a quiz unit is one; a lesson's is built from the quiz in its folder (Quiz.xml,
     * with the unit's Listen.xml). Null when the unit has none.
     */
    private UnitProgress.HasQuiz loadQuiz(UnitProgress unit) {
        if (unit instanceof UnitProgress.HasQuiz) {
            return (UnitProgress.HasQuiz) unit;
        }
        try {
            return (UnitProgress.HasQuiz) new QuizUnitLoader(unit.unit).build();
        } catch (Exception e) {
            Logger.error(getLogTag(), "Unit %d has no quiz", unit.unit.id, e);
            return null;
        }
    }

    private void showQuestion() {
        final Question question = questions.get(questionIndex);
        final long unitId = getUnit().unit.id;
        ((TextView) findViewById(R.id.quiz_question)).setText(UnitStrings.getCurrent().getString(unitId, question.getStringId()));

        final Answer rightAnswer = question.getAnswers().get(0);
        ViewGroup answersView = (ViewGroup) findViewById(R.id.quiz_answers);
        answersView.removeAllViews();
        for (final Answer answer : question.getShuffledAnswers()) {
            Button button = new Button(this);
            button.setTag(answer);
            if (answer.getTextId() != null) {
                button.setText(UnitStrings.getCurrent().getString(unitId, answer.getTextId()));
            }
            if (answer.getImage() != null) {
                Drawable image = Drawable.createFromPath(getUnit().unit.getBasePath() + answer.getImage());
                button.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAnswer(answer.equals(rightAnswer));
                }
            });
            answersView.addView(button);
        }
    }

    /**
     * Records the answer and asks the next question. After the last one the review opens, and the
     * quiz closes, so that a restart from the review begins a new quiz.
     */
    private void onAnswer(boolean right) {
        if (questionIndex >= questions.size()) return;
        correctAnswers[questionIndex] = right;
        playSoundOnce(right ? R.raw.quiz_right_answer : R.raw.quiz_wrong_answer);
        questionIndex++;
        if (questionIndex < questions.size()) {
            showQuestion();
        } else {
            FlowEngine.getInstance().newLauncher()
                    .putBooleanArray("KEY_CORRECT_ANSWERS_ARRAY", correctAnswers)
                    .storeLong("unit_metadata_id", getUnit().unit.id)
                    .start(this);
            finish();
        }
    }
}
