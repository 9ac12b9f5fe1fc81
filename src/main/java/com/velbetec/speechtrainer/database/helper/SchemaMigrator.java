package com.velbetec.speechtrainer.database.helper;

import android.database.sqlite.SQLiteDatabase;

/**
 * This interface is implemented by objects that perform migration tasks on a database
 *
 */
public interface SchemaMigrator {

	/**
	 * This method is called by <code>SQLiteOpenHelper#onCreate(SQLiteDatabase)</code> when a database file is created from scratch.
	 * It is expected to create the content in the database according to the schema specified in the helper's implementation
	 * @param db an <code>SQLiteDatabase</code> instance
	 */
	public void create(SQLiteDatabase db);

	/**
	 * This method is called by <code>SQLiteOpenHelper#onUpgrade(SQLiteDatabase, int, int)</code> when a database file already exists
	 * and a database version mismatch has been uncovered.
	 * It is expected to perform the needed upgrade based on the version mismatch according to the schema specified in the helper's implementation
	 * @param db an <code>SQLiteDatabase</code> instance
	 */
	public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Deletes every row of the named tables; the tables stay.
     * @param db an <code>SQLiteDatabase</code> instance
     * @param tables the tables' names
     */
    public void clearTables(SQLiteDatabase db, String... tables);
}
