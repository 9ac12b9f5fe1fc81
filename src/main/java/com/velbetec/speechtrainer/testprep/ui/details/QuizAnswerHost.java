package com.velbetec.speechtrainer.testprep.ui.details;

import com.velbetec.speechtrainer.unit.v4.pojos.QuizElement;

/**
 * The quiz screen that hosts a question fragment (the listen, reading and write quizzes): it keeps
 * the answer chosen on each tap, and goes on to the next question once an answer is given.
 */
public interface QuizAnswerHost {

    void recordAnswer(QuizElement.Answer answer);

    void onAnswerSelected(QuizElement.Answer answer);
}
