/*
 * Collects the outcome of one task and turns it into JSON with Gson, using the SerializedName keys
 * as the JSON field names. The constructor sets every field once, except the client timestamp,
 * which is taken when the object is created.
 */
package com.velbetec.speechtrainer.unit.v4.pojos;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velbetec.speechtrainer.unit.media.ActivityType;
import com.velbetec.speechtrainer.unit.media.UnitType2;

/**
 * POJO object with all task related info to become json.
 *
 */
public class TaskReport {
	@SerializedName("unit_id")
	private Long mUnitId;
	@SerializedName("category_id")
	private Long mCategoryId;
	@SerializedName("task_id")
	private Integer mTaskId;
	@SerializedName("type")
	private ActivityType mType;
	@SerializedName("activity")
	private UnitType2 mActivity;
	@SerializedName("duration")
	private Double mDuration;
	@SerializedName("grade")
	private Float mGrade;
	@SerializedName("correct_answers")
	private Integer mCorrectAnswers;
	@SerializedName("questions_answered")
	private Integer mQuestionsAnswered;
	@SerializedName("node_id")
	private Integer mNodeId;

	/**
	 * Epoch seconds at creation; integer division drops the milliseconds, so 12,999 ms gives 12.
	 */
	@SerializedName("client_ts")
	private long mTimeStamp = System.currentTimeMillis() / 1000;

	/**
	 * Takes the category id before the unit id, the reverse of the field order, so callers must
	 * pass them in this order.
	 */
	public TaskReport(Long categoryId,
					  Long unitId,
					  Integer taskId,
					  ActivityType type,
					  UnitType2 activity,
					  Double duration,
					  Float grade,
					  Integer correctAnswers,
					  Integer questionsAnswered,
					  Integer nodeId) {
		mCategoryId = categoryId;
		mUnitId = unitId;
		mTaskId = taskId;
		mType = type;
		mActivity = activity;
		mDuration = duration;
		mGrade = grade;
		mCorrectAnswers = correctAnswers;
		mQuestionsAnswered = questionsAnswered;
		mNodeId = nodeId;
	}

	/**
	 * Gson leaves out null fields by default, so any null argument is simply missing from the
	 * JSON, while the primitive timestamp is always written.
	 */
	public String getAsJson() {
		final Gson gson = new Gson();

		return gson.toJson(this);
	}
}
