/*
 * Defines the database file, its version, and the table, column, alias and trigger names that
 * DBAdapter imports statically. It creates three tables: tasks, logs that point to a task, and
 * tags that point to a log. Delete triggers chain from a task to its logs and from a log to its
 * tags. onUpgrade applies its steps in sequence from the stored version, and onCreate writes a
 * fresh database in the final shape, including the tag row with log reference -1.
 */
package com.pellator.lifelogger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class DBHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "lifelogger.db";
	/**
	 * There are upgrade steps for versions below 2, 3 and 4 only, so a database at version 4
	 * passes through onUpgrade unchanged.
	 */
	private static final int DATABASE_VERSION = 5;
	public static final String KEY_ROW_ID = "_id";
	public static final String KEY_CARD_JOB_NAME = "job_name";
	public static final String KEY_CARD_COLOR_INDEX = "color";
	public static final String KEY_CARD_HIDDEN = "hidden";
	public static final String KEY_CARD_FAVORITE = "favorite";
	public static final String KEY_CARD_REMINDER_REPEAT = "reminder_repeat";
	public static final String KEY_CARD_REMINDER_TIME = "reminder_time";
	public static final String KEY_CARD_ORDER = "_order";
	public static final String KEY_TIME_CARD_ID_REF = "time_card_id_ref"; // time_sheet의
																			// key
	public static final String KEY_START_TIME = "start_time";
	public static final String KEY_END_TIME = "end_time";
	public static final String KEY_ESTIMATION = "estimation";
	public static final String KEY_LOG_ID_REF = "log_id_ref";
	public static final String KEY_TAG = "tag";
	public static final String KEY_NOTE = "note";
	public static final String KEY_LOG_TITLE = "log_title";
	public static final String KEY_LOG_COLOR = "log_color";
	/**
	 * This and the text constant below are result aliases used by the report queries, not stored
	 * columns.
	 */
	public static final String KEY_DURATION = "duration";
	public static final String KEY_TEXT = "text";
	public static final String TABLE_TASK = "tbl_task";
	public static final String TABLE_LOG = "tbl_log";
	public static final String TABLE_TAG = "tbl_tag";
	public static final String TRIGGER_DELETE_TASK = "tri_delete_task";
	public static final String TRIGGER_DELETE_LOG = "tri_delete_log";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates all three tables, both triggers and the placeholder tag row in one pass, so a new
	 * install matches a database that has run every upgrade step.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Job Card table
		String DATABASE_JOB_CARD_TABLE_CREATE = "CREATE TABLE "
				+ TABLE_TASK + " ("
				+ KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ KEY_CARD_JOB_NAME + " TEXT NOT NULL, "
				+ KEY_CARD_COLOR_INDEX + " INTEGER,"
				+ KEY_CARD_HIDDEN + " INTEGER DEFAULT 0, "
				+ KEY_CARD_REMINDER_REPEAT + " INTEGER DEFAULT 0, "
				+ KEY_CARD_REMINDER_TIME + " INTEGER DEFAULT 30, "
				+ KEY_CARD_ORDER + " INTEGER DEFAULT 0 "
				+ ");";
		db.execSQL(DATABASE_JOB_CARD_TABLE_CREATE);

		// Time Sheet table
		String DATABASE_TIME_SHEET_TABLE_CREATE = "CREATE TABLE "
				+ TABLE_LOG + " ("
				+ KEY_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ KEY_TIME_CARD_ID_REF + " INTEGER NOT NULL, "
				+ KEY_START_TIME + " INTEGER DEFAULT 0, "
				+ KEY_END_TIME + " INTEGER DEFAULT 0, "
				+ KEY_ESTIMATION + " INTEGER DEFAULT 0, "
				+ KEY_NOTE + " TEXT "
				+ ");";
		db.execSQL(DATABASE_TIME_SHEET_TABLE_CREATE);

		// Work Tag table
		String DATABASE_TAG_TABLE_CREATE = "CREATE TABLE "
				+ TABLE_TAG
				+ "(" + KEY_ROW_ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ KEY_LOG_ID_REF + " INTEGER NOT NULL, "
				+ KEY_TAG + " TEXT NOT NULL "
				+ ");";
		db.execSQL(DATABASE_TAG_TABLE_CREATE);

		// Job card를 삭제하면, 관련된 모든 Time sheet이 삭제되도록
		String TRIGGER_DELETE_TASK_CREATE = "CREATE TRIGGER "
				+ TRIGGER_DELETE_TASK
				+ " DELETE ON " + TABLE_TASK + " "
				+ "BEGIN "
				+ " DELETE FROM " + TABLE_LOG + " WHERE " + KEY_TIME_CARD_ID_REF
				+ " = old." + KEY_ROW_ID + ";"
				+ " END; ";
		// Because this trigger deletes logs, the log-delete trigger below also fires for each of
		// them, so deleting a task ends up removing its tags too.
		db.execSQL(TRIGGER_DELETE_TASK_CREATE);

		// Time Sheet를 삭제하면, 관련된 모든 Work Tag가 삭제되도록
		String TRIGGER_DELETE_LOG_CREATE = "CREATE TRIGGER "
				+ TRIGGER_DELETE_LOG
				+ " DELETE ON " + TABLE_LOG + " "
				+ "BEGIN "
				+ " DELETE FROM " + TABLE_TAG + " WHERE " + KEY_LOG_ID_REF
				+ " = old." + KEY_ROW_ID + ";"
				+ " END; ";
		db.execSQL(TRIGGER_DELETE_LOG_CREATE);

		// KEY_LOG_ID_REF = -1: All logs, as the upgrade to v3 adds it
		db.execSQL("INSERT INTO " + TABLE_TAG + "(" + KEY_LOG_ID_REF + ", "
				+ KEY_TAG + ") " + "VALUES (-1, '');");
	}

	/**
	 * The blocks are separate checks, not else branches, so a database several versions behind
	 * runs every step it is missing in order. For example, version 1 gets the reminder columns,
	 * the placeholder row and the order column.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("LifeLogger", "DB oldVersion is v" + oldVersion);
		if (oldVersion < 2) {
			Log.i("LifeLogger", "DB update to v2");
			db.execSQL("ALTER TABLE " + TABLE_TASK + " ADD COLUMN "
					+ KEY_CARD_REMINDER_REPEAT + " INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE " + TABLE_TASK + " ADD COLUMN "
					+ KEY_CARD_REMINDER_TIME + " INTEGER DEFAULT 30");
		}
		if (oldVersion < 3) {
			// KEY_LOG_ID_REF = -1: All logs
			Log.i("LifeLogger", "DB update to v3");
			// This placeholder row with log reference -1 is what lets the tag join in DBAdapter
			// keep logs that have no tags. Fresh installs get it in onCreate.
			db.execSQL("INSERT INTO " + TABLE_TAG + "(" + KEY_LOG_ID_REF + ", "
					+ KEY_TAG + ") " + "VALUES (-1, '');");
		}
		if (oldVersion < 4) {
			// Add a order column to enable the rearrangement cards
			Log.i("LifeLogger", "DB update to v4");
			db.execSQL("ALTER TABLE " + TABLE_TASK + " ADD COLUMN "
					+ KEY_CARD_ORDER + " INTEGER DEFAULT 0");
			String tableName = DBHelper.TABLE_TASK;
			String[] columns = { KEY_ROW_ID };
			String selection = null;
			String[] selectionArgs = null;
			String groupBy = null;
			String having = null;
			String orderBy = null;

			// With no sort order, tasks get positions 0, 1, 2 and so on in whatever order this
			// query returns them. Three existing tasks therefore end up with orders 0, 1 and 2.
			Cursor cursor = db.query(tableName, columns, selection,
					selectionArgs, groupBy, having, orderBy);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					int order = 0;
					do {
						long _id = cursor.getLong(0);

						ContentValues values = new ContentValues();
						values.put(KEY_CARD_ORDER, order);

						// Each task is updated by its own id, which is read from the cursor before
						// it moves on.
						db.update(tableName, values, KEY_ROW_ID + "=?",
								new String[] { Long.toString(_id) });

						order++;
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
	}
}
