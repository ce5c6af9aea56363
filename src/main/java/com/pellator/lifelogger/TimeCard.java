/*
 * Holds one task's fields in memory, either built empty for a new task or read from the current
 * row of a task cursor. TaskListActivity edits it through the setters and passes it to
 * DBAdapter.updateTimeCard, or reads its order for DBAdapter.updateOrder.
 */
package com.pellator.lifelogger;

import android.database.Cursor;

/**
 * One task row. A new TimeCard holds the task table's column defaults.
 */
public class TimeCard {
	/**
	 * Stays -1 on a new card until TaskListActivity sets the id that insertTask returns.
	 */
	private long cardId = -1;
	private String jobName = "";
	private int colorIndex = 0;
	/**
	 * Has no setter; it is only read from the cursor and passed to updateOrder when a task is
	 * moved.
	 */
	private int order = 0;
	private int reminderRepeat = 0;
	/**
	 * DataLayerTest expects this same 30 for rows that an upgrade from version 1 gives the
	 * reminder columns.
	 */
	private int reminderTime = 30;

	public TimeCard() {
	}

	/**
	 * Reads the current row of a task cursor by column name.
	 */
	public TimeCard(Cursor cursor) {
		// getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so the
		// cursor must select all six columns and must already be positioned on a row.
		cardId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		jobName = cursor.getString(cursor.getColumnIndexOrThrow("job_name"));
		colorIndex = cursor.getInt(cursor.getColumnIndexOrThrow("color"));
		order = cursor.getInt(cursor.getColumnIndexOrThrow("_order"));
		reminderRepeat = cursor.getInt(cursor.getColumnIndexOrThrow("reminder_repeat"));
		reminderTime = cursor.getInt(cursor.getColumnIndexOrThrow("reminder_time"));
	}

	public long getCardId() {
		return cardId;
	}

	public void setCardId(long cardId) {
		this.cardId = cardId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public int getColorIndex() {
		return colorIndex;
	}

	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}

	public int getOrder() {
		return order;
	}

	public int getReminderRepeat() {
		return reminderRepeat;
	}

	public void setReminderRepeat(int reminderRepeat) {
		this.reminderRepeat = reminderRepeat;
	}

	public int getReminderTime() {
		return reminderTime;
	}

	public void setReminderTime(int reminderTime) {
		this.reminderTime = reminderTime;
	}
}
