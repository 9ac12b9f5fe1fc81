/*
 * Exposes the shared SQLite-backed preference store through the settings-store interface; it adds
 * no members of its own and hands the database helper straight to the base constructor.
 */
package com.velbetec.speechtrainer.data.sqlite;

import com.velbetec.speechtrainer.data.sqlite.base.BasePreferenceStore;
import com.velbetec.speechtrainer.database.helper.BaseUserDataHelper;
import com.velbetec.speechtrainer.settings.storage.SettingsStore;

public class SqliteDataStore extends BasePreferenceStore implements SettingsStore {

    public SqliteDataStore(BaseUserDataHelper dbHelper) {
        super(dbHelper);
    }
}
