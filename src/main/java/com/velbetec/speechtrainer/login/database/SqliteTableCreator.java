/*
 * Builds and migrates the app's SQLite schema for the shared database helper. create issues a
 * CREATE TABLE IF NOT EXISTS for each of ten tables, so running it on an existing database leaves
 * present tables and their rows alone. upgrade adds category tables and missing columns for old
 * schemas, wipes unit metadata and its stored preferences for versions up to 10, and then makes
 * sure the reporting tables exist. clearTables deletes rows but never drops tables.
 */
package com.velbetec.speechtrainer.login.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.velbetec.speechtrainer.database.TableColumns;
import com.velbetec.speechtrainer.database.helper.SchemaMigrator;

import sdk.common.util.Logger;

import java.util.List;

public class SqliteTableCreator implements SchemaMigrator {

    private static final String SQLITE_DATABASE_HELPER_TAG = "SQLITE_TABLE_HELPER";

    /**
     * Used only by upgrade, to reach the default SharedPreferences.
     */
    private Context context;

    public SqliteTableCreator(Context context) {
	this.context = context;
    }

    private void createAppStartEndTable(SQLiteDatabase db) {
	db.execSQL("CREATE TABLE IF NOT EXISTS AppStartEnd (" + "SessionId INTEGER PRIMARY KEY, "
		+ "Type INTEGER, " + "SessionTime INTEGER" + ");");
	Logger.info(SQLITE_DATABASE_HELPER_TAG, String.format("createAppStartEndTable: table created"));
    }

    private void createCategoriesInfoTable(SQLiteDatabase db) {
	db.execSQL("CREATE TABLE IF NOT EXISTS CategoriesInfo ("
		+ "CategoryId INTEGER PRIMARY KEY, "
		+ "LevelIndex INTEGER, "
		+ "LevelTimestamp BIGINT"
		+ ");");
    }

    private void createCategoriesTable(SQLiteDatabase db) {
	db.execSQL("CREATE TABLE IF NOT EXISTS Categories (" + "CategoryId INTEGER PRIMARY KEY, "
		+ "TabName TEXT, " + "DisplayName TEXT, " + "Description TEXT, " + "ImageURL TEXT, "
		+ "ImageURLV4 TEXT, " + "ImageURLV4Small TEXT, " + "StartLevel INTEGER, "
		+ "EndLevel INTEGER, " + "UnlockedUnits INTEGER, " + "FreeUnits INTEGER, "
		+ "Color TEXT, " + "OrderIndex INTEGER" + ");");
    }

    private void createListeningSessionTable(SQLiteDatabase db) {
	db.execSQL("CREATE TABLE IF NOT EXISTS ListeningSession ("
		+ "SessionId INTEGER PRIMARY KEY, "
		+ "UnitId INTEGER, "
		+ "UnitLevel INTEGER, "
		+ "Questions INTEGER, "
		+ "Answers INTEGER, "
		+ "SessionTime INTEGER"
		+ ");");
    }

    private void createServerMessagesTable(SQLiteDatabase db) {
	db.execSQL("CREATE TABLE IF NOT EXISTS ServerMessages ("
		+ "MessageId INTEGER PRIMARY KEY" + ");");
    }

    private void createSessionSentenceTable(SQLiteDatabase db) {
	db.execSQL("CREATE TABLE IF NOT EXISTS SessionSentence ("
		+ "SentenceId INTEGER PRIMARY KEY, " + "SessionId INTEGER, " + "NodeId INTEGER, "
		+ "Grade INTEGER, " + "RankLevel INTEGER" + ");");
    }

    private void createSpeakingSessionTable(SQLiteDatabase db) {
	db.execSQL("CREATE TABLE IF NOT EXISTS SpeakingSession ("
		+ "SessionId INTEGER PRIMARY KEY, " + "UnitId INTEGER, " + "UnitLevel INTEGER, "
		+ "SessionTime INTEGER, " + "DialogNumber INTEGER, " + "DialogGrade DOUBLE, "
		+ "NumOfSentences INTEGER" + ");");
    }

    private void createUnitStartEndTable(SQLiteDatabase db) {
	db.execSQL("CREATE TABLE IF NOT EXISTS UnitStartEnd (" + "SessionId INTEGER PRIMARY KEY, "
		+ "UnitId INTEGER, " + "Type INTEGER, " + "SessionTime INTEGER" + ");");
	Logger.info(SQLITE_DATABASE_HELPER_TAG, String.format("createUnitStartEndTable: table created"));
    }

    private void createUnitsCategoriesTable(SQLiteDatabase db) {
	// The composite key allows one row per category and unit metadata pair, so a duplicate pair is
	// rejected.
	db.execSQL("CREATE TABLE IF NOT EXISTS UnitsCategories ("
		+ "CategoryId INTEGER NOT NULL, "
		+ "UnitMetadataId INTEGER NOT NULL, " + "PRIMARY KEY (CategoryId, UnitMetadataId) "
		+ ");");
    }

    private void createUnitsTable(SQLiteDatabase db) {
	db.execSQL("CREATE TABLE IF NOT EXISTS Units (" + "Id INTEGER PRIMARY KEY, " + "Name TEXT, "
		+ "Type TEXT, " + "Level TEXT, " + "Version TEXT, " + "Free INTEGER, "
		+ "SortOrder INTEGER, " + "UnitSize INTEGER, " + "PosterUrl TEXT, "
		+ "StripImageUrl TEXT, " + "AverageScore REAL, " + "Coverage REAL" + ");");
    }

    /**
     * Order matters only for readability: no table declares a foreign key, so any order yields the
     * same schema.
     */
    @Override
    public void create(SQLiteDatabase db) {
	Logger.info(SQLITE_DATABASE_HELPER_TAG, String.format("create all non existing tables"));
	createUnitsTable(db);
	createCategoriesTable(db);
	createUnitsCategoriesTable(db);
	createCategoriesInfoTable(db);
	createSpeakingSessionTable(db);
	createSessionSentenceTable(db);
	createListeningSessionTable(db);
	createUnitStartEndTable(db);
	createAppStartEndTable(db);
	createServerMessagesTable(db);
    }

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	Logger.info(SQLITE_DATABASE_HELPER_TAG, String.format("upgrading db. old version %d, new version %d",
		oldVersion, newVersion));
	// CREATE IF NOT EXISTS cannot add columns to a table that already exists, so each missing
	// column is added below by ALTER TABLE.
	if (oldVersion < 9) {
	    Logger.info(SQLITE_DATABASE_HELPER_TAG, "Upgrading to schema 13...");

	    createCategoriesTable(db);
	    createUnitsCategoriesTable(db);
	    createCategoriesInfoTable(db);

	    // A null column list skips every ALTER for that table.
	    List<String> categoriesColumns = TableColumns.getColumnNames(db, "Categories");
	    List<String> speakingSessionColumns = TableColumns.getColumnNames(db, "SpeakingSession");

	    // Each column is checked first because SQLite rejects adding a column that already exists.
	    if (categoriesColumns != null && !categoriesColumns.contains("OrderIndex")) {
		db.execSQL("ALTER TABLE Categories ADD COLUMN OrderIndex INTEGER;");
	    }
	    if (speakingSessionColumns != null && !speakingSessionColumns.contains("DialogNumber")) {
		db.execSQL("ALTER TABLE SpeakingSession ADD COLUMN DialogNumber INTEGER;");
	    }
	    if (speakingSessionColumns != null && !speakingSessionColumns.contains("DialogGrade")) {
		db.execSQL("ALTER TABLE SpeakingSession ADD COLUMN DialogGrade DOUBLE;");
	    }
	    if (speakingSessionColumns != null
		    && !speakingSessionColumns.contains("NumOfSentences")) {
		db.execSQL("ALTER TABLE SpeakingSession ADD COLUMN NumOfSentences INTEGER;");
	    }
	    // Any old version below 9 ends at 9 or less here, so the next block runs for it as well;
	    // for example 8 becomes 9 and then passes the version-10 check.
	    oldVersion++;
	}
	
	// Empties the unit tables and removes the two metadata keys together, so the stored metadata
	// state cannot point at deleted rows.
	if(oldVersion <= 10){
		db.delete("Units", null, null);
		db.delete("UnitsCategories", null, null);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the keys are gone before upgrade returns.
		preferences.edit().remove("METADATA_ID").remove("METADATA_VERSION").commit();
	}
	
        // A failure while dropping or creating here is logged and swallowed, so the upgrade goes
        // on.
        try {
            db.execSQL("DROP TABLE IF EXISTS CommonData;");
            Logger.debug(SQLITE_DATABASE_HELPER_TAG, "Create new tables for Northbridge reporting");
            createUnitStartEndTable(db);
            createAppStartEndTable(db);
        } catch (Exception e) {
            Logger.debug(SQLITE_DATABASE_HELPER_TAG, "Got an exception while trying to delete the common data DB");
        }
        
        // Runs on every upgrade; IF NOT EXISTS leaves tables already made above unchanged.
        createUnitStartEndTable(db);
        createAppStartEndTable(db);
        createServerMessagesTable(db);
        
    }

    @Override
    public void clearTables(SQLiteDatabase db, String... tables) {
	// Deletes all rows of each named table in order; with no names nothing happens.
	for (String str : tables) {
	    db.delete(str, null, null);
	}
    }
}
