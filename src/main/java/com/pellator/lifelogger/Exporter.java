/*
 * Writes the app's data to a LifeLogger folder on external storage, either as CSV files of logs or
 * time cards or as a timestamped copy of the SQLite database file. Each public export method
 * checks that external storage is available and then starts the matching AsyncTask. Every task
 * shows a progress dialog on the UI thread, does the file work in doInBackground, then dismisses
 * the dialog and reports the Boolean result as a toast. The tasks share the outer context, the
 * DBAdapter and the two date formats.
 */
package com.pellator.lifelogger;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Exporter {
	private Context context;
	private DBAdapter dbAdapter;
	
	/**
	 * Used for file names, with underscores in place of colons so the name holds no colon; sdf2 is
	 * the readable form written into CSV cells.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
	private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Header rows are built once from string resources, and their order must match the cells each
	 * task fills: eight for logs and three for tasks.
	 */
	private String[] logColumnNames;
	private String[] taskColumnNames;
	
	public Exporter(Context context) {
		this.context = context;
		dbAdapter = new DBAdapter(context);
		taskColumnNames = new String[]{
			context.getString(R.string.color),
			context.getString(R.string.task),
			context.getString(R.string.favorite)};
		logColumnNames = new String[]{
			context.getString(R.string.color),
			context.getString(R.string.task),
			context.getString(R.string.start_time),
			context.getString(R.string.end_time),
			context.getString(R.string.start_time_raw),
			context.getString(R.string.end_time_raw),
			context.getString(R.string.note),
			context.getString(R.string.tag)};
	}

	// /////////////////////////// export to csv /////////////////////////////
	private class ExportLogsToCSVTask extends AsyncTask<String, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(context);

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Exporting database...");
			this.dialog.show();
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected Boolean doInBackground(final String... args) {
			// The result of mkdirs is not checked; if the folder cannot be made, opening the
			// FileWriter throws IOException and the task reports failure.
			File exportDir = new File(Environment.getExternalStorageDirectory(), "LifeLogger");
			if (!exportDir.exists()) {
				exportDir.mkdirs();
			}

			Date date = new Date();
			// Produces a name like logs_yyyy-MM-dd HH_mm_ss.csv, so exports made in different
			// seconds do not overwrite each other.
			String dstName = 
					new StringBuilder("logs_").append(sdf.format(date)).append(".csv").toString();
			File dstFile = new File(exportDir, dstName);
			try {
				CSVWriter cw = new CSVWriter(new FileWriter(dstFile));
				String[] arrStr;
				Cursor cursor;
				int index_color, index_task, index_start_time, index_end_time, index_note, index_tag;
				long start_time, end_time;

				// The header is written even when the cursor is null or empty, so such an export
				// yields a file with only the header row.
				cw.writeNext(logColumnNames);

				// get logs
				cursor = dbAdapter.fetchAllLogsWithTags();
				if (cursor != null && !cursor.isClosed()) {
					// One array is refilled for each row, since writeNext has already written out
					// the previous row.
					arrStr = new String[8];
					index_color = cursor.getColumnIndexOrThrow("color");
					index_task = cursor.getColumnIndexOrThrow("job_name");
					index_start_time = cursor.getColumnIndexOrThrow("start_time");
					index_end_time = cursor.getColumnIndexOrThrow("end_time");
					index_note = cursor.getColumnIndexOrThrow("note");
					index_tag = cursor.getColumnIndexOrThrow("tag");
					if (cursor.moveToFirst()) {
						do {
							// The stored color is an index into Utils.colorNameArray and must lie
							// within its bounds.
							arrStr[0] = Utils.colorNameArray[cursor.getInt(index_color)];
							arrStr[1] = cursor.getString(index_task);
							start_time = cursor.getLong(index_start_time);
							end_time = cursor.getLong(index_end_time);
							// Each time is written twice: formatted in the device's default time
							// zone, and as raw epoch milliseconds that keep full precision.
							arrStr[2] = sdf2.format(new Date(start_time));
							arrStr[3] = sdf2.format(new Date(end_time));
							arrStr[4] = Long.toString(start_time);
							arrStr[5] = Long.toString(end_time);
							arrStr[6] = cursor.getString(index_note);
							arrStr[7] = cursor.getString(index_tag);
							cw.writeNext(arrStr);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}

				// Closing flushes the buffered rows to the file, and it is reached only when no
				// IOException occurred earlier.
				cw.close();

			} catch (IOException e) {
				Log.e("Life", e.getMessage(), e);
				return false;
			}

			return true;
		}

		// can use UI thread here
		@Override
		protected void onPostExecute(final Boolean success) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			if (success) {
				Toast.makeText(context, "Export successful!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "Export failed...", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class ExportTasksToCSVTask extends AsyncTask<String, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(context);

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Exporting database...");
			this.dialog.show();
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected Boolean doInBackground(final String... args) {
			File exportDir = new File(Environment.getExternalStorageDirectory(), "LifeLogger");
			if (!exportDir.exists()) {
				exportDir.mkdirs();
			}

			Date date = new Date();
			String dstName = new StringBuilder("tasks_").append(sdf.format(date)).append(".csv")
					.toString();
			File dstFile = new File(exportDir, dstName);
			try {
				CSVWriter cw = new CSVWriter(new FileWriter(dstFile));
				String[] arrStr;
				Cursor cursor;
				int index_color, index_task;

				cw.writeNext(taskColumnNames);

				// get tasks
				cursor = dbAdapter.fetchAllTimeCards(0);
				if (cursor != null && !cursor.isClosed()) {
					arrStr = new String[3];
					index_color = cursor.getColumnIndexOrThrow("color");
					index_task = cursor.getColumnIndexOrThrow("job_name");

					if (cursor.moveToFirst()) {
						do {
							arrStr[0] = Utils.colorNameArray[cursor.getInt(index_color)];
							arrStr[1] = cursor.getString(index_task);
							cw.writeNext(arrStr);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}

				cw.close();
			} catch (IOException e) {
				Log.e("Life", e.getMessage(), e);
				return false;
			}

			return true;
		}

		// can use UI thread here
		@Override
		protected void onPostExecute(final Boolean success) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}

			if (success) {
				Toast.makeText(context, "Export successful!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "Export failed", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * External storage is checked on the calling thread before the task starts, so when it is
	 * unavailable the user gets only a toast and no file work is done.
	 */
	public void exportLogsToCSV() {
		if (Utils.isExternalStorageAvail()) {
			new ExportLogsToCSVTask().execute();
		} else {
			Toast.makeText(context,"External storage is not available, unable to export data.",
					Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void exportTasksToCSV() {
		if (Utils.isExternalStorageAvail()) {
			new ExportTasksToCSVTask().execute();
		} else {
			Toast.makeText(context,"External storage is not available, unable to export data.",
					Toast.LENGTH_SHORT)
					.show();
		}
	}

	// /////////////////////////// export to sqlite /////////////////////////////
	private class ExportSQLiteFileTask extends AsyncTask<String, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(context);

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Exporting database...");
			this.dialog.show();
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected Boolean doInBackground(final String... args) {
			// The source is the live database file at dbAdapter.getPath().
			File srcFile = new File(dbAdapter.getPath());
			File exportDir = new File(Environment.getExternalStorageDirectory(), "LifeLogger");
			if (!exportDir.exists()) {
				exportDir.mkdirs();
			}

			String srcName = srcFile.getName();
			int dotIndex = srcName.lastIndexOf(".");

			Date date = new Date();
			// Keeps the source name up to its last dot, then appends an underscore, the timestamp
			// and .db. A file named lifelogger.db would become lifelogger_yyyy-MM-dd HH_mm_ss.db,
			// which fits the lifelogger prefix and .db extension that DBManageActivity accepts for
			// restore. A source name without a dot gives dotIndex -1, and substring would then
			// throw.
			String dstName = new StringBuilder(srcName.substring(0, dotIndex)).append("_")
					.append(sdf.format(date)).append(".db").toString();
			File dstFile = new File(exportDir, dstName);
			try {
				// The empty destination file is created before Utils.copyFile fills it, and a
				// failure in either step ends the task with false.
				dstFile.createNewFile();
				Utils.copyFile(srcFile, dstFile);
			} catch (IOException e) {
				Log.e("Life", e.getMessage(), e);
				return false;
			}

			return true;
		}

		// can use UI thread here
		@Override
		protected void onPostExecute(final Boolean success) {
			if (this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
			if (success) {
				Toast.makeText(context, "Export successful!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, "Export failed", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void exportSQLite() {
		if (Utils.isExternalStorageAvail()) {
			new ExportSQLiteFileTask().execute();
		} else {
			Toast.makeText(context,"External storage is not available, unable to export data.",
					Toast.LENGTH_SHORT)
					.show();
		}
	}

}
