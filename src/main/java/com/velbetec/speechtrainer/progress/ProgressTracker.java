package com.velbetec.speechtrainer.progress;

import com.velbetec.speechtrainer.data.QuizResult;
import com.velbetec.speechtrainer.database.model.Metrics;
import com.velbetec.speechtrainer.playback.PlaybackHolder;
import com.velbetec.speechtrainer.reports.pojos.SyncResult;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitManager;
import com.velbetec.speechtrainer.unit.builders.Category;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The user's progress kept on the device: scores of the units, the reports sent to the LMS and
 * the data a sync brings back from it.
 */
public interface ProgressTracker {

    /** The user's average score in the unit, 0 before any. */
    double averageScoreForUnit(long unitId);

    /** The report with the given id of what the user did since the given time; null for nothing. */
    String buildReport(String reportId, long sinceMillis);

    /** Stores the progress a sync brought; false when it could not. */
    boolean applySync(SyncResult result);

    /** Forgets the user's progress, as when the guest's data is reset. */
    void reset();

    // The catalogue, the unit menu and the unit preview. A dialog's grade is 0 to 3 (stars); the
    // dialogs of a unit are numbered from 1 (0 is the unit's preview).

    /** How many times the unit was opened (its STARTED states). */
    int getOpenCount(Unit unit);

    /** Records that the unit reached the state (a UnitState code) now. */
    void setUnitState(Unit unit, int stateCode);

    /** The speaking screens' name for setUnitState. */
    default void setState(Unit unit, int stateCode) {
        setUnitState(unit, stateCode);
    }

    /** The units the user finished (a FINISHED state). */
    List<Unit> getCompletedUnits();

    /** Whether the user finished the unit. */
    boolean isCompleted(Unit unit);

    /** The index of the category's last open level (unit); at first, as many as the metadata unlocks. */
    int getLevelIndex(Category category);

    /** Moves the category's level past the unit, so the unit after it is open too. */
    void setLevel(Category category, Unit unit);

    /** Starts the category's level record, at the units the metadata unlocks, if it has none. */
    void updateCategory(Category category);

    /** The share of the unit's sentences that the user has spoken, 0 to 100. */
    double getUnitCoverage(long unitId);

    /** The sentences the user spoke in the unit's dialogs, with their grades. */
    List<PhraseResult> getPhraseResults(Unit unit);

    /** The grade of the unit's last dialog, or null before any. */
    Double getLastResult(Unit unit);

    /** The best grade of the unit's dialog, 0 before any. */
    double getLevelProgress(Unit unit, int dialogNumber);

    /** The highest dialog of the unit that the user has spoken, 0 before any; the one after it is open too. */
    int getUnlockedLevel(Unit unit);

    /** How many of the unit's dialogs the user has spoken. */
    int getCompletedLevels(Unit unit);

    /** The unit's stars (0 to 3): the best grades of its dialogs 1 to maxLevel - 1, averaged. */
    double getStarRating(long unitId, int maxLevel);

    /** The last result of the unit's quiz, or null before any. */
    QuizResult getQuizResult(Unit unit);

    /** The ids of the units whose content is on the device. */
    Collection<Long> getDownloadedUnitIds();

    // The results screens and the profile: quizzes (ListeningSession) and dialogs (SpeakingSession).

    /** The user's speaking: the average grade (0 to 3) of the dialogs spoken, and how many there were. */
    Metrics getSpeakingMetrics();

    /** The share of right answers (0 to 1) of the quizzes done, averaged; 0 before any. */
    double getQuizAverage();

    /** Stores the result of a run of the unit's quiz. */
    void saveQuizResult(Unit unit, QuizResult result);

    /** The unit is passed: the category's level moves past it (setLevel), never back. */
    default void markUnitPassed(Category category, Unit unit) {
        if (getLevelIndex(category) <= category.indexOfUnit(unit.id)) {
            setLevel(category, unit);
        }
    }

    /** The unit's stars, as getStarRating counts them. */
    default double getRating(long unitId, int maxLevel) {
        return getStarRating(unitId, maxLevel);
    }

    /** The best grade of the unit's dialog, as getLevelProgress has it. */
    default double getHighScore(Unit unit, int dialogNumber) {
        return getLevelProgress(unit, dialogNumber);
    }

    // The K12 catalogue's and dashboard's names

    /** getLevelIndex: the index of the category's current level. */
    default int getLastUnlocked(Category category) {
        return getLevelIndex(category);
    }

    /** Makes the unit the category's current level: the level moves past the unit before it. */
    default void setLastUnlocked(Category category, Unit unit) {
        int index = category.indexOf(unit);
        if (index > 0) {
            setLevel(category, category.getUnits().get(index - 1));
        }
    }

    /** The ids of the categories whose units the user finished, each of them. */
    default Set<Long> getCompletedCategoryIds() {
        Set<Long> ids = new HashSet<Long>();
        for (Category category : UnitManager.getInstance().getCategories()) {
            if (!category.getUnits().isEmpty() && getCompletedUnits().containsAll(category.getUnits())) {
                ids.add(category.getId());
            }
        }
        return ids;
    }

    // The spoken dialogs.

    /** Keeps a dialog just spoken, its grade and its sentences' grades; saved again, it replaces itself. */
    void saveScores(PlaybackHolder dialog, int dialogNumber);

    /** The review screen's name for saveScores. */
    default void recordScore(PlaybackHolder dialog, int dialogNumber) {
        saveScores(dialog, dialogNumber);
    }
}
