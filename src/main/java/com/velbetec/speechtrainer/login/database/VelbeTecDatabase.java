/*
 * Plugs this app's schema into the shared user data helper: createMigrator supplies a
 * SqliteTableCreator, onCreate seeds the metadata preferences, and clearAllTables empties all ten
 * tables through the migrator.
 */
package com.velbetec.speechtrainer.login.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.velbetec.speechtrainer.database.helper.BaseUserDataHelper;
import com.velbetec.speechtrainer.database.helper.SchemaMigrator;

public class VelbeTecDatabase extends BaseUserDataHelper {


	public VelbeTecDatabase(Context context) {
		super(context);
	}
	
	@Override
    protected String getLogTag() {
        return "SP_ST_VelbeTecSqlite_V3";
    }

	@Override
	protected SchemaMigrator createMigrator() {
		// context, migrator and preferences come from BaseUserDataHelper.
		return new SqliteTableCreator(context);
	}

    /**
     * Synchronized so that two calls on this helper do not clear tables at the same time.
     */
    @Override
    public synchronized void clearAllTables() {
        // Through SqliteTableCreator.clearTables this deletes every row of the ten tables. The
        // tables themselves stay.
        migrator.clearTables(getWritableDatabase(),
                "Units",
                "Categories",
                "UnitsCategories",
                "CategoriesInfo",
                "SpeakingSession",
                "SessionSentence",
                "ListeningSession",
                "ServerMessages",
                "UnitStartEnd",
                "AppStartEnd");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Seeds METADATA_ID with 1 and METADATA_VERSION with "0", the same keys that upgrade
        // removes for versions up to 10; commit writes them before the base onCreate runs.
        SharedPreferences.Editor prefs = preferences.edit();
        prefs.putInt("METADATA_ID", 1);
        prefs.putString("METADATA_VERSION", "0");
        prefs.commit();
        super.onCreate(db);
    }
}
