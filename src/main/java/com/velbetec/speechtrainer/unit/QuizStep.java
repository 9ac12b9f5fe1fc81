/*
 * A unit step that carries a quiz together with its dialog media.
 */
package com.velbetec.speechtrainer.unit;

public class QuizStep extends UnitProgress implements UnitProgress.AudioLessonItem,
        UnitProgress.HasQuiz {


    public final Quiz quiz;
    public final DialogMediaParser media;

    /**
     * Passes false for both UnitProgress flags.
     */
    public QuizStep(final Unit u, final Quiz quiz,final DialogMediaParser media){
        this(u, false, false, quiz, media);
    }

    protected QuizStep(final Unit u, final boolean progressViewable, final boolean theTime,
                       final Quiz quiz,final DialogMediaParser media){
        super(u, progressViewable, theTime);
        this.quiz = quiz;
        this.media = media;

    }


    @Override
    public DialogMediaParser getMedia() {
        return media;
    }

    @Override
    public Quiz getQuiz() {
        return quiz;
    }
}
