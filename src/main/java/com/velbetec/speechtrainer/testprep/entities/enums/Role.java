/*
 * User roles with integer codes. Through SerializedName, Gson writes and reads each constant as
 * its code string, and toString also yields the code. getRoleByValue and valueOf(int) both map a
 * code back to its role.
 */
package com.velbetec.speechtrainer.testprep.entities.enums;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum Role
{
	@SerializedName("0")
	EMPTY(0),
	@SerializedName("1")
	STUDENT(1),
    @SerializedName("2")
    TEACHER(2);
	
	private int mValue;
	private static Map<Integer, Role> mEntryMap = new HashMap<Integer, Role>();

	static {
		for (Role r : Role.values()) {
			mEntryMap.put(r.getValue(), r);
		}
	}
	
	/**
	 * Scans values() one by one and gives the same result as valueOf(int): the matching role, or
	 * null when no role has the code.
	 */
	public static Role getRoleByValue(int role)
	{
		for (Role r : Role.values()) {
			if (r.getValue() == role)
				return r;
		}
		return null;
	}

	private Role(int value) 
	{
		this.mValue = value;
	}
	
	/**
	 * Uses name(), not toString, so the list is STUDENT then TEACHER; EMPTY is left out.
	 */
	public static List<String> getRoleList()
	{
		List<String> res = new ArrayList<String>();
		res.add(Role.STUDENT.name());
		res.add(Role.TEACHER.name());
		return res;
	}
	
	public static Role valueOf(int type) {
		return mEntryMap.get(type);
	}
	
	public int getValue() {
		return mValue;
	}

	/**
	 * Returns the code, e.g. TEACHER gives "2"; call name() to get the constant's identifier.
	 */
	@Override
	public String toString() {
		return String.valueOf(mValue);
	}

}
