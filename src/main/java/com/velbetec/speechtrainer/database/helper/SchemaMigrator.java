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
     * This method to Run Api SQL Statements on Database
     * It is expected to Run the Api statements on Database
     * @param db an <code>SQLiteDatabase</code> instance
     * @param apiStatements an Api sql statements
     */
    public void runStatements(SQLiteDatabase db, String... apiStatements);
}
