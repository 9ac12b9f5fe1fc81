/*
 * Reads a table's column names by running a one-row select and taking the names from the cursor's
 * metadata. On any exception it logs and returns null, and the cursor is closed in every case.
 */
package com.velbetec.speechtrainer.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableColumns {

	public static List<String> getColumnNames(SQLiteDatabase db, String tableName) {
		List<String> ar = null;
		Cursor c = null;
		try {
			// limit 1 keeps the cursor small, since only its column names are read and no row
			// data.
			c = db.rawQuery("select * from " + tableName + " limit 1", null);
			if (c != null) {
				ar = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
			}
		}
		catch (Exception e) { 
			Log.v(tableName, e.getMessage(), e);
			e.printStackTrace();
		}
		finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		return ar;
	}
}
