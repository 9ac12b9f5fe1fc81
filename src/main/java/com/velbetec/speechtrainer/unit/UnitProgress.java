package com.velbetec.speechtrainer.unit;

/**
 * A unit built from its folder, ready for the screens that show it.
 */
public class UnitProgress {

    public final Unit unit;
    public final boolean progressViewable;
    public final boolean theTime;

    public UnitProgress(Unit unit, boolean progressViewable, boolean theTime) {
        this.unit = unit;
        this.progressViewable = progressViewable;
        this.theTime = theTime;
    }

    /** A unit that plays media with subtitles. */
    public interface AudioLessonItem {
        DialogMediaParser getMedia();
    }

    /** A unit that holds a quiz. */
    public interface HasQuiz {
        Quiz getQuiz();
    }
}
