package com.velbetec.speechtrainer.lessons.units;

import com.velbetec.speechtrainer.unit.DialogMediaParser;
import com.velbetec.speechtrainer.unit.DialogTree;
import com.velbetec.speechtrainer.unit.MediaStep;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.Vocabulary;

/**
 * A dialog unit: the dialog tree, the unit's media with its subtitles, and for a vocabulary unit
 * its words.
 */
public class LessonUnit extends MediaStep {

    public final Vocabulary vocabulary;

    public LessonUnit(Unit unit, DialogMediaParser media, DialogTree tree, Vocabulary vocabulary) {
        super(unit, true, false, media, tree);
        this.vocabulary = vocabulary;
    }

    /** A dialog with one root is played whole; one with several is played a branch at a time. */
    public boolean isFullDialog() {
        return !hasMultipleRoots();
    }
}
