/*
 * Builds a quiz unit. The inherited build gives each queued source its path inside the unit folder
 * and passes it to applyConfig, which keeps the Quiz.xml and Listen.xml paths. buildUnit then
 * parses both and returns them with the unit as a QuizStep. The constructor requests the unit's
 * translation in the current language, passing null as the last argument.
 */
package com.velbetec.speechtrainer.unit.builders;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.unit.DialogMediaParser;
import com.velbetec.speechtrainer.unit.Quiz;
import com.velbetec.speechtrainer.unit.QuizStep;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;

import org.simpleframework.xml.core.Persister;

import java.io.File;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Builds a quiz unit from its folder: Quiz.xml (the questions) and Listen.xml (the media played
 * with it). The unit's strings are fetched in the current language.
 */
public class QuizUnitLoader extends UnitLoader {

    private String quizPath;
    private String listenPath;

    public QuizUnitLoader(Unit unit) {
        super(unit);
        UnitManager.getInstance().loadTranslation(unit.id,
                TrainerApplication.getLmsConnection().getCurrentLanguage(), null);
    }

    @Override
    public Object buildUnit() throws Exception {
        // Quiz.xml is mapped to objects by the Simple XML persister directly from disk, while
        // Listen.xml is read as text through ResourceLoader. A missing file in either case throws
        // out of buildUnit.
        Quiz quiz = new Persister().read(Quiz.class, new File(quizPath));
        DialogMediaParser media = new DialogMediaParser(unit.getBasePath(),
                ResourceLoader.load(new File(listenPath).toURI()));
        return new QuizStep(unit, quiz, media);
    }

    @Override
    protected void applyConfig(UnitSource unitSource) {
        if (unitSource.getName().equals("Quiz.xml")) {
            // Any name other than Quiz.xml is taken as the listen file.
            quizPath = unitSource.getData();
        } else {
            listenPath = unitSource.getData();
        }
    }

    @Override
    protected Queue<UnitSource> createMenuQueue() {
        Queue<UnitSource> queue = new LinkedList<>();
        // Both files are required; neither has an existence check in buildUnit.
        queue.add(new UnitSource("Quiz.xml") {});
        queue.add(new UnitSource("Listen.xml") {});
        return queue;
    }
}
