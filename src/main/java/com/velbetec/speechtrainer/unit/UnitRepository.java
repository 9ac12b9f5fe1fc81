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
}
