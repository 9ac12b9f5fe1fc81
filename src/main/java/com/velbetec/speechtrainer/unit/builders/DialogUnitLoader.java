/*
 * Builds a dialog unit. The inherited build walks the queue from createMenuQueue, sets each
 * source's path inside the unit folder and hands the source to applyConfig, which stores the path
 * in one of three fields by file name. buildUnit then reads those paths and wraps the parsed tree,
 * media and optional vocabulary in a LessonUnit. The constructor requests the unit's translation
 * in the current language, passing null as the last argument.
 */
package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lessons.units.LessonUnit;
import com.velbetec.speechtrainer.unit.DialogMediaParser;
import com.velbetec.speechtrainer.unit.DialogTree;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.Vocabulary;

import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Builds a dialog unit from its folder: Dialog.xml (the dialog tree), Listen.xml (the unit's media
 * and subtitles) and, for a vocabulary unit, Vocabulary.xml. The unit's strings are fetched in the
 * current language.
 */
public class DialogUnitLoader extends UnitLoader {

    private String dialogPath;
    private String listenPath;
    private String vocabularyPath;

    public DialogUnitLoader(Unit unit) {
        super(unit);
        // Runs at construction, before build reads any file.
        UnitManager.getInstance().loadTranslation(unit.id,
                TrainerApplication.getLmsConnection().getCurrentLanguage(), null);
    }

    @Override
    public Object buildUnit() throws Exception {
        // Dialog.xml and Listen.xml must exist. For a file URI, ResourceLoader reads straight from
        // disk, so a missing file raises an IOException out of buildUnit.
        DialogTree tree = new DialogTree(ResourceLoader.load(new File(dialogPath).toURI()), unit.getBasePath());
        DialogMediaParser media = new DialogMediaParser(unit.getBasePath(),
                ResourceLoader.load(new File(listenPath).toURI()));
        File vocabularyFile = new File(vocabularyPath);
        // Vocabulary.xml is optional. When it is absent, the unit gets a null vocabulary instead
        // of an error.
        Vocabulary vocabulary = vocabularyFile.exists() ? new Persister().read(Vocabulary.class, vocabularyFile) : null;
        return new LessonUnit(unit, media, tree, vocabulary);
    }

    @Override
    protected void applyConfig(UnitSource unitSource) {
        if (unitSource.getName().equals("Dialog.xml")) {
            dialogPath = unitSource.getData();
        } else if (unitSource.getName().equals("Listen.xml")) {
            listenPath = unitSource.getData();
        } else {
            vocabularyPath = unitSource.getData();
        }
    }

    @Override
    protected Queue<UnitSource> createMenuQueue() {
        Queue<UnitSource> queue = new LinkedList<>();
        // Each entry is an empty anonymous subclass because UnitSource is abstract.
        queue.add(new UnitSource("Dialog.xml") {});
        queue.add(new UnitSource("Listen.xml") {});
        queue.add(new UnitSource("Vocabulary.xml") {});
        return queue;
    }
}
