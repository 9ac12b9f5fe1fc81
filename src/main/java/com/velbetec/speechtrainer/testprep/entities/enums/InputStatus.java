/*
 * Two report states, each paired with a lowercase name string that getName returns; when the enum
 * class loads, the static block fills a map from each lowercased name to its constant.
 */
package com.velbetec.speechtrainer.testprep.entities.enums;

import java.util.HashMap;
import java.util.Map;

public enum InputStatus {
	Reported("reported"),
	NotReported("not_reported");
	
	private static final Map<String, InputStatus> mValueTypeMap = new HashMap<String, InputStatus>();
	static {
		for (InputStatus type : InputStatus.values()) {
			mValueTypeMap.put(type.getName().toLowerCase(), type);
		}
	}

	private final String mName;

	private InputStatus(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
}
