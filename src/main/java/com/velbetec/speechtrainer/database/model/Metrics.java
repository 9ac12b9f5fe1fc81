package com.velbetec.speechtrainer.database.model;

/**
 * This model represents the statistics for content.
 *
 */
public class Metrics {

	/**
	 * Default constructor. It initializes all fields to zero
	 */
	public Metrics() {
		score = 0;
		count = 0;
	}
	
	/**
	 * Grade for the task
	 */
	public float score;
	
	/**
	 * Number of times this task was evaluated
	 */
	public int count;
}
