/*
 * Maps a quiz from XML: quiz-wide settings plus questions, each holding answers and optional
 * media. Callers step through the questions with getQuestion, starting at id 0 and then passing
 * the id of the question just shown. They record outcomes with addResult in a transient map that
 * init clears. Because that map is not read from XML, a deserialized quiz starts with it null
 * until init or addResult runs.
 */
package com.velbetec.speechtrainer.unit.v4.pojos;

import com.velbetec.speechtrainer.unit.media.ContentType;
import com.velbetec.speechtrainer.unit.media.MediaType;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A quiz: questions with answers as unit string ids or pictures, shown as text or images; a speak
 * quiz is answered aloud.
 */
@Root(name = "Quiz")
public class QuizElement extends Element {

    /**
     * The quizType attribute is kept as a plain string, so matching it against this enum means
     * comparing with getName.
     */
    public enum QuizType {
        SPEAK("speak");

        private final String name;

        QuizType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    @Root(name = "Answer")
    public static class Answer implements Serializable {

        /**
         * When the attribute is absent, textId stays 0. Likewise, a missing correct attribute
         * leaves the answer marked wrong.
         */
        @Attribute(name = "textId", required = false)
        private int textId;

        @Attribute(name = "image", required = false)
        private String imageFileName;

        @Attribute(name = "correct", required = false)
        private boolean correct;

        public int getTextId() {
            return textId;
        }

        public String getImageFileName() {
            return imageFileName;
        }

        public boolean isCorrect() {
            return correct;
        }

        @Override
        public boolean equals(Object o) {
            // Equal when textId matches and the image names match. String.valueOf turns null into
            // "null", so two answers without images compare equal.
            return o instanceof Answer && ((Answer) o).textId == textId
                    && String.valueOf(((Answer) o).imageFileName).equals(String.valueOf(imageFileName));
        }

        @Override
        public int hashCode() {
            // Uses textId only, which agrees with equals because equal answers share it.
            return textId;
        }
    }

    @Root(name = "Question")
    public static class Question implements Serializable {

        @Attribute(name = "id")
        private int id;

        @Attribute(name = "textId", required = false)
        private int textId;

        /**
         * Null when the attribute is missing; getTime then reports -1.
         */
        @Attribute(name = "timed", required = false)
        private Integer time;

        @ElementList(required = false, inline = true)
        private List<Media> media;

        @ElementList(inline = true)
        private List<Answer> answers;

        public int getId() {
            return id;
        }

        public int getTextId() {
            return textId;
        }

        public boolean isTimed() {
            return time != null;
        }

        public int getTime() {
            return time != null ? time : -1;
        }

        public List<Answer> getAnswers() {
            return answers;
        }

        /**
         * Reorders the parsed list in place, so later calls to getAnswers see the new order.
         */
        public void shuffleAnswers() {
            Collections.shuffle(answers);
        }

        /**
         * Returns the first answer flagged correct, or null when none is.
         */
        public Answer getCorrectAnswer() {
            for (Answer answer : answers) {
                if (answer.isCorrect()) {
                    return answer;
                }
            }
            return null;
        }

        public boolean hasMedia() {
            return media != null && !media.isEmpty();
        }

        public boolean hasMediaType(MediaType type) {
            return MediaList.byType(media, type) != null;
        }

        public Media getMediaByType(MediaType type) {
            return MediaList.byType(media, type);
        }

        public List<Media> getMediaByRole(String role) {
            return MediaList.byRole(media, role);
        }
    }

    @Attribute(name = "type")
    private ContentType type;

    @Attribute(name = "quizType", required = false)
    private String quizType;

    @Attribute(name = "pausable", required = false)
    private boolean pausable;

    @Attribute(name = "submittable", required = false)
    private boolean submittable;

    @Attribute(name = "timed", required = false)
    private Integer time;

    /**
     * Zero when the attribute is missing, which getNumberOfQuestions reads as no limit.
     */
    @Attribute(name = "questions", required = false)
    private int numberOfQuestions;

    @ElementList(inline = true)
    private List<Question> questions;

    /** By question id: the correct answer and the user's (null when the time ran out). */
    private transient Map<Integer, Answer[]> results;

    public ContentType getType() {
        return type;
    }

    public String getQuizType() {
        return quizType;
    }

    public boolean isPausable() {
        return pausable;
    }

    public boolean isSubmittable() {
        return submittable;
    }

    public boolean isTimed() {
        return time != null;
    }

    public int getTime() {
        return time != null ? time : -1;
    }

    /** The number of questions asked: all of them unless the quiz says fewer. */
    public int getNumberOfQuestions() {
        // With 8 parsed questions, questions="5" gives 5, questions="12" gives 8 and a missing
        // attribute gives 8.
        return numberOfQuestions > 0 ? Math.min(numberOfQuestions, questions.size()) : questions.size();
    }

    public List<Question> getQuizQuestions() {
        return questions;
    }

    /** Starts the quiz afresh: no answers recorded. */
    public void init() {
        // Replaces any earlier map, so every recorded result is dropped.
        results = new HashMap<>();
    }

    /** The first question for 0, otherwise the one after the question with that id, or null. */
    public Question getQuestion(int id) {
        // Id 0 is reserved for asking for the first question, so a real question with id 0 cannot
        // be found by its successor.
        if (id == 0) {
            return questions.isEmpty() ? null : questions.get(0);
        }
        // The loop stops before the last question, so passing the last id returns null and ends
        // the sequence, as does an unknown id. With ids 4, 7, 9, passing 0 gives 4, 4 gives 7 and
        // 9 gives null.
        for (int i = 0; i < questions.size() - 1; i++) {
            if (questions.get(i).getId() == id) {
                return questions.get(i + 1);
            }
        }
        return null;
    }

    public boolean hasReferenceMedia() {
        for (Question question : questions) {
            // Reads the nested class's private list directly, skipping questions with no media.
            if (question.media != null) {
                for (Media media : question.media) {
                    if (media.hasReferenceProperty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void addResult(int questionId, Answer correct, Answer user) {
        // Creates the map on first use when init was never called. A repeated question id
        // overwrites the earlier pair.
        if (results == null) {
            init();
        }
        results.put(questionId, new Answer[]{correct, user});
    }
}
