/*
 * Gathers the app's reads and writes on tasks, logs and tags, building projections, selections and
 * orderings from DBHelper's table and column constants and sending them through the
 * ContentResolver to LifeLoggerProvider URIs. The only exceptions are insertInitialTask and
 * getPath, which work on a SQLiteDatabase directly. A log whose end time is 0 counts as running:
 * the two-argument insertLog starts one, fetchRunningTask and getEnabledTimeCardIdList read such
 * logs, and disableAllTimeCard closes or drops them. Task position lives in the order column,
 * which insertTask extends through getMaxOrderValue and updateOrder shifts. Returned cursors are
 * left open for the caller to close.
 */
package com.pellator.lifelogger;

import static com.pellator.lifelogger.DBHelper.*;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.pellator.lifelogger.LifeLoggerProvider.Log;
import com.pellator.lifelogger.LifeLoggerProvider.RawQuery;
import com.pellator.lifelogger.LifeLoggerProvider.ReportColor;
import com.pellator.lifelogger.LifeLoggerProvider.ReportTag;
import com.pellator.lifelogger.LifeLoggerProvider.ReportTask;
import com.pellator.lifelogger.LifeLoggerProvider.Tag;
import com.pellator.lifelogger.LifeLoggerProvider.Task;
import com.pellator.lifelogger.LifeLoggerProvider.TaskLog;
import com.pellator.lifelogger.LifeLoggerProvider.TaskLogTag;

import java.util.ArrayList;

public class DBAdapter {

    private Context context = null;
    /**
     * Read only by disableAllTimeCard, for the minimum log duration setting.
     */
    private SharedPreferences pref;

    public DBAdapter(Context context) {
        this.context = context;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Opens the database through a fresh DBHelper only to read its file path, then closes it.
     * Opening can run DBHelper's onCreate or onUpgrade if the file is missing or older than its
     * version.
     */
    public String getPath() {
        DBHelper helper = new DBHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        String path = db.getPath();
        db.close();
        return path;
    }

    /**
     * Writes straight into the given database instead of going through the provider, so it can be
     * used while that database is still being set up. No order is written, so the task takes the
     * column default of 0.
     */
    public long insertInitialTask(SQLiteDatabase db, String jobName,
                                  int colorIndex) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CARD_JOB_NAME, jobName);
        initialValues.put(KEY_CARD_COLOR_INDEX, colorIndex);
        return db.insert(TABLE_TASK, null, initialValues);
    }

    /**
     * Sorts the order column in descending order and reads the first row, which holds the largest
     * value. A null cursor or an empty task table gives 0.
     */
    public int getMaxOrderValue() {
        ContentResolver cr = context.getApplicationContext()
                .getContentResolver();

        String[] querys = new String[]{KEY_CARD_ORDER};
        String orderBy = KEY_CARD_ORDER + " DESC";

        Cursor cursor = cr.query(Task.CONTENT_URI, querys, null, null, orderBy);

        if (cursor == null) {
            return 0;
        } else {
            int max = 0;
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                max = cursor.getInt(0);
            }
            cursor.close();
            return max;
        }
    }

    /**
     * Appends a new task after every existing one by giving it one more than the current largest
     * order. For example, if the largest order is 4, the new task gets 5, and the first task in an
     * empty table gets 1.
     */
    public Uri insertTask(String jobName, int colorIndex) {

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CARD_JOB_NAME, jobName);
        initialValues.put(KEY_CARD_COLOR_INDEX, colorIndex);

        int maxOrder = getMaxOrderValue();

        initialValues.put(KEY_CARD_ORDER, maxOrder + 1);
        ContentResolver cr = context.getApplicationContext()
                .getContentResolver();
        return cr.insert(LifeLoggerProvider.Task.CONTENT_URI, initialValues);
    }

    /**
     * Starts a running log: no end time is written, so it keeps the column default of 0, which is
     * how fetchRunningTask and disableAllTimeCard recognise open logs. The new row id is parsed
     * from the last segment of the Uri that the provider returns.
     */
    public long insertLog(long timeCardId, long startTime) {
        ContentValues values = new ContentValues();
        values.put(KEY_TIME_CARD_ID_REF, timeCardId);
        values.put(KEY_START_TIME, startTime);
        Uri insertUri = context.getApplicationContext().getContentResolver()
                .insert(Log.CONTENT_URI, values);
        return ContentUris.parseId(insertUri);
    }

    /**
     * Records a finished log in one insert, with its end time and note, and returns the new row
     * id.
     */
    public long insertLog(long timeCardId, long startTime, long endTime,
                          String note) {
        ContentValues values = new ContentValues();
        values.put(KEY_TIME_CARD_ID_REF, timeCardId);
        values.put(KEY_START_TIME, startTime);
        values.put(KEY_END_TIME, endTime);
        values.put(KEY_NOTE, note);
        Uri insertUri = context.getApplicationContext().getContentResolver()
                .insert(Log.CONTENT_URI, values);
        return ContentUris.parseId(insertUri);
    }

    /**
     * Overwrites the task reference, both times and the note of the log with the given id. It
     * returns the number of rows changed, which is 0 when no log has that id.
     */
    public int updateLog(long id, long timeCardId, long startTime, long endTime,
                         String note) {
        ContentValues values = new ContentValues();
        values.put(KEY_TIME_CARD_ID_REF, timeCardId);
        values.put(KEY_START_TIME, startTime);
        values.put(KEY_END_TIME, endTime);
        values.put(KEY_NOTE, note);
        String selection = KEY_ROW_ID + "=" + id;
        return context.getApplicationContext().getContentResolver()
                .update(Log.CONTENT_URI, values, selection, null);
    }

    /**
     * Deleting a log also fires the log-delete trigger from DBHelper, which removes that log's tag
     * rows.
     */
    public int deleteLog(long id) {
        String selection = KEY_ROW_ID + "=" + id;
        return context.getApplicationContext().getContentResolver()
                .delete(Log.CONTENT_URI, selection, null);
    }

    /**
     * Reads the first row of the result into a TimeCard, so the id is expected to exist. The
     * cursor is closed before returning, after TimeCard has read from it.
     */
    public TimeCard fetchTimeCard(long id) {
        final String[] querys = new String[]{KEY_ROW_ID, KEY_CARD_JOB_NAME,
                KEY_CARD_COLOR_INDEX, KEY_CARD_ORDER, KEY_CARD_REMINDER_REPEAT,
                KEY_CARD_REMINDER_TIME};

        final String selection = KEY_ROW_ID + "=" + id;
        final ContentResolver cr = context.getApplicationContext()
                .getContentResolver();
        final Cursor cursor = cr.query(Task.CONTENT_URI, querys, selection,
                null, null);
        cursor.moveToFirst();
        final TimeCard task = new TimeCard(cursor);
        cursor.close();
        return task;
    }

    /**
     * Lists each open log together with its task's name and color. Every column is aliased back to
     * its bare key name so that readers can look columns up without the table prefix.
     */
    public Cursor fetchRunningTask() {
        final String[] querys = new String[]{TABLE_LOG + "." + KEY_ROW_ID
                + " AS " + KEY_ROW_ID, TABLE_LOG + "." + KEY_TIME_CARD_ID_REF
                + " AS " + KEY_TIME_CARD_ID_REF, TABLE_TASK + "."
                + KEY_CARD_COLOR_INDEX + " AS " + KEY_CARD_COLOR_INDEX,
                TABLE_TASK + "." + KEY_CARD_JOB_NAME + " AS "
                        + KEY_CARD_JOB_NAME, TABLE_LOG + "." + KEY_START_TIME
                + " AS " + KEY_START_TIME};

        // The task-to-log equality is the join condition, and an end time of 0 keeps only logs
        // that are still running.
        String selection = TABLE_TASK + "." + KEY_ROW_ID + " = " + TABLE_LOG
                + "." + KEY_TIME_CARD_ID_REF + " AND " + TABLE_LOG + "."
                + KEY_END_TIME + " = " + "0 ";

        ContentResolver cr = context.getApplicationContext()
                .getContentResolver();
        return cr.query(TaskLog.CONTENT_URI, querys, selection, null, null);
    }

    /**
     * The hidden argument is matched against the hidden column as written by hideOrShowTask, so
     * passing the same value that method stored selects that group of tasks.
     */
    public Cursor fetchAllTimeCards(int hidden) {
        String[] querys = new String[]{KEY_ROW_ID, KEY_CARD_JOB_NAME,
                KEY_CARD_COLOR_INDEX, KEY_CARD_ORDER, KEY_CARD_REMINDER_REPEAT,
                KEY_CARD_REMINDER_TIME};
        // Tasks are sorted by order first, so ties, such as several tasks left at order 0, fall
        // back to alphabetical job name.
        String orderBy = KEY_CARD_ORDER + " ASC, " + KEY_CARD_JOB_NAME + " ASC";
        String selection = KEY_CARD_HIDDEN + " = " + hidden;

        ContentResolver cr = context.getApplicationContext()
                .getContentResolver();
        return cr.query(Task.CONTENT_URI, querys, selection, null, orderBy);
    }

    /**
     * Returns the logs and their task details whose start falls in a half-open range, earliest
     * first.
     */
    public Cursor fetchTimeSheet(long startTime, long endTime) {
        String[] querys = new String[]{TABLE_LOG + "." + KEY_ROW_ID + " AS "
                + KEY_ROW_ID, TABLE_LOG + "." + KEY_TIME_CARD_ID_REF + " AS "
                + KEY_TIME_CARD_ID_REF, TABLE_TASK + "." + KEY_CARD_COLOR_INDEX
                + " AS " + KEY_CARD_COLOR_INDEX, TABLE_TASK + "."
                + KEY_CARD_JOB_NAME + " AS " + KEY_CARD_JOB_NAME, TABLE_LOG
                + "." + KEY_START_TIME + " AS " + KEY_START_TIME, TABLE_LOG
                + "." + KEY_END_TIME + " AS " + KEY_END_TIME};

        // The range is inclusive at the start and exclusive at the end. With start 1000 and end
        // 2000, a log starting at 1000 is included but one starting at 2000 is not, so
        // back-to-back ranges never count a log twice.
        String selection = TABLE_TASK + "." + KEY_ROW_ID + "="
                + TABLE_LOG + "." + KEY_TIME_CARD_ID_REF + " AND "
                + TABLE_LOG + "." + KEY_START_TIME + " >= ? AND "
                + TABLE_LOG + "." + KEY_START_TIME + " < ? ";

        String[] selectionArgs = new String[]{Long.toString(startTime),
                Long.toString(endTime)};

        String orderBy = TABLE_LOG + "." + KEY_START_TIME + " ASC";

        final ContentResolver cr = context.getApplicationContext()
                .getContentResolver();

        return cr.query(TaskLog.CONTENT_URI, querys, selection, selectionArgs,
                orderBy);
    }

    /**
     * Same as the range query above, narrowed to the logs of one task.
     */
    public Cursor fetchTimeSheetByTaskId(long startTime, long endTime, long taskId) {
        String[] querys = new String[]{TABLE_LOG + "." + KEY_ROW_ID + " AS "
                + KEY_ROW_ID, TABLE_LOG + "." + KEY_TIME_CARD_ID_REF + " AS "
                + KEY_TIME_CARD_ID_REF, TABLE_TASK + "." + KEY_CARD_COLOR_INDEX
                + " AS " + KEY_CARD_COLOR_INDEX, TABLE_TASK + "."
                + KEY_CARD_JOB_NAME + " AS " + KEY_CARD_JOB_NAME, TABLE_LOG
                + "." + KEY_START_TIME + " AS " + KEY_START_TIME, TABLE_LOG
                + "." + KEY_END_TIME + " AS " + KEY_END_TIME};

        String selection = TABLE_TASK + "." + KEY_ROW_ID + "="
                + TABLE_LOG + "." + KEY_TIME_CARD_ID_REF + " AND "
                + TABLE_LOG + "." + KEY_TIME_CARD_ID_REF + " = ? AND "
                + TABLE_LOG + "." + KEY_START_TIME + " >= ? AND "
                + TABLE_LOG + "." + KEY_START_TIME + " < ? ";

        // The argument order must follow the placeholders in the selection: task id first, then
        // the range start, then the range end.
        String[] selectionArgs = new String[]{Long.toString(taskId),
                Long.toString(startTime),
                Long.toString(endTime)};

        String orderBy = TABLE_LOG + "." + KEY_START_TIME + " ASC";

        final ContentResolver cr = context.getApplicationContext()
                .getContentResolver();

        return cr.query(TaskLog.CONTENT_URI, querys, selection, selectionArgs,
                orderBy);
    }

    /**
     * Fetches a single log by its id joined with its task, and unlike the range queries it also
     * returns the note.
     */
    public Cursor fetchTimeSheet(long id) {
        String[] querys = new String[]{TABLE_LOG + "." + KEY_ROW_ID + " AS "
                + KEY_ROW_ID, TABLE_LOG + "." + KEY_TIME_CARD_ID_REF + " AS "
                + KEY_TIME_CARD_ID_REF, TABLE_TASK + "." + KEY_CARD_COLOR_INDEX
                + " AS " + KEY_CARD_COLOR_INDEX, TABLE_TASK + "."
                + KEY_CARD_JOB_NAME + " AS " + KEY_CARD_JOB_NAME, TABLE_LOG
                + "." + KEY_START_TIME + " AS " + KEY_START_TIME, TABLE_LOG
                + "." + KEY_END_TIME + " AS " + KEY_END_TIME, TABLE_LOG + "."
                + KEY_NOTE + " AS " + KEY_NOTE};

        String selection = TABLE_TASK + "." + KEY_ROW_ID + " = "
                + TABLE_LOG + "." + KEY_TIME_CARD_ID_REF + " AND "
                + TABLE_LOG + "." + KEY_ROW_ID + " = ? ";

        String[] selectionArgs = new String[]{Long.toString(id)};

        ContentResolver cr = context.getApplicationContext()
                .getContentResolver();
        return cr.query(TaskLog.CONTENT_URI, querys, selection, selectionArgs,
                null);
    }

    public Cursor fetchAllLogsWithTags() {
        // Empty tag text is turned into NULL inside GROUP_CONCAT, and GROUP_CONCAT skips NULLs, so
        // the placeholder row's empty tag never shows up in a log's tag list. A log whose only
        // match is the placeholder gets a NULL tag column.
        String[] querys = new String[]{
                TABLE_LOG + "." + KEY_ROW_ID + " AS " + KEY_ROW_ID,
                TABLE_LOG + "." + KEY_TIME_CARD_ID_REF + " AS "
                        + KEY_TIME_CARD_ID_REF,
                TABLE_TASK + "." + KEY_CARD_COLOR_INDEX + " AS "
                        + KEY_CARD_COLOR_INDEX,
                TABLE_TASK + "." + KEY_CARD_JOB_NAME + " AS "
                        + KEY_CARD_JOB_NAME,
                TABLE_LOG + "." + KEY_START_TIME + " AS " + KEY_START_TIME,
                TABLE_LOG + "." + KEY_END_TIME + " AS " + KEY_END_TIME,
                TABLE_LOG + "." + KEY_NOTE + " AS " + KEY_NOTE,
                "GROUP_CONCAT(CASE WHEN " + TABLE_TAG + "." + KEY_TAG
                        + "!='' THEN " + TABLE_TAG + "." + KEY_TAG
                        + " ELSE NULL END) AS " + KEY_TAG};
        // Joins each log to its tag rows plus the placeholder tag row whose log reference is -1.
        // That row is added on creation and during the upgrade to version 3, so every log matches at
        // least one row even when it has no tags.
        String selection = TABLE_TASK + "." + KEY_ROW_ID
                + "=" + TABLE_LOG + "." + KEY_TIME_CARD_ID_REF + " AND "
                + "CASE WHEN "
                + TABLE_LOG + "." + KEY_ROW_ID + "="
                + TABLE_TAG + "." + KEY_LOG_ID_REF
                + " OR "
                + TABLE_TAG + "." + KEY_LOG_ID_REF + "=" + "-1"
                + " THEN 1 ELSE 0 END";
        String orderBy = TABLE_LOG + "." + KEY_START_TIME + " ASC";

        ContentResolver cr = context.getApplicationContext()
                .getContentResolver();
        return cr.query(TaskLogTag.CONTENT_URI, querys, selection, null,
                orderBy);
    }

    /**
     * Moves one task from position from to position to and shifts every task in between by one
     * place to close the gap. It returns false without writing anything when the two positions are
     * equal.
     */
    public boolean updateOrder(long targetRowId, int from, int to) {
        if (from == to)
            return false;

        // Moving down the list (from smaller than to) shifts the others up by subtracting 1, and
        // moving up shifts them down by adding 1. For example, from 2 to 5 gives gap -1 over
        // orders 2 to 5, so orders 3, 4 and 5 become 2, 3 and 4, and the target then takes 5.
        int gap = (from < to ? -1 : 1);
        int min = (from < to ? from : to);
        int max = (from > to ? from : to);

        // The target row is excluded here so the shift does not touch it. Its final value is
        // written separately in the step below.
        String query = "UPDATE " + TABLE_TASK + " SET " + KEY_CARD_ORDER + "=" + KEY_CARD_ORDER + "+" + gap + " WHERE " + KEY_CARD_ORDER + ">=" + min + " AND " + KEY_CARD_ORDER + "<=" + max + " AND " + KEY_ROW_ID + "!=" + targetRowId;

        ContentValues values = new ContentValues();
        values.put("query", query);

        // The full UPDATE statement is passed in a value named "query" to the RawQuery URI instead
        // of as ordinary column values.
        context.getContentResolver().update(RawQuery.CONTENT_URI, values, null,
                null);

        values = new ContentValues();
        values.put(KEY_CARD_ORDER, to);
        String selection = KEY_ROW_ID + "==?";
        String[] selectionArgs = {Long.toString(targetRowId)};
        context.getContentResolver().update(Task.CONTENT_URI, values,
                selection, selectionArgs);

        return true;
    }

    /**
     * Writes only the name, color and reminder fields, so the task's order and hidden flag stay as
     * they are. It returns true when at least one row matched the card id.
     */
    public boolean updateTimeCard(TimeCard t) {
        boolean updated = false;

        ContentValues values = new ContentValues();
        values.put(KEY_CARD_JOB_NAME, t.getJobName());
        values.put(KEY_CARD_COLOR_INDEX, t.getColorIndex());
        values.put(KEY_CARD_REMINDER_REPEAT, t.getReminderRepeat());
        values.put(KEY_CARD_REMINDER_TIME, t.getReminderTime());
        String selection = KEY_ROW_ID + " = " + t.getCardId();

        int rowsUpdated = context.getApplicationContext().getContentResolver()
                .update(Task.CONTENT_URI, values, selection, null);
        if (rowsUpdated != 0)
            updated = true;

        return updated;
    }

    /**
     * Collects the task id of each open log, meaning a log with an end time of 0. A task with two
     * open logs would appear twice.
     */
    public ArrayList<Long> getEnabledTimeCardIdList() {
        ArrayList<Long> idList = new ArrayList<Long>();

        final String[] querys = new String[]{KEY_ROW_ID,
                KEY_TIME_CARD_ID_REF, KEY_START_TIME, KEY_END_TIME,
                KEY_ESTIMATION};

        final String selection = new StringBuilder("(").append(KEY_END_TIME)
                .append("=0)").toString();

        ContentResolver cr = context.getApplicationContext()
                .getContentResolver();
        Cursor cursor = cr.query(Log.CONTENT_URI, querys, selection, null, null);

        cursor.moveToFirst();
        final int indexTimeCardId = cursor
                .getColumnIndexOrThrow(KEY_TIME_CARD_ID_REF);
        // After moveToFirst on an empty cursor the position is already past the end, so this check
        // returns an empty list instead of reading a missing row.
        if (!cursor.isAfterLast()) {
            do {
                idList.add(cursor.getLong(indexTimeCardId));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return idList;
    }

    public int disableAllTimeCard() {
        // The preference holds a whole number of minutes as text and defaults to "1". Multiplying
        // by 60,000 gives milliseconds, so "1" gives 60,000 and "5" gives 300,000.
        final int recordMillis = Integer.parseInt(pref.getString(context.getString(R.string.key_min_duration_of_log), "1")) * 1000 * 60;
        long end_time = System.currentTimeMillis();

        ContentResolver cr = context.getApplicationContext()
                .getContentResolver();

        // Open logs that started within the last minimum duration are deleted outright rather than
        // closed. This step must run before the update below, or those rows would get an end time
        // and survive.
        String selection = KEY_START_TIME + " > " + (end_time - recordMillis) + " AND " + KEY_END_TIME + " = 0";
        // The returned delete count is overwritten below and is not part of the result.
        int rowsDeleted = cr.delete(Log.CONTENT_URI, selection, null);

        final ContentValues values = new ContentValues();
        values.put(KEY_END_TIME, end_time);

        // After the deletion above, every log still open is closed with the current time as its
        // end.
        selection = "( " + KEY_END_TIME + " = ";
        selection += 0 + " )";
        rowsDeleted = cr.update(Log.CONTENT_URI, values, selection, null);

        // Despite the variable name, this is the number of logs closed by the update. Logs removed
        // by the deletion are not counted.
        return rowsDeleted;
    }

    /**
     * Totals the time spent per task in a half-open start-time range, largest first. The task name
     * is aliased as the text column and the sum of end minus start as the duration column, giving
     * the same columns as the tag and color reports.
     */
    public Cursor fetchTaskReport(long p_startTime, long p_endTime) {
        final String[] querys = new String[]{TABLE_TASK + "." + KEY_ROW_ID
                + " AS " + KEY_ROW_ID, TABLE_TASK + "." + KEY_CARD_COLOR_INDEX
                + " AS " + KEY_CARD_COLOR_INDEX, TABLE_TASK + "."
                + KEY_CARD_JOB_NAME + " AS " + KEY_TEXT,
                " SUM(" + TABLE_LOG + "." + KEY_END_TIME + "-"
                        + TABLE_LOG + "." + KEY_START_TIME + ") AS "
                        + KEY_DURATION};
        // per WHERE
        final String selection = "(" + TABLE_TASK + "." + KEY_ROW_ID
                + "=" + TABLE_LOG + "." + KEY_TIME_CARD_ID_REF + ") AND (" + TABLE_LOG
                + "." + KEY_END_TIME + "!= 0) " + " AND (" + TABLE_LOG + "."
                + KEY_START_TIME + ">= ?) " + " AND (" + TABLE_LOG + "."
                + KEY_START_TIME + "< ?) ";

        // per args
        final String[] selectionArgs = new String[]{
                Long.toString(p_startTime),
                Long.toString(p_endTime)};
        // per orderby
        final String orderBy = KEY_DURATION + " DESC";
        final ContentResolver cr = context.getApplicationContext()
                .getContentResolver();

        final Cursor cursor = cr.query(ReportTask.CONTENT_URI, querys,
                selection, selectionArgs, orderBy);
        return cursor;
    }

    public Cursor fetchTagReport(long p_startTime, long p_endTime, long taskId) {
        // A negative taskId leaves this empty, so the report covers the logs of all tasks. A value
        // of 0 or more limits it to that task's logs.
        final String whichCard = (taskId >= 0) ? " (" + TABLE_LOG + "."
                + KEY_TIME_CARD_ID_REF + "=" + taskId + " ) AND " : "";

        // The first entry supplies two constant columns, -1 for the id and 0 for the color, so
        // this cursor has the same columns as the task report even though tags have neither.
        final String[] querys = new String[]{
                "-1 AS " + KEY_ROW_ID + ", 0 AS " + KEY_CARD_COLOR_INDEX,
                TABLE_TAG + "." + KEY_TAG + " AS " + KEY_TEXT,
                " SUM(" + TABLE_LOG + "." + KEY_END_TIME + "-"
                        + TABLE_LOG + "." + KEY_START_TIME + ") AS "
                        + KEY_DURATION};

        // per WHERE
        final String selection = whichCard + " ("
                + TABLE_TAG + "." + KEY_LOG_ID_REF + "=" + TABLE_LOG + "."
                + KEY_ROW_ID + ")" + " AND ("
                + TABLE_LOG + "." + KEY_END_TIME + "!= 0) " + " AND ("
                + TABLE_LOG + "." + KEY_START_TIME + ">= ?) " + " AND ("
                + TABLE_LOG + "." + KEY_START_TIME + "< ?) ";

        // per args
        final String[] selectionArgs = new String[]{Long.toString(p_startTime),
                Long.toString(p_endTime)};
        final String orderBy = TABLE_TAG + "." + KEY_TAG;

        final ContentResolver cr = context.getApplicationContext()
                .getContentResolver();

        final Cursor cursor = cr.query(ReportTag.CONTENT_URI, querys, selection,
                selectionArgs, orderBy);

        return cursor;
    }

    /**
     * Totals time per color index instead of per task. The index fills both the color and the text
     * column, so it is shown both as a swatch and as a label.
     */
    public Cursor fetchColorReport(long p_startTime, long p_endTime) {
        final String[] querys = new String[]{"-1 AS " + KEY_ROW_ID,
                TABLE_TASK + "." + KEY_CARD_COLOR_INDEX + " AS "
                        + KEY_CARD_COLOR_INDEX,
                TABLE_TASK + "." + KEY_CARD_COLOR_INDEX + " AS " + KEY_TEXT,
                " SUM(" + TABLE_LOG + "." + KEY_END_TIME + "-"
                        + TABLE_LOG + "." + KEY_START_TIME + ") AS "
                        + KEY_DURATION};
        // per WHERE
        final String selection = "(" + TABLE_TASK + "." + KEY_ROW_ID
                + "=" + TABLE_LOG + "." + KEY_TIME_CARD_ID_REF + ") AND (" + TABLE_LOG
                + "." + KEY_END_TIME + "!= 0) " + " AND (" + TABLE_LOG + "."
                + KEY_START_TIME + ">= ?) " + " AND (" + TABLE_LOG + "."
                + KEY_START_TIME + "< ?) ";

        // per args
        final String[] selectionArgs = new String[]{
                Long.toString(p_startTime),
                Long.toString(p_endTime)};
        // per orderby
        final String orderBy = KEY_DURATION + " DESC";
        final ContentResolver cr = context.getApplicationContext()
                .getContentResolver();

        final Cursor cursor = cr.query(ReportColor.CONTENT_URI, querys,
                selection, selectionArgs, orderBy);

        return cursor;
    }

    /**
     * The task-delete trigger removes the task's logs, and each removed log fires the log-delete
     * trigger, which removes its tags.
     */
    public int deleteTask(long timeCardId) {
        final String selection = KEY_ROW_ID + "=" + timeCardId;

        int result = context.getApplicationContext().getContentResolver()
                .delete(Task.CONTENT_URI, selection, null);

        return result;
    }

    /**
     * Writes the given flag into the hidden column of one task and returns the number of rows
     * changed. fetchAllTimeCards filters on the same column.
     */
    public int hideOrShowTask(long timeCardId, int hide) {
        final String selection = KEY_ROW_ID + "=" + timeCardId;
        final ContentValues values = new ContentValues();
        values.put(KEY_CARD_HIDDEN, hide);

        int rowsUpdated = context.getApplicationContext()
                .getContentResolver()
                .update(Task.CONTENT_URI, values, selection, null);

        return rowsUpdated;
    }

    /**
     * Returns the tag rows attached to one log, including their row ids.
     */
    public Cursor fetchTags(long timeLogId) {
        String[] querys = new String[]{KEY_ROW_ID, KEY_TAG};
        String selection = KEY_LOG_ID_REF + "=" + timeLogId;
        final ContentResolver cr = context.getApplicationContext()
                .getContentResolver();
        return cr.query(Tag.CONTENT_URI, querys, selection, null, null);
    }

    /**
     * DISTINCT is placed in front of the single projected column, so the result is one row per
     * different tag text. That includes the empty text of the placeholder row with log reference
     * -1.
     */
    public Cursor fetchAllTags() {
        final String[] querys = new String[]{"DISTINCT " + KEY_TAG};
        final ContentResolver cr = context.getApplicationContext()
                .getContentResolver();
        return cr.query(Tag.CONTENT_URI, querys, null, null, null);
    }

    public Uri insertTag(long timeLogId, String tagName) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_LOG_ID_REF, timeLogId);
        initialValues.put(KEY_TAG, tagName);
        ContentResolver cr = context.getApplicationContext()
                .getContentResolver();
        return cr.insert(Tag.CONTENT_URI, initialValues);
    }

    /**
     * LIKE means a % or _ in the tag name acts as a wildcard, and SQLite compares ASCII letters
     * without regard to case. A null name becomes the text "null" through String.valueOf. The
     * result is the number of tag rows deleted.
     */
    public int deleteTag(long logId, String tagName) {
        // quotes in the tag are doubled so the SQL literal stays intact
        final String selection = KEY_LOG_ID_REF + "=" + logId + " AND "
                + KEY_TAG + " LIKE " + "'"
                + String.valueOf(tagName).replace("'", "''") + "'";
        return context.getApplicationContext().getContentResolver()
                .delete(Tag.CONTENT_URI, selection, null);
    }

    /**
     * Returns the logs in a half-open start-time range that have a note, joined with their task's
     * name and color, earliest first.
     */
    public Cursor fetchNotes(long startTime, long endTime) {
        final String[] querys = new String[]{TABLE_LOG + "." + KEY_ROW_ID
                + " AS " + KEY_ROW_ID,
                TABLE_LOG + "." + KEY_TIME_CARD_ID_REF + " AS "
                        + KEY_TIME_CARD_ID_REF,
                TABLE_TASK + "." + KEY_CARD_COLOR_INDEX + " AS "
                        + KEY_CARD_COLOR_INDEX,
                TABLE_TASK + "." + KEY_CARD_JOB_NAME + " AS "
                        + KEY_CARD_JOB_NAME,
                TABLE_LOG + "." + KEY_START_TIME + " AS " + KEY_START_TIME,
                TABLE_LOG + "." + KEY_END_TIME + " AS " + KEY_END_TIME,
                TABLE_LOG + "." + KEY_NOTE + " AS " + KEY_NOTE
        };
        // LENGTH(note) > 0 drops both empty notes and NULL ones, because LENGTH of NULL is NULL
        // and that comparison does not count as true.
        final String selection = TABLE_TASK + "." + KEY_ROW_ID
                + "=" + TABLE_LOG + "." + KEY_TIME_CARD_ID_REF +
                " AND " + TABLE_LOG + "." + KEY_START_TIME + " >= ? " +
                " AND " + TABLE_LOG + "." + KEY_START_TIME + " < ? " +
                " AND LENGTH(" + TABLE_LOG + "." + KEY_NOTE + ") > 0 ";
        final String[] selectionArgs = new String[]{Long.toString(startTime),
                Long.toString(endTime)};
        final String order = TABLE_LOG + "." + KEY_START_TIME + " ASC";
        final ContentResolver cr = context.getApplicationContext()
                .getContentResolver();
        return cr.query(TaskLog.CONTENT_URI, querys, selection, selectionArgs,
                order);
    }

}
