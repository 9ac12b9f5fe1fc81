/*
 * Holds per-language tables of unit strings, keyed by unit ID and string ID, plus unit names. A
 * static map from language code to instance is filled by loadLanguages with one empty instance for
 * each language the LMS connection reports. forLanguage runs that load on first use if the map is
 * empty, while getCurrent only looks up the connection's current language and returns null if that
 * language was not loaded. Strings are added through putString and read back through getString,
 * both synchronized on the instance.
 */
package com.velbetec.speechtrainer.localization;

import com.velbetec.speechtrainer.TrainerApplication;

import sdk.common.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnitStrings 
{
    /**
     * StringKey equality uses both IDs, so the same string ID in two units gives two separate
     * entries.
     */
    private final HashMap <StringKey, String> stringsByKey;
    private final HashMap<Long, String> unitNames;
    /**
     * Shared by all threads and callers; loadLanguages only adds entries and never replaces an
     * existing one.
     */
    private static final Map<String, UnitStrings> LANGUAGE_STRINGS = new HashMap<>();
    private static class StringKey {
        private final long unitId;
        private final int stringId;

        public StringKey(long unitId, int stringId) {
            this.unitId = unitId;
            this.stringId = stringId;
        }

        @Override
        public boolean equals(final Object o) {
            return (o instanceof StringKey)
                && ((StringKey)o).stringId == stringId && ((StringKey) o).unitId == unitId;
        }

        @Override
        public int hashCode() {
            // Shifts the unit ID right by 8 bits and adds the string ID; for example, unit 512 and
            // string 3 give 2 + 3 = 5. Equal keys always hash alike, and keys that collide are
            // told apart by equals.
            return (int)((unitId >>8) + stringId);
        }

    }

    private UnitStrings() {
        stringsByKey = new HashMap<StringKey, String>();
        unitNames = new HashMap<Long, String>();
    }

    public static UnitStrings getCurrent() {
        return LANGUAGE_STRINGS.get(TrainerApplication.getLmsConnection().getCurrentLanguage());
    }

    public static UnitStrings forLanguage(final String language) {
        if(LANGUAGE_STRINGS.isEmpty()) {
            UnitStrings.loadLanguages();
        }

        return LANGUAGE_STRINGS.get(language);
    }

    public static void loadLanguages() {
        final List<String> supportedLangauges = TrainerApplication.getLmsConnection().getSupportedLanguages();
        if(null != supportedLangauges) {
            for (final String ln : supportedLangauges) {
                // A language that is already present keeps its existing instance and strings, so
                // calling this again only adds new languages.
                if (!LANGUAGE_STRINGS.containsKey(ln)) {
                    LANGUAGE_STRINGS.put(ln, new UnitStrings());
                }
            }
        } else {
            Logger.debug("SP_ST RES", "The supported languages list is null");
        }
    }
    

    /** Identify a string in a unit */
    public synchronized String getString(final long unitId, final int stringId) {
        final StringKey key = new StringKey(unitId, stringId);
        String ret = stringsByKey.get(key);
        // A missing key is logged as an error and null is returned, so callers must handle null.
        if(ret == null) {
            Logger.error("SP_ST RES", "String ID " + stringId + " in unit " + unitId + " does not exist!");
        }
        return ret;
    }

    public synchronized void putString(
        final long unitId,
        final int stringId,
        final String theString)
    {
        final StringKey key = new StringKey(unitId, stringId);
        stringsByKey.put(key,theString);
    }

    public synchronized void putUnitName(final long unitId, final String name) {
        unitNames.put(unitId, name);
        Logger.verbose("SP_ST RES", "Added '" + name + " to unit " + unitId);
    }
}
