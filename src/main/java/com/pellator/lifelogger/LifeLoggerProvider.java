/*
 * Exposes the app's SQLite tables for tasks, logs and tags through Android content URIs. A static
 * UriMatcher turns each incoming URI into an integer code, and every CRUD method switches on that
 * code to pick a table, a row filter or a joined report query. insert, update and delete work on
 * single tables, while query also serves joined and grouped views for reports. All methods share
 * one DBHelper created in onCreate. The nested classes hold the URIs and MIME types that clients
 * pass in and getType returns.
 */
package com.pellator.lifelogger;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Every operation resolves its URI through uriMatcher first. Unknown codes end in
 * IllegalArgumentException, except in insert, where they surface as SQLException.
 */
public class LifeLoggerProvider extends ContentProvider {

    private static final String AUTHORITY = "com.pellator.lifelogger.provider";
    /**
     * Base URI that each nested class extends to build its CONTENT_URI; it uses the same authority
     * the matcher patterns are registered under.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Match codes only need to be distinct, since the switch statements compare them. Each
     * single-row code is one above its collection code, for example TASK 1000 and TASK_ROW 1001.
     */
    private static final int TASK = 1000;
    private static final int TASK_ROW = 1001;
    private static final int LOG = 2000;
    private static final int LOG_ROW = 2001;
    private static final int TAG = 3000;
    private static final int TAG_ROW = 3001;
    private static final int TASK_LOG = 4000;
    private static final int TASK_LOG_ROW = 4001;
    private static final int TASK_LOG_TAG = 5000;
    private static final int REPORT_TASK = 7001;
    private static final int REPORT_TAG = 7002;
    private static final int REPORT_COLOR = 7003;
    private static final int RUNNING_TASK = 6000;
    private static final int RAW_QUERY = 100;

    /**
     * Paths that were never registered match as NO_MATCH, so they fall into each switch's default
     * branch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // In UriMatcher, "#" matches only a numeric segment, so "task/42" maps to TASK_ROW while
        // "task/abc" matches nothing. The row branches rely on this when they paste the segment
        // into SQL as the id.
        uriMatcher.addURI(AUTHORITY, "task", TASK);
        uriMatcher.addURI(AUTHORITY, "task/#", TASK_ROW);
        uriMatcher.addURI(AUTHORITY, "raw_query", RAW_QUERY);
        uriMatcher.addURI(AUTHORITY, "log", LOG);
        uriMatcher.addURI(AUTHORITY, "log/#", LOG_ROW);
        uriMatcher.addURI(AUTHORITY, "tag", TAG);
        uriMatcher.addURI(AUTHORITY, "tag/#", TAG_ROW);
        uriMatcher.addURI(AUTHORITY, "task_log", TASK_LOG);
        uriMatcher.addURI(AUTHORITY, "task_log_tag", TASK_LOG_TAG);
        uriMatcher.addURI(AUTHORITY, "report/task", REPORT_TASK);
        uriMatcher.addURI(AUTHORITY, "report/tag", REPORT_TAG);
        uriMatcher.addURI(AUTHORITY, "report/color", REPORT_COLOR);
    }

    /**
     * Shared by all CRUD methods; each call asks it for a readable or writable database when it
     * runs.
     */
    private DBHelper mDBHelper;

    @Override
    public boolean onCreate() {
        // Only the helper is built here; no database is requested until the first CRUD call.
        // Returning true reports that the provider loaded.
        mDBHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Collection and report codes map to the dir type, row codes to the item type, and
        // RAW_QUERY to its item type.
        switch (uriMatcher.match(uri)) {
            case RAW_QUERY:
                return RawQuery.CONTENT_ITEM_TYPE;
            case TASK:
                return Task.CONTENT_TYPE;
            case TASK_ROW:
                return Task.CONTENT_ITEM_TYPE;
            case LOG:
                return Log.CONTENT_TYPE;
            case LOG_ROW:
                return Log.CONTENT_ITEM_TYPE;
            case TAG:
                return Tag.CONTENT_TYPE;
            case TAG_ROW:
                return Tag.CONTENT_ITEM_TYPE;
            case TASK_LOG:
                return TaskLog.CONTENT_TYPE;
            case TASK_LOG_TAG:
                return TaskLogTag.CONTENT_TYPE;
            case REPORT_TASK:
                return ReportTask.CONTENT_TYPE;
            case REPORT_TAG:
                return ReportTag.CONTENT_TYPE;
            case REPORT_COLOR:
                return ReportColor.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // -1 doubles as the failure marker: SQLiteDatabase.insert returns -1 on error, and a URI
        // other than task, log or tag leaves it unchanged, so both cases reach the SQLException
        // below.
        long rowId = -1;
        Uri resultUri = null;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // A null argument becomes an empty ContentValues so db.insert never receives null values.
        ContentValues values = initialValues == null ? new ContentValues() : initialValues;

        switch (uriMatcher.match(uri)) {
            case TASK: {
                rowId = db.insert("tbl_task", null, values);
                resultUri = ContentUris.withAppendedId(Task.CONTENT_URI, rowId);
                break;
            }
            case LOG: {
                rowId = db.insert("tbl_log", null, values);
                resultUri = ContentUris.withAppendedId(Log.CONTENT_URI, rowId);
                break;
            }
            case TAG: {
                rowId = db.insert("tbl_tag", null, values);
                resultUri = ContentUris.withAppendedId(Tag.CONTENT_URI, rowId);
                break;
            }
            default:
                break;
        }
        if (rowId < 0) throw new SQLException("Failed to insert row into " + uri);
        return resultUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Stays 0 for any branch that does not call db.update.
        int rowUpdated = 0;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case RAW_QUERY:
                String query = values.getAsString("query");
                db.execSQL(query);
                break;
            case TASK:
                rowUpdated = db.update("tbl_task", values, selection, selectionArgs);
                break;
            case TASK_ROW: {
                // For "task/42", getPathSegments() is ["task", "42"], so index 1 is the id. The
                // caller's selection is wrapped in parentheses before the AND, so an OR inside it
                // cannot reach rows other than 42. Because the id is a literal rather than a "?",
                // selectionArgs still line up with the caller's own placeholders.
                String rowId = uri.getPathSegments().get(1);
                rowUpdated = db.update("tbl_task", values,
                        "_id=" + rowId
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            }
            case LOG:
                rowUpdated = db.update("tbl_log", values, selection, selectionArgs);
                break;
            case LOG_ROW: {
                String rowId = uri.getPathSegments().get(1);
                rowUpdated = db.update("tbl_log", values,
                        "_id=" + rowId
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            }
            case TAG:
                rowUpdated = db.update("tbl_tag", values, selection, selectionArgs);
                break;
            case TAG_ROW: {
                String rowId = uri.getPathSegments().get(1);
                rowUpdated = db.update("tbl_tag", values,
                        "_id=" + rowId
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Runs after every matched update, even when 0 rows changed, and wakes any cursor whose
        // notification URI is this one.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowUpdated;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Queries only read, so the readable database is enough.
        SQLiteDatabase db = mDBHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Stays null for the plain table codes, so those queries return ungrouped rows.
        String groupBy = null;
        switch (uriMatcher.match(uri)) {
            case TASK:
                queryBuilder.setTables("tbl_task");
                break;
            case LOG:
                queryBuilder.setTables("tbl_log");
                break;
            case TAG:
                queryBuilder.setTables("tbl_tag");
                break;
            case TASK_LOG:
                // Listing tables with a comma forms a cross product in SQL, so the caller's
                // selection must supply the join condition. Otherwise every task pairs with every
                // log.
                queryBuilder.setTables("tbl_task, tbl_log");
                break;
            case TASK_LOG_TAG:
                queryBuilder.setTables("tbl_task, tbl_log, tbl_tag");
                // Joining tags can repeat a log once per matching tag; grouping on the log id
                // folds those back to one row per log.
                groupBy = "tbl_log._id";
                break;
            case REPORT_TASK:
                queryBuilder.setTables("tbl_task, tbl_log");
                // Report codes group rows so the caller's projection can aggregate per group, here
                // per distinct time_card_id_ref value, and below per tag text or per task color.
                groupBy = "tbl_log.time_card_id_ref";
                break;
            case REPORT_TAG:
                queryBuilder.setTables("tbl_tag, tbl_log");
                groupBy = "tbl_tag.tag";
                break;
            case REPORT_COLOR:
                queryBuilder.setTables("tbl_task, tbl_log");
                groupBy = "tbl_task.color";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        queryBuilder.buildQuery(projection, selection, selectionArgs, groupBy, null, sortOrder, null);
        // Having and limit are passed as null, so the caller controls only the projection,
        // selection, arguments and sort order.
        Cursor cursor = queryBuilder.query(db, projection,
                selection, selectionArgs, groupBy, null, sortOrder);
        // Ties the cursor to the requested URI so a later notifyChange on it from update or delete
        // signals observers to requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Uses the same URI routing and row-id filtering as update, but the RAW_QUERY code is not
        // handled here.
        int rowDeleted = 0;
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case TASK:
                rowDeleted = db.delete("tbl_task", selection, selectionArgs);
                break;
            case TASK_ROW: {
                // Same id handling as in update: "tag/5" deletes only row 5, narrowed further by
                // any caller selection.
                String rowId = uri.getPathSegments().get(1);
                rowDeleted = db.delete("tbl_task",
                        "_id=" + rowId
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            }
            case LOG:
                rowDeleted = db.delete("tbl_log", selection, selectionArgs);
                break;
            case LOG_ROW: {
                String rowId = uri.getPathSegments().get(1);
                rowDeleted = db.delete("tbl_log",
                        "_id=" + rowId
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            }
            case TAG:
                rowDeleted = db.delete("tbl_tag", selection, selectionArgs);
                break;
            case TAG_ROW: {
                String rowId = uri.getPathSegments().get(1);
                rowDeleted = db.delete("tbl_tag",
                        "_id=" + rowId
                                + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
                        selectionArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are told after every matched delete, including one that removed no rows.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowDeleted;
    }

    /**
     * Each contract class pairs a CONTENT_URI with the dir and item MIME strings that getType
     * hands back for the matching code.
     */
    public static final class RawQuery {
        public static final String CONTENT_TYPE = "vnd.pellator.cursor.dir/raw_query";
        public static final String CONTENT_ITEM_TYPE = "vnd.pellator.cursor.item/raw_query";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "raw_query");
    }

    public static final class Task {
        public static final String CONTENT_TYPE = "vnd.pellator.cursor.dir/task";
        public static final String CONTENT_ITEM_TYPE = "vnd.pellator.cursor.item/task";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "task");
    }

    public static final class Log {
        public static final String CONTENT_TYPE = "vnd.pellator.cursor.dir/log";
        public static final String CONTENT_ITEM_TYPE = "vnd.pellator.cursor.item/log";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "log");
    }

    public static final class LogTag {
        public static final String CONTENT_TYPE = "vnd.pellator.cursor.dir/log_tag";
        public static final String CONTENT_ITEM_TYPE = "vnd.pellator.cursor.item/log_tag";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "log_tag");
    }

    public static final class Tag {
        public static final String CONTENT_TYPE = "vnd.pellator.cursor.dir/tag";
        public static final String CONTENT_ITEM_TYPE = "vnd.pellator.cursor.item/tag";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "tag");
    }

    public static final class TaskLog {
        public static final String CONTENT_TYPE = "vnd.pellator.cursor.dir/task_log";
        public static final String CONTENT_ITEM_TYPE = "vnd.pellator.cursor.item/task_log";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "task_log");
    }

    public static final class TaskLogTag {
        public static final String CONTENT_TYPE = "vnd.pellator.cursor.dir/task_log_tag";
        public static final String CONTENT_ITEM_TYPE = "vnd.pellator.cursor.item/task_log_tag";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "task_log_tag");
    }

    /**
     * Report classes map to grouped queries, so getType only ever returns their CONTENT_TYPE.
     */
    public static final class ReportTask {
        public static final String CONTENT_TYPE = "vnd.pellator.cursor.dir/report.task";
        public static final String CONTENT_ITEM_TYPE = "vnd.pellator.cursor.item/report.task";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "report/task");
    }

    public static final class ReportTag {
        public static final String CONTENT_TYPE = "vnd.pellator.cursor.dir/report.tag";
        public static final String CONTENT_ITEM_TYPE = "vnd.pellator.cursor.item/report.tag";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "report/tag");
    }

    public static final class ReportColor {
        public static final String CONTENT_TYPE = "vnd.pellator.cursor.dir/report.color";
        public static final String CONTENT_ITEM_TYPE = "vnd.pellator.cursor.item/report.color";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "report/color");
    }
}
