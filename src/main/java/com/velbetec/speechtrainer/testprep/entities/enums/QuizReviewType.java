/*
 * Quiz review modes, each tied to an integer code. When the class loads, a static map from code to
 * constant is built so that getTypeByValue can turn a code back into its constant.
 */
package com.velbetec.speechtrainer.testprep.entities.enums;

import java.util.HashMap;
import java.util.Map;

public enum QuizReviewType {
	None(-1),
	ListenText(0),
	ListenImage(1),
	ReadText(2),
	Write(3),
	WriteDialog(4),
	Speak(5),	
	Letters(6),
	WriteText(7),
	WriteImage(8);
	
	private static final Map<Integer, QuizReviewType> mValueTypeMap = new HashMap<Integer, QuizReviewType>();
	static {
		for (QuizReviewType type : QuizReviewType.values()) {
			mValueTypeMap.put(type.value(), type);
		}
	}
	
	/**
	 * Returns null for a code that has no constant, e.g. 9; -1 gives None.
	 */
	public static QuizReviewType getTypeByValue(int value) {
		return mValueTypeMap.get(value);
	}
	
	private final int mValue;

	private QuizReviewType(int value) {
		mValue = value;
	}
	
	public int value() {
		return mValue;
	}
}
