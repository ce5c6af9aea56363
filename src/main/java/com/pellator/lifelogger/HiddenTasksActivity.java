/*
 * Lists the time cards fetched with argument 1 and lets the user restore one. Each row binds its
 * card's color balloon, its name and a recovery button tagged with the card's row id. Clicking
 * that button opens a confirmation dialog whose OK calls hideOrShowTask with 0. It then requeries
 * through refreshCardList, which replaces the managed cursor and the adapter's cursor together.
 */
package com.pellator.lifelogger;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class HiddenTasksActivity extends ListActivity implements View.OnClickListener{

	private DBAdapter dbAdapter;
	private Cursor mCursor;
	private CursorAdapter mAdapter;
	private LayoutInflater li;
	/**
	 * These column indexes are static and filled in onCreate before the adapter is created, so
	 * bindView can read them.
	 */
	private static int INDEX_ROW_ID = -1;
	private static int INDEX_COLOR = -1;
	private static int INDEX_JOB_NAME = -1;
	private static int INDEX_ORDER = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hidden_tasks);
		
		dbAdapter = new DBAdapter(this);
		mCursor = dbAdapter.fetchAllTimeCards(1);
		startManagingCursor(mCursor);
		
		INDEX_ROW_ID = mCursor.getColumnIndexOrThrow("_id");
		INDEX_COLOR = mCursor.getColumnIndexOrThrow("color");
		INDEX_JOB_NAME = mCursor.getColumnIndexOrThrow("job_name");
		INDEX_ORDER = mCursor.getColumnIndexOrThrow("_order");
		
		li = getLayoutInflater();
		mAdapter = new CursorAdapter(this, mCursor){
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				ImageView iv_color = (ImageView) view.findViewById(R.id.iv_color);
				iv_color.setImageResource(Utils.balloonBgArray[cursor.getInt(INDEX_COLOR)]);
				
				TextView tv_jobName = (TextView) view.findViewById(R.id.tv_job_name);
				tv_jobName.setText(cursor.getString(INDEX_JOB_NAME));
				
				Button btn_recovery = (Button) view.findViewById(R.id.btn_recovery);
				// The row id is stored as a Long tag, which onClick unboxes to identify the card
				// to restore.
				btn_recovery.setTag(cursor.getLong(INDEX_ROW_ID));
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return li.inflate(R.layout.hidden_tasks_row, null);
			}
		};
		setListAdapter(mAdapter);
	}

	/**
	 * Stops managing the old cursor before closing it, so the activity no longer tracks a closed
	 * cursor. It then registers the fresh cursor and hands it to the adapter, which redraws the
	 * list.
	 */
	private void refreshCardList(){		
		stopManagingCursor(mCursor);
		mCursor.close();
		mCursor = dbAdapter.fetchAllTimeCards(1);
		startManagingCursor(mCursor);
		
		mAdapter.changeCursor(mCursor);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_recovery:
			// Valid only for views whose tag was set in bindView; a view without a Long tag would
			// make this cast fail.
			final long rowId = (Long)view.getTag();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(R.string.show_task);
			builder.setMessage(R.string.show_task_msg);
			// The dialog is created before its buttons are set, so both listeners can refer to the
			// final dialog when dismissing it.
			final AlertDialog dialog = builder.create();
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// 0 makes the task visible again
					dbAdapter.hideOrShowTask(rowId, 0);
					Log.i("test","test");
					dialog.dismiss();
					refreshCardList();
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					dialog.dismiss();
				}
			});
			dialog.show();
			break;
		}
	}
}
