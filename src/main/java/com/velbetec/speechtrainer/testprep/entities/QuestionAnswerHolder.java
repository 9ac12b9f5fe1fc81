/*
 * Pairs one quiz question with its correct answer and the user's chosen answer, and resolves image
 * paths and display texts for both. The constructor builds the correct-answer path from the data
 * path, "units/", the unit id and the answer's image file name, and looks up the question and
 * answer texts once. setUserAnswer later replaces the user-answer path and text, and the text
 * getters turn escaped line breaks into real ones. Serializing requires the question and answer
 * objects to be serializable too.
 */
package com.velbetec.speechtrainer.testprep.entities;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.localization.UnitStrings;
import com.velbetec.speechtrainer.unit.v4.pojos.QuizElement;

import java.io.File;
import java.io.Serializable;

public class QuestionAnswerHolder implements Serializable {

    private static final long serialVersionUID = 8801509740540323510L;

    private QuizElement.Question mQuestion;
    private QuizElement.Answer mCorrectAnswer;
    private QuizElement.Answer mUserAnswer;
    private File mCorrectAnswerImageFile;
    private String mCorrectAnswerText;
    private String mQuestionText;
    private String mUserAnswerText;
    private File mUserAnswerImageFile;
    private long mUnitId;
    private String mUserAnswerImagePath;
    private String mCorrectAnswerImagePath;
    private boolean mUserAnsweredQuestion = false;

    public QuestionAnswerHolder(QuizElement.Question question, long unitId) {
        mQuestion = question;
        mUnitId = unitId;
        mCorrectAnswer = mQuestion.getCorrectAnswer();
        // The user path starts as the correct answer's image path, so before any answer the
        // user-answer path and File getters return the correct image.
        mCorrectAnswerImagePath = mUserAnswerImagePath = String.format("%s%s%s%s%s", TrainerApplication.getAppState().getDataPath(), "units/",
                String.valueOf(mUnitId), "/", mCorrectAnswer.getImageFileName());
        mCorrectAnswerImageFile = new File(mCorrectAnswerImagePath);
        mUserAnsweredQuestion = false;
        // Texts are fetched from the current UnitStrings once and cached, so a later change of the
        // current strings does not reach these fields.
        mQuestionText = UnitStrings.getCurrent().getString(mUnitId, mQuestion.getTextId());
        mCorrectAnswerText = UnitStrings.getCurrent().getString(mUnitId, mCorrectAnswer.getTextId());
    }

    /**
     * Called only from setUserAnswer after a non-null answer is stored; it looks up the text by
     * that answer's text id.
     */
    private void initUserAnswerText() {
        mUserAnswerText = UnitStrings.getCurrent().getString(mUnitId, mUserAnswer.getTextId());
    }

    public QuizElement.Answer getCorrectAnswer() {
        return mCorrectAnswer;
    }

    public File getCorrectAnswerImageFile() {
        return mCorrectAnswerImageFile;
    }

    public String getCorrectAnswerImagePath() {
        return mCorrectAnswerImagePath;
    }

    public String getCorrectAnswerText() {
        return unEscape(mCorrectAnswerText);
    }

    public String getQuestionText() {
        return unEscape(mQuestionText);
    }

    public long getUnitId() {
        return mUnitId;
    }

    public QuizElement.Answer getUserAnswer() {
        return mUserAnswer;
    }

    public File getUserAnswerImageFile() {

        // Built once and then cached. A later setUserAnswer changes the path and clears the File
        // cached here.
        if (mUserAnswerImageFile == null) {
            mUserAnswerImageFile = new File(mUserAnswerImagePath);
        }

        return mUserAnswerImageFile;
    }

    public String getUserAnswerImagePath() {
        return mUserAnswerImagePath;
    }

    public String getUserAnswerText() {
        return unEscape(mUserAnswerText);
    }

    public boolean isQuestionAnswered() {
        return mUserAnsweredQuestion;
    }

    public boolean isUserCorrect() {
        // Relies on Answer.equals, and an unanswered question (null answer) is never correct.
        return mUserAnswer != null && mUserAnswer.equals(mCorrectAnswer);
    }

    /**
     * A non-null answer sets the answered flag, rebuilds the image path, drops the cached File so
     * the next getter builds a new one, and loads the answer's text. Null only clears the flag and
     * leaves the previous path and text as they were.
     */
    public void setUserAnswer(QuizElement.Answer userAnswer) {
        mUserAnswer = userAnswer;
        if (mUserAnswer != null) {
            mUserAnsweredQuestion = true;
            mUserAnswerImagePath = String.format("%s%s%s%s%s", TrainerApplication.getAppState().getDataPath(), "units/",
                    String.valueOf(mUnitId), "/", mUserAnswer.getImageFileName());
            mUserAnswerImageFile = null;
            initUserAnswerText();
        } else {
            mUserAnsweredQuestion = false;
        }
    }

    // Turns escaped "\n" sequences into real line breaks.
    private String unEscape(String value) {
        return value != null ? value.replaceAll("\\\\n", "\\\n") : value;
    }
}
