/*
 * Lesson stage kinds, each with a name string that getName returns. When the class loads, a map
 * from lowercased name to constant is filled, e.g. "speakquiz" to SpeakQuiz.
 */
package com.velbetec.speechtrainer.testprep.entities.enums;

import java.util.HashMap;
import java.util.Map;

public enum StageType {
	None("none"),
	Resource("resource"),
	Listen("listen"),
	SpeakQuiz("speakQuiz"),
	Quiz("quiz"),
	Letters("letters"),
	Words("words");
	
	private static final Map<String, StageType> mValueTypeMap = new HashMap<String, StageType>();
	static {
		for (StageType type : StageType.values()) {
			mValueTypeMap.put(type.getName().toLowerCase(), type);
		}
	}
	
	private final String mName;

	private StageType(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
}
