package com.velbetec.speechtrainer.unit.media;

import java.util.HashMap;
import java.util.Map;

/**
 * An enumeration defining the supported types of units.
 *
 */
public enum UnitType2 {
    listen("listen"),
    sentence("sentence"),
    branch("branch"),
    quiz("quiz"),
    word("word"),
    unit("unit");

    private static final Map<String, UnitType2> mValueTypeMap = new HashMap<String, UnitType2>();
    static {
        // Populate the static maps...
        for (UnitType2 type : UnitType2.values())
            mValueTypeMap.put(type.getName().toLowerCase(), type);
    }
    private static final Map<String, UnitType2> mValueTypeMap2 = new HashMap<String, UnitType2>();
    static {
        // Populate the static maps...
        for (UnitType2 type : UnitType2.values())
            mValueTypeMap2.put(type.getName().substring(0, 1).toUpperCase() + type.getName().substring(1), type);
    }

    private final String mName;

    /**
     * Construct an instance of this enum.
     * @param name The text representation of the enum
     */
    UnitType2(String name) {
        mName = name;
    }

    /**
     * Return the unit type with the specified name. Specify the name as a string, either in lower case
     * (e.g. "sentence") or with a capitalized first letter (e.g. "Sentence").
     *
     * @param name The unit type name to look for.
     * @return The requested unit type, or null if no such type could be found.
     */
    public static UnitType2 getByName(String name) {
        Map<String, UnitType2> valueTypeMap = UnitType2.mValueTypeMap;
        if (valueTypeMap.get(name) == null) {
            valueTypeMap = UnitType2.mValueTypeMap2;
        }
        return valueTypeMap.get(name);
    }

    /**
     * Get the name of this enum
     * @return The name
     */
    public String getName() {
        return mName;
    }
}
