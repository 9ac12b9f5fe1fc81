/*
 * Keeps unit and category metadata in SQLite tables and answers progress-related queries over
 * them, with the stored metadata version held in shared preferences. replaceUnitsMetadata runs in
 * one transaction: it upserts each unit into Units, its categories into Categories, its links into
 * UnitsCategories and a one-off starting row into CategoriesInfo, then deletes units not stamped
 * with the new version. getAllUnits reads Units and, for each row, loads that unit's categories
 * through the join table. The counting methods build SQL by string formatting and return 0 when a
 * query fails, while per-category averages combine unit ids from the join table with per-unit
 * figures from the application's progress tracker. Most public methods are synchronized on the
 * repository instance.
 */
package com.velbetec.speechtrainer.data.sqlite;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.velbetec.speechtrainer.StorageException;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.data.sqlite.base.BasePreferenceStore;
import com.velbetec.speechtrainer.database.helper.BaseUserDataHelper;
import com.velbetec.speechtrainer.unit.Unit;
import com.velbetec.speechtrainer.unit.UnitRepository;
import com.velbetec.speechtrainer.unit.builders.Category;

import sdk.common.util.FeatureLog;
import sdk.common.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Persists and retrieves units metadata from SQLite
 */
public class UnitsDataRepository extends BasePreferenceStore implements UnitRepository {


    /**
     * Log tag used for every Logger and FeatureLog call in this class.
     */
    private static final String TAG = "SP_UnitsDataRepository";

    /**
     * The base class supplies the inherited helpers used below: openReadableDatabase,
     * openWritableDatabase, getPreferences, countRows, clearTables and beginWrite/endWrite.
     */
    public UnitsDataRepository(BaseUserDataHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Reads a Category from the current row by position, not by name, so indices 0 to 12 must
     * follow the column order that "c.*" returns for Categories: id, tab name, display name,
     * description, three image URLs, start and end level, unlocked units, free units, colour and
     * order index. Reordering the table's columns would shift values into the wrong fields.
     */
    private Category parseCategory(final Cursor db_cursor) {
        final Long id = db_cursor.getLong(0);
        final String tabName = db_cursor.getString(1);
        final String displayName = db_cursor.getString(2);
        final String description = db_cursor.getString(3);
        final String imageUrl = db_cursor.getString(4);
        final String imageUrlV4 = db_cursor.getString(5);
        final String imageUrlV4Small = db_cursor.getString(6);
        final int levelStart = db_cursor.getInt(7);
        final int levelEnd = db_cursor.getInt(8);
        final int unlockedUnits = db_cursor.getInt(9);
        final int freeUnits = db_cursor.getInt(10);
        final String color = db_cursor.getString(11);
        final int orderIndex = db_cursor.getInt(12);
        final Category result = new Category(id);
        result.setTabName(tabName);
        result.setName(displayName);
        result.setDescription(description);
        result.setImageUrl(imageUrl);
        result.setImageUrlV4(imageUrlV4);
        result.setImageUrlV4Small(imageUrlV4Small);
        result.setMinLevel(levelStart);
        result.setMaxLevel(levelEnd);
        result.setUnlockedUnits(unlockedUnits);
        result.setFreeUnitCount(freeUnits);
        result.setColor(color);
        result.setOrderIndex(orderIndex);
        return result;
    }

    /**
     * Reads by position in the order of the columns array in getAllUnits. Free is stored as an
     * integer, and any value above 0 reads as true. Each call also runs a separate category query
     * through loadCategoriesForUnit, so reading N units issues N extra queries.
     */
    private Unit parseUnit(final Cursor db_cursor) {
        final long id = db_cursor.getLong(0);
        final String level = db_cursor.getString(1);
        final String name = db_cursor.getString(2);
        final String type = db_cursor.getString(3);
        final int unitSize = db_cursor.getInt(4);
        final boolean free = db_cursor.getInt(5) > 0;
        final int sortOrder = db_cursor.getInt(6);
        final String posterUrl = db_cursor.getString(7);
        final String stripImageUrl = db_cursor.getString(8);
        final List<Category> categories = loadCategoriesForUnit(id);
        return new Unit(id, name, posterUrl, type, level, unitSize, free, sortOrder, stripImageUrl, categories);
    }

    /**
     * Passing new Unit[0] lets toArray allocate an array of the right size, so an empty list gives
     * an empty array rather than null.
     */
    private Unit[] toUnitArray(final ArrayList<Unit> units) {
        return units.toArray(new Unit[0]);
    }

    /**
     * Builds a join that returns every Categories column for the categories linked to the unit
     * through UnitsCategories. The numeric id is appended directly, so unit 42 ends the query with
     * "where uc.UnitMetadataId = 42".
     */
    private String categoriesForUnitQuery(long unitId) {
        return "select c.* from " +
                "UnitsCategories uc " +
                "inner join Categories c on c.CategoryId = uc.CategoryId " +
                "where uc.UnitMetadataId = " + unitId;
    }

    /**
     * Returns the unit's categories in cursor order. A null cursor, an empty cursor or an
     * exception all yield whatever list was built so far, which may be empty or partial.
     */
    private List<Category> loadCategoriesForUnit(long unitId) {
        final SQLiteDatabase db = openReadableDatabase();
        Cursor db_cursor = null;
        final List<Category> result = new LinkedList<Category>();
        final String query = categoriesForUnitQuery(unitId);
        try {
            // execute query
            db_cursor = db.rawQuery(query, null);
            // When moveToFirst is false the unit has no linked categories, and it is still built
            // with the empty list.
            if (db_cursor == null || !db_cursor.moveToFirst()) {
                FeatureLog.warn(TAG, "Categories db_cursor is null or empty. Going to return empty list");
                return result;
            }
            while (!db_cursor.isAfterLast()) {
                final Category category = parseCategory(db_cursor);
                result.add(category);
                db_cursor.moveToNext();
            }
            return result;
        } catch (final Exception e) {
            // The exception is logged and swallowed, and the method falls through to return the
            // rows collected before the failure.
            Logger.logException(TAG, e, "While reading categories containing unit from DB");
        } finally {
            // close the DB db_cursor
            if (db_cursor != null)
                db_cursor.close();
        }
        return result;
    }

    /*
     * @see com.velbetec.speechtrainer.unit.UnitRepository#countListeningSessions(java.lang.String)
     */
    @Override
    public synchronized int countListeningSessions(final String inUnitIds) {
        // inUnitIds is inserted verbatim after IN, so it must already be a parenthesised list:
        // "(3,7)" gives "... WHERE UnitId IN (3,7);". The result is the cursor's row count of
        // matching ListeningSession rows, and it stays 0 if opening the database or running the
        // query throws.
        final String query = String.format("SELECT * FROM %s WHERE %s IN %s;",
                "ListeningSession", "UnitId", inUnitIds);
        Cursor db_cursor = null;
        SQLiteDatabase db = null;
        int result = 0;
        try {
            // execute query
            db = openReadableDatabase();
            db_cursor = db.rawQuery(query, null);
            if (db_cursor != null) {
                result = db_cursor.getCount();
            }
        } catch (final Exception e) {
            // The isOpen and isClosed checks let the finally block skip handles that this catch
            // has already closed.
            if ((db != null) && (db.isOpen())) {
                db.close();
            }
            if ((db_cursor != null) && (!db_cursor.isClosed())) {
                db_cursor.close();
            }
        } finally {
            if ((db != null) && (db.isOpen())) {
                db.close();
            }
            if ((db_cursor != null) && (!db_cursor.isClosed())) {
                db_cursor.close();
            }
        }
        return result;
    }

    /**
     * Does nothing when the version equals the stored one, so repeating a call with the same
     * version is a no-op. getMetadataVersion reports "0" when no version is stored.
     */
    @Override
    public synchronized void replaceUnitsMetadata(final String metadata_version, final Unit[] units) {
        if (metadata_version.equals(getMetadataVersion())) {
            return;
        }

        // The writable database and the beginWrite section are both released in the finally block,
        // after the transaction ends, whether the body succeeds or throws.
        final SQLiteDatabase db = openWritableDatabase();
        beginWrite();

        // Every upsert and delete below shares this transaction; unless setTransactionSuccessful
        // is reached, endTransaction rolls all of them back.
        db.beginTransaction();
        try {
            // A null array writes no rows and deletes nothing, but the new version is still stored
            // below.
            if (units != null) {
                for (final Unit unit : units) {
                    // Perform insert
                    final ContentValues metadata = new ContentValues();
                    metadata.put("Name", unit.name);
                    metadata.put("Type", unit.type);
                    metadata.put("PosterUrl", unit.imageUrl);
                    metadata.put("StripImageUrl", unit.stripImageUrl);
                    metadata.put("Level", unit.level);
                    metadata.put("Version", metadata_version);
                    metadata.put("Free", unit.free ? 1 : 0);
                    metadata.put("SortOrder", unit.sortOrder);
                    metadata.put("UnitSize", unit.unitSize);
                    //then categories
                    db.delete("UnitsCategories","UnitMetadataId=" + unit.id,null);
                    for (final Category category : unit.categories) {
                        final ContentValues cat_metadata = new ContentValues();
                        cat_metadata.put("TabName", category.getTabName());
                        cat_metadata.put("DisplayName", category.getName());
                        cat_metadata.put("Description", category.getDescription());
                        cat_metadata.put("ImageURL", category.getImageUrl());
                        cat_metadata.put("ImageURLV4", category.getImageUrlV4());
                        cat_metadata.put("ImageURLV4Small", category.getImageUrlV4Small());
                        cat_metadata.put("StartLevel", category.getMinLevel());
                        cat_metadata.put("EndLevel", category.getMaxLevel());
                        cat_metadata.put("UnlockedUnits", category.getUnlockedUnits());
                        cat_metadata.put("FreeUnits", category.getFreeUnitCount());
                        cat_metadata.put("Color", category.getColor());
                        cat_metadata.put("OrderIndex", category.getOrderIndex());
                        // Upserts by id: it updates first and inserts with the explicit CategoryId
                        // only when no row matched. Categories are shared, so a category listed
                        // under several units is rewritten once for each unit that lists it.
                        int rowcount = db.update("Categories", cat_metadata, "CategoryId=" + category.getId(), null);
                        final boolean updated_row = rowcount > 0;
                        if (!updated_row) {
                            cat_metadata.put("CategoryId",category.getId());
                            db.insert("Categories",null,cat_metadata);
                        }
                        ContentValues cat_unit_metadata = new ContentValues();
                        cat_unit_metadata.put("UnitMetadataId", unit.id);
                        cat_unit_metadata.put("CategoryId", category.getId());
                        db.insert("UnitsCategories", null, cat_unit_metadata);

                        //  Add cat cars info.
                        final int CatCarsInfoExist = countRows("CategoriesInfo", "CategoryId = " + category.getId());
                        if (CatCarsInfoExist == 0) {
                            final ContentValues catCarsInfo = new ContentValues();
                            catCarsInfo.put("CategoryId", category.getId());
                            catCarsInfo.put("LevelIndex", category.getUnlockedUnits() - 1);
                            catCarsInfo.put("LevelTimestamp", System.currentTimeMillis());
                            db.insert("CategoriesInfo", null, catCarsInfo);
                        }
                    }

                    // The unit itself uses the same update-then-insert pattern, keyed on Id.
                    int rowcount = db.update("Units", metadata, "Id=" + unit.id, null);
                    final boolean updated_row = rowcount > 0;
                    // If you need to insert new row
                    if (!updated_row) {
                        metadata.put("Id", unit.id);
                        // New rows start with AverageScore -1, and updates never write this
                        // column.
                        metadata.put("AverageScore", -1);

                        long id = db.insert("Units", null, metadata);
                        // insert returns -1 on failure instead of throwing, so the failure is only
                        // logged and the loop carries on with the next unit.
                        if (id < 0)
                            Logger.error(TAG, "Unable to insert new unit metadata into SQLite. Result:" + id);
                    }
                }
                // Every unit in this batch now carries metadata_version, so the rows that still
                // don't match it are units absent from this sync. The version is bound as a LIKE
                // pattern, so in SQLite '%' and '_' act as wildcards and ASCII letters match
                // regardless of case.
                final String allRowsNotMatchingLatestVersionClause = "Version NOT LIKE ?";
                final Cursor db_cursor = db.query("Units",
                        new String[]{"Id"},
                        allRowsNotMatchingLatestVersionClause,
                        new String[]{metadata_version},
                        null,
                        null,
                        null,
                        null);
                if (db_cursor != null) {
                    if (db_cursor.moveToFirst()) {
                        while (!db_cursor.isAfterLast()) {
                            final long unit_id = db_cursor.getLong(0);
                            if (verboseLogging) Logger.debug(TAG, "Will delete unit " + unit_id);
                            // Removes the stale unit and its links; its Categories and
                            // CategoriesInfo rows are kept.
                            db.delete("Units", "Id=" + unit_id, null);
                            db.delete("UnitsCategories", "UnitMetadataId=?", new String[]{String.valueOf(unit_id)});
                            db_cursor.moveToNext();
                        }
                    }
                    db_cursor.close();
                }
            }

            // The new version is committed to SharedPreferences once every row is written, so a
            // write that fails leaves the old version and a later sync writes the units again.
            final SharedPreferences.Editor settings_editor = getPreferences().edit();
            // METADATA_ID is always set to the constant 1 and METADATA_VERSION to the new version;
            // clearMetadata removes both keys.
            settings_editor.putInt("METADATA_ID", 1);
            settings_editor.putString("METADATA_VERSION", metadata_version);
            settings_editor.commit();

            db.setTransactionSuccessful();
        } catch (final SQLiteException e) {
            throw new StorageException("Consider re-installing the application.", e);
        } finally {
            // The transaction must end, committing or rolling back, before the database is closed,
            // and endWrite comes last.
            db.endTransaction();
            db.close();
            endWrite();
        }
    }

    /*
     * @see com.velbetec.speechtrainer.unit.UnitRepository#averageScoreForCategory(long)
     */
    @Override
    public double averageScoreForCategory(long categoryId) {
        // Takes a plain mean of each linked unit's average score from the progress tracker, not
        // weighted by unit size, so units scoring 80 and 60 give 70. The result is 0 when no units
        // are linked or when the id lookup fails and returns an empty list. getUnitIdsForCategory
        // is itself synchronized, and re-entering the same monitor is allowed in Java.
        synchronized (this) {
            final List<Long> unitIds = getUnitIdsForCategory(categoryId);
            double sum = 0;
            for (final long unitId : unitIds) {
                sum += TrainerApplication.getProgressTracker().averageScoreForUnit(unitId);
            }
            double average = 0;
            if (unitIds.size() > 0)
                average = sum / unitIds.size();
            return average;
        }
    }


    @Override
    public double getCategoryCoverage(Long categoryId) {
        synchronized (this) {
            // Uses the same unweighted mean as above, here over getUnitCoverage: coverages of 0.5
            // and 1.0 give 0.75, and an empty id list gives 0.
            final List<Long> unitIds = getUnitIdsForCategory(categoryId);
            double sum = 0;
            for (final long unitId : unitIds) {
                sum += TrainerApplication.getProgressTracker().getUnitCoverage(unitId);
            }
            return unitIds.isEmpty() ? 0 : sum / unitIds.size();
        }
    }

    /*
     * @see com.velbetec.speechtrainer.unit.UnitRepository#countSpeakingSessions(java.lang.String)
     */
    @Override
    public synchronized int countSpeakingSessions(final String inUnitIds) {
        // Follows the same contract as countListeningSessions but counts SpeakingSession rows;
        // inUnitIds must include its own parentheses.
        final String query = String.format("Select * From %s WHERE %s IN %s;",
                "SpeakingSession", "UnitId", inUnitIds);
        Cursor db_cursor = null;
        SQLiteDatabase db = null;
        int result = 0;
        try {
            // execute query
            db = openReadableDatabase();
            db_cursor = db.rawQuery(query, null);
            if (db_cursor != null) {
                result = db_cursor.getCount();
            }
        } catch (final Exception e) {
            if ((db != null) && (db.isOpen())) {
                db.close();
            }
            if ((db_cursor != null) && (!db_cursor.isClosed())) {
                db_cursor.close();
            }

        } finally {
            if ((db != null) && (db.isOpen())) {
                db.close();
            }

            if ((db_cursor != null) && (!db_cursor.isClosed())) {
                db_cursor.close();
            }
        }
        return result;
    }

    /*
     * @see com.velbetec.speechtrainer.unit.UnitRepository#countCategoryUnits(java.lang.String)
     */
    @Override
    public Integer countCategoryUnits(String categoryId) {
        // Unlike the session counters, this method adds the parentheses itself, so callers pass a
        // bare id or comma list: "5,7" becomes "IN (5,7)". It counts link rows, so a unit linked
        // to both 5 and 7 counts twice. The result is never null, and any failure leaves 0.
        Integer result = 0;
        String category = String.format("(%s)", categoryId);
        final String query = String.format("SELECT * FROM %s WHERE %s IN %s;",
                "UnitsCategories", "CategoryId", category);
        Cursor db_cursor = null;
        SQLiteDatabase db = null;
        try {
            // execute query
            db = openReadableDatabase();
            db_cursor = db.rawQuery(query, null);
            // When moveToFirst is false there are no rows, and the result stays 0.
            if ((db_cursor != null) && (db_cursor.moveToFirst())) {
                result = db_cursor.getCount();
            }
        } catch (final Exception e) {
        } finally {
            if ((db != null) && (db.isOpen())) {
                db.close();
            }

            if ((db_cursor != null) && (!db_cursor.isClosed())) {
                db_cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the id of each unit linked to the category, one per link row, in cursor order. The
     * list is empty when there are no links, when the column isn't found, or when the query
     * throws, because the exception is swallowed.
     */
    public synchronized List<Long> getUnitIdsForCategory(long category) {
        final String query = String.format("SELECT %s FROM %s WHERE %s = %s;",
                "UnitMetadataId", "UnitsCategories", "CategoryId", String.valueOf(category));
        Cursor db_cursor = null;
        SQLiteDatabase db = null;
        List<Long> result = new LinkedList<Long>();
        try {
            // execute query
            db = openReadableDatabase();
            db_cursor = db.rawQuery(query, null);
            if ((db_cursor != null) && (db_cursor.moveToFirst())) {
                // getColumnIndex returns -1 when the name is absent. The do-while runs only after
                // moveToFirst has placed the cursor on a row, so its first read is valid.
                final int idIndex = db_cursor.getColumnIndex("UnitMetadataId");
                if (idIndex > -1) {
                    do {
                        result.add(db_cursor.getLong(idIndex));
                    } while (db_cursor.moveToNext());
                }
            }
        } catch (final Exception e) {
        } finally {
            if ((db != null) && (db.isOpen())) {
                db.close();
            }

            if ((db_cursor != null) && (!db_cursor.isClosed())) {
                db_cursor.close();
            }
        }
        return result;
    }

    /*
     * @see com.velbetec.speechtrainer.unit.UnitRepository#sumSentencesForUnit(java.lang.String)
     */
    @Override
    public synchronized Integer sumSentencesForUnit(final String inUnitIds) {
        // Sums NumOfSentences over the given units' SpeakingSession rows, and inUnitIds needs its
        // own parentheses, e.g. "(3,7)". The aggregate yields a single row aliased total so the
        // column can be found by name; the result stays 0 if the query fails.
        final String query = String.format("SELECT SUM(%s) AS %s FROM %s WHERE %s IN %s;",
                "NumOfSentences", "total", "SpeakingSession", "UnitId", inUnitIds);
        Cursor db_cursor = null;
        SQLiteDatabase db = null;
        int result = 0;
        try {
            // execute query
            db = openReadableDatabase();
            db_cursor = db.rawQuery(query, null);
            if ((db_cursor != null) && (db_cursor.moveToFirst())) {
                final int sumIndex = db_cursor.getColumnIndex("total");
                if (sumIndex > -1) {
                    result = db_cursor.getInt(sumIndex);
                }
            }
        } catch (final Exception e) {
        } finally {
            if ((db != null) && (db.isOpen())) {
                db.close();
            }
            if ((db_cursor != null) && (!db_cursor.isClosed())) {
                db_cursor.close();
            }
        }
        return result;
    }

    /*
     * @see com.velbetec.speechtrainer.unit.UnitRepository#clearMetadata()
     */
    @Override
    public synchronized void clearMetadata() {
        // Empties the unit and link tables and removes both preference keys, so getMetadataVersion
        // returns "0" again and the next replaceUnitsMetadata with any other version rewrites
        // everything. Categories and CategoriesInfo are not cleared.
        clearTables(new String[]{"Units", "UnitsCategories"});
        final SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove("METADATA_ID").remove("METADATA_VERSION").commit();
    }

    /*
     * @see com.velbetec.speechtrainer.unit.UnitRepository#getMetadataVersion()
     */
    @Override
    public synchronized String getMetadataVersion() {
        // Returns "0" when no version has been stored, which also happens after clearMetadata.
        return getPreferences().getString("METADATA_VERSION", "0");
    }

    /*
     * @see com.velbetec.speechtrainer.unit.UnitRepository#getAllUnits()
     */
    @Override
    public synchronized Unit[] getAllUnits() {
        // Never returns null: the array is empty when the table is empty or unreadable, and
        // partial when parsing fails part-way, because the exception is logged and the rows
        // already read are returned.
        final SQLiteDatabase db = openReadableDatabase();
        Cursor db_cursor = null;
        final ArrayList<Unit> result = new ArrayList<Unit>();
        // These columns are listed in the exact order parseUnit reads them by index, so changing
        // one list requires changing the other.
        final String[] columns = new String[]{"Id", "Level", "Name", "Type", "UnitSize", "Free", "SortOrder", "PosterUrl", "StripImageUrl"};
        try {
            // execute query
            db_cursor = db.query("Units", columns, null, null, null, null, null);
            if (db_cursor == null || !db_cursor.moveToFirst()) {
                FeatureLog.warn(TAG, "Units_metadata db_cursor is null or empty. Going to return empty list.");
                return toUnitArray(result);
            }
            while (!db_cursor.isAfterLast()) {
                final Unit unit = parseUnit(db_cursor);
                result.add(unit);
                db_cursor.moveToNext();
            }

        } catch (final Exception e) {
            Logger.logException(TAG, e, "While reading all units metadata from DB");
        } finally {
            if (db_cursor != null) {
                db_cursor.close();
            }
        }
        return toUnitArray(result);
    }

    //  Returns a list of category id's that exists in category cars info table.
    @Override
    public synchronized List<Long> getCategoryInfoIds() {
        // Takes column 0 of each CategoriesInfo row as the id, so it relies on the table's first
        // column holding the category id. The list is empty when there are no rows or the query
        // fails.
        final String query = String.format("Select * From %s;",
                "CategoriesInfo");
        Cursor db_cursor = null;
        SQLiteDatabase db = null;
        List<Long> result = new LinkedList<>();
        try {
            // execute query
            db = openReadableDatabase();
            db_cursor = db.rawQuery(query, null);
            if ((db_cursor != null) && (db_cursor.moveToFirst())) {
                do {
                    result.add(db_cursor.getLong(0));
                } while (db_cursor.moveToNext());
            }
        } catch (final Exception e) {
            if ((db != null) && (db.isOpen())) {
                db.close();
            }
            if ((db_cursor != null) && (!db_cursor.isClosed())) {
                db_cursor.close();
            }
        } finally {
            if ((db != null) && (db.isOpen())) {
                db.close();
            }

            if ((db_cursor != null) && (!db_cursor.isClosed())) {
                db_cursor.close();
            }
        }
        return result;
    }

}
