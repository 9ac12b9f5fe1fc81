package com.velbetec.speechtrainer.data.sqlite.base;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.velbetec.speechtrainer.database.helper.BaseUserDataHelper;

/**
 * Base of the stores kept in the user's database and its SharedPreferences (BaseUserDataHelper).
 * A write is held between beginWrite and endWrite by a keep-alive token of the helper.
 */
public abstract class BasePreferenceStore {

    protected final BaseUserDataHelper dbHelper;
    protected boolean debug = false;
    protected boolean verboseLogging = false;

    public BasePreferenceStore(BaseUserDataHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    protected SharedPreferences getPreferences() {
        return dbHelper.getPreferences();
    }

    protected SQLiteDatabase openReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }

    protected SQLiteDatabase openWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    protected void beginWrite() {
        dbHelper.acquireKeepAlive();
    }

    protected void endWrite() {
        dbHelper.releaseKeepAlive();
    }

    /** Deletes every row of the named tables; the tables stay. */
    protected void clearTables(String[] tables) {
        dbHelper.clearTables(openWritableDatabase(), tables);
    }

    /** The number of rows of the table that match the where clause (all rows for null). */
    protected int countRows(String table, String where) {
        return (int) DatabaseUtils.queryNumEntries(openReadableDatabase(), table, where);
    }
}
