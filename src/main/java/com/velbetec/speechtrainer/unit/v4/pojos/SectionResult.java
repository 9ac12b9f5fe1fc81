/*
 * Holds the expected and the typed word of one section; isCorrect compares them ignoring case, so
 * a null typed word counts as wrong, while a null expected word throws.
 */
package com.velbetec.speechtrainer.unit.v4.pojos;

/**
 * The word a section asked for and the word typed.
 */
public class SectionResult {

    private final String correctAnswer;
    private final String userAnswer;

    public SectionResult(String correctAnswer, String userAnswer) {
        this.correctAnswer = correctAnswer;
        this.userAnswer = userAnswer;
    }

    public Object getCorrectAnswer() {
        return correctAnswer;
    }

    public Object getUserAnswer() {
        return userAnswer;
    }

    public boolean isCorrect() {
        return correctAnswer.equalsIgnoreCase(userAnswer);
    }
}
