/*
 * Restores the app database by copying a chosen file over the file at dbAdapter.getPath() in a
 * background task. importSQLite stores the source in the srcFile field and then starts the task.
 * The task reads that field on the worker thread, so it must be set before execute runs. A
 * progress dialog covers the copy, and a toast reports success or failure.
 */
package com.pellator.lifelogger;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Importer {
	private Context context;
	private DBAdapter dbAdapter;
	private File srcFile; 

	public Importer(Context context) {
		this.context = context;
		dbAdapter = new DBAdapter(context);
	}
	
	private class ImportSQLiteFileTask extends AsyncTask<String, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(context);

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(context.getString(R.string.exporting_database));
			this.dialog.show();
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected Boolean doInBackground(final String... args) {
			// The destination is the live database path, so the chosen file replaces the app's
			// data, and an IOException makes the task return false.
			File dstFile = new File(dbAdapter.getPath());

			try{
				Utils.copyFile(srcFile, dstFile);
			}catch(IOException e){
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
				Toast.makeText(context, context.getString(R.string.import_successful), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, context.getString(R.string.import_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void importSQLite(File srcFile){
		this.srcFile = srcFile;
		if (Utils.isExternalStorageAvail()) {
			new ImportSQLiteFileTask().execute();
		} else {
			Toast.makeText(
					context,
					context.getString(R.string.external_storage_not_available),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	public void setSrcFile(File src){
		// Stores a new File built from the given file's URI rather than the object passed in.
		srcFile = new File(src.toURI());
	}
}
