/*
 * Represents one space-separated word of a template; a word made of an underscore and digits,
 * optionally followed by punctuation, is a placeholder question. isPlaceHolder both tests the text
 * and, on a match, parses the digits into the id, so getId stays -1 until isPlaceHolder or
 * isQuestion has run on a matching word. Template.init fills in the correct answer and the
 * shuffled possible answers. The user's answer, set later, drives hasAnswer, isCorrect and the
 * filtering in getPossibleAnswers.
 */
package com.velbetec.speechtrainer.unit.v4.pojos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateWord implements Serializable {
    private static final long serialVersionUID = 3151855523296222789L;

    /**
     * Matches an underscore, digits and any trailing punctuation, so _12, is placeholder 12, while
     * _12a and word_1 do not match as a whole word.
     */
    private final static String REGEX_PATTERN = "_([0-9]+)([\\p{Punct}])*";

    private static Pattern mPattern = Pattern.compile(REGEX_PATTERN);

    private int mId = -1;
    private List<String> mPossibleAnswers = null;
    private String mText = "";
    private String mCorrectAnswer = null;

    private String mUserAnswer = null;

    public TemplateWord(String word) {
        this.mText = word;
    }

    private void setId() {
        Pattern pattern = Pattern.compile(REGEX_PATTERN);
        Matcher matcher = pattern.matcher(mText);
        if (matcher.find()) {
            try {
                // Digits too many for an int, such as _99999999999, make parseInt throw and leave
                // the id at -1.
                mId = Integer.parseInt(matcher.group(1));
            } catch (Exception exception) {
                // the id stays unchanged
            }
        }
    }

    public String getCompleteWord() {
        return "            ";
    }

    /**
     * @return the correctAnswer
     */
    public String getCorrectAnswer() {
        return mCorrectAnswer;
    }

    public int getId() {
        return mId;
    }

    /**
     * @return the possibleAnswers
     */
    public List<String> getPossibleAnswers() {
        // The possible answers must have been set first. Every entry equal to the user's answer is
        // dropped, so a, b, a with answer a gives b.
        List<String> result = new ArrayList<>();
        result.addAll(mPossibleAnswers);

        if (hasAnswer()) {
            List<String> mCurrentAnswer = new ArrayList<>();
            mCurrentAnswer.add(mUserAnswer);
            result.removeAll(mCurrentAnswer);
        }

        return result;
    }

    public String getText() {
        return mText;
    }

    /**
     * @return the userAnswer
     */
    public String getUserAnswer() {
        return mUserAnswer;
    }

    /**
     * @return true if the TemplateWord is a placeholder and has a user answer
     */
    public boolean hasAnswer() {
        return isPlaceHolder() && mUserAnswer != null;
    }

    public boolean isCorrect() {
        // The correct answer must already be set once a user answer exists, since equals is called
        // on it.
        return hasAnswer() && mCorrectAnswer.equals(mUserAnswer);
    }

    public boolean isPlaceHolder() {
        // checks if the word actually is the placeholder
        boolean categorized = mPattern.matcher(mText).matches();
        if (categorized) {
            // parsing the placeholder to the place id
            setId();
        }
        return categorized;
    }

    public boolean isQuestion() {
        return isPlaceHolder();
    }

    /**
     * @param correctAnswer the correctAnswer to set
     */
    public void setCorrectAnswer(String correctAnswer) {
        this.mCorrectAnswer = correctAnswer;
    }

    /**
     * @param possibleAnswers the possibleAnswers to set
     */
    public void setPossibleAnswers(String[] possibleAnswers) {
        // The array is copied into a new list first, because shuffling the fixed-size list view
        // from Arrays.asList would reorder the caller's array.
        this.mPossibleAnswers = new ArrayList<>(Arrays.asList(possibleAnswers));
        this.mPossibleAnswers = shuffleArray(mPossibleAnswers);
    }

    public void setText(String text) {
        this.mText = text;
    }

    /**
     * @param userAnswer the userAnswer to set
     */
    public void setUserAnswer(String userAnswer) {
        this.mUserAnswer = userAnswer;
    }

    public List<String> shuffleArray(List<String> possibleAnswers) {
        long seed = System.nanoTime();
        Collections.shuffle(possibleAnswers, new Random(seed));
        return possibleAnswers;
    }
}
