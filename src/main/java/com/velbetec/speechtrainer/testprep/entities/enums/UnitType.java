/*
 * Unit kinds keyed by name, with getTypeByName looking up a name without regard to case.
 */
package com.velbetec.speechtrainer.testprep.entities.enums;

import java.util.HashMap;
import java.util.Map;

public enum UnitType {
	ListenV4("ListenV4"),
	ReadV4("ReadV4"),
	WriteV4("WriteV4"),
	SpeakV4("SpeakV4");
	
	private static final Map<String, UnitType> mValueTypeMap = new HashMap<String, UnitType>();
	static {
		for (UnitType type : UnitType.values()) {
			mValueTypeMap.put(type.mName.toLowerCase(), type);
		}
	}
	
	private final String mName;

	private UnitType(String name) {
		mName = name;
	}
	
	/**
	 * Lowercases the input before the map lookup, so "listenv4" and "LISTENV4" both give ListenV4.
	 * An unknown name gives null, and a null name throws NullPointerException.
	 */
	public static UnitType getTypeByName(String name) {
		String nameCaseInsensitive = name.toLowerCase();
		return mValueTypeMap.get(nameCaseInsensitive);
	}
	
}
