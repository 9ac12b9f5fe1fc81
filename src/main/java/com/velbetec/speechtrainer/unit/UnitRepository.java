package com.velbetec.speechtrainer.unit;

import java.util.List;

/**
 * Where the units metadata and the units' session figures are kept.
 */
public interface UnitRepository {

    void replaceUnitsMetadata(String metadataVersion, Unit[] units);

    String getMetadataVersion();

    Unit[] getAllUnits();

    void clearMetadata();

    List<Long> getCategoryInfoIds();

    int countListeningSessions(String inUnitIds);

    int countSpeakingSessions(String inUnitIds);

    Integer countCategoryUnits(String categoryIds);

    Integer sumSentencesForUnit(String inUnitIds);

    double averageScoreForCategory(long categoryId);

    /** The coverage of the category's units (ProgressTracker.getUnitCoverage), averaged: 0 to 100. */
    double getCategoryCoverage(Long categoryId);

    /** Forgets the units metadata (the name the reset of the app uses). */
    default void clear() {
        clearMetadata();
    }

    // The profile's figures, over the units of an SQL id list such as "(1001, 1002)".

    /** The ids of the categories the user has chosen (getCategoryInfoIds). */
    default List<Long> getSelectedCategoryIds() {
        return getCategoryInfoIds();
    }

    /** The stars earned: one a dialog spoken (countSpeakingSessions). */
    default int countStars(String inUnitIds) {
        return countSpeakingSessions(inUnitIds);
    }

    /** The units mastered: one a quiz done (countListeningSessions). */
    default int countMastered(String inUnitIds) {
        return countListeningSessions(inUnitIds);
    }

    /** The sentences spoken (sumSentencesForUnit). */
    default Integer countSentences(String inUnitIds) {
        return sumSentencesForUnit(inUnitIds);
    }
}
