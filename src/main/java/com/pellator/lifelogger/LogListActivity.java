/*
 * Lists the time logs of one selected day, from its local midnight to the next, with a thin
 * outline bitmap drawn above the list. The day lives in calendar and changes through the previous
 * and next buttons or a calendar dialog. Each change, and each return to the screen through
 * onResume, goes through loadAndDisplay, which swaps the cursor and rebuilds the adapter. Row
 * controls open LogEditActivity in insert, interval or default mode, or delete a log after
 * confirmation, passing ids through the views' tags.
 */
package com.pellator.lifelogger;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class LogListActivity extends ListActivity implements View.OnClickListener {
	private static final int DIALOG_DATE_PICKER = 1, DIALOG_DELETE = 2;
	
	private DBAdapter dbAdapter;
	/**
	 * Holds 00:00 of the selected day; day changes only touch date fields, so it stays at
	 * midnight.
	 */
	private GregorianCalendar calendar;
	private LogListAdapter tsAdapter;
	private Cursor cursor;
	private TextView btn_select_day;
	/**
	 * Screen density, passed to the list adapter.
	 */
	private float density = 1f;
	private AdManager adManager = null;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_list);
		// Building calendar from year, month and date alone gives 00:00:00.000 of today.
		GregorianCalendar cal_temp = new GregorianCalendar();
		cal_temp.set(Calendar.HOUR_OF_DAY, 0);
		cal_temp.set(Calendar.MINUTE, 0);
		cal_temp.set(Calendar.SECOND, 0);
		calendar = new GregorianCalendar(cal_temp.get(Calendar.YEAR), 
				cal_temp.get(Calendar.MONTH), cal_temp.get(Calendar.DATE));
		dbAdapter = new DBAdapter(this);
		btn_select_day = (TextView)findViewById(R.id.btn_select_day);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		density = metrics.density;
		
		adManager = new AdManager(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading here also shows changes made in LogEditActivity once it returns.
		loadAndDisplay();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		adManager.destroy();
	}

	private void loadAndDisplay() {
		btn_select_day.setText(Utils.getDateString(calendar));
		
		// The previous cursor is released from activity management before it is closed and
		// replaced.
		if(cursor != null && !cursor.isClosed()) {
			stopManagingCursor(cursor);
			cursor.close();
			cursor = null;
		}
		// Logs of the selected day, up to the next midnight
		GregorianCalendar nextDay = (GregorianCalendar) calendar.clone();
		nextDay.add(GregorianCalendar.DATE, 1);
		cursor = dbAdapter.fetchTimeSheet(calendar.getTimeInMillis(), nextDay.getTimeInMillis());
		startManagingCursor(cursor);
		ImageView iv_outline = (ImageView) findViewById(R.id.iv_outline);
		OutlineGenerator outlineGenerator = new OutlineGenerator();
		// The bitmap spans the full screen width, and the outline is built from the same cursor
		// and day as the list.
		outlineGenerator.setBitmapSize(getResources().getDisplayMetrics().widthPixels, 3);
		outlineGenerator.setCursor(cursor);
		outlineGenerator.setCalendar(calendar);
		iv_outline.setImageBitmap(outlineGenerator.generateBitmap());
		
		// A new adapter is built for each new cursor, and it is not swapped into the old adapter.
		tsAdapter = new LogListAdapter(this, cursor, dbAdapter, density);
		setListAdapter(tsAdapter);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.btn_insert:
			{
				Intent intent = new Intent(this, LogEditActivity.class);
				// Insert mode starts both times at midnight of the selected day.
				intent.putExtra(getString(R.string.key_edit_type), LogEditActivity.EDIT_TYPE_INSERT);
				intent.putExtra(getString(R.string.key_edit_date), calendar.getTimeInMillis());
				startActivity(intent);
				break;
			}
			case R.id.btn_prev_day:
				// Steps one day back and reloads.
				calendar.add(GregorianCalendar.DATE, -1);
				loadAndDisplay();
				break;
			case R.id.btn_select_day:
				new CalendarDialog(this, new CalendarDialog.OnDateSetListener() {
					@Override
					public void onDateSet(CalendarDialog view, int year, int month, int date) {
	    				// Only the date fields change, so calendar keeps its midnight time.
	    				LogListActivity.this.calendar.set(Calendar.YEAR, year);
	    				LogListActivity.this.calendar.set(Calendar.MONTH, month);
	    				LogListActivity.this.calendar.set(Calendar.DATE, date);
	    				loadAndDisplay();
					}
				}
				, calendar.get(Calendar.YEAR)
				, calendar.get(Calendar.MONTH)
				, calendar.get(Calendar.DATE)
				, dbAdapter
				, CalendarDialog.OUTLINE_LOG).show();
				break;
			case R.id.btn_next_day:
				calendar.add(GregorianCalendar.DATE, 1);
				loadAndDisplay();
				break;
			case R.id.btn_fill_interval_left:
			case R.id.btn_fill_interval_right:{
				// The view's tag holds the ids of the logs before and after the gap, in the order
				// LogEditActivity reads them.
				long [] ids = (long[])view.getTag();
				Intent intent = new Intent(this, LogEditActivity.class);
				intent.putExtra(getString(R.string.key_row_id), ids);
				intent.putExtra(getString(R.string.key_edit_type), LogEditActivity.EDIT_TYPE_INTERVAL);
				startActivity(intent);
			}
				break;
			case R.id.iv_delete_log: {
				// The row's tag holds the log id as a Long.
				final long deletedLogId = (Long) view.getTag();
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_delete);
				builder.setTitle(R.string.delete);
				builder.setMessage(R.string.delete_log_msg);
				AlertDialog deleteDialog = builder.create();
				deleteDialog.setButton(AlertDialog.BUTTON1, getString(android.R.string.ok), 
						new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which){
    					// Reloading after the delete drops the row from both the list and the
    					// outline.
    					dbAdapter.deleteLog(deletedLogId);
    					loadAndDisplay();
    					dialog.dismiss();
	                }
	        	});
				deleteDialog.setButton(AlertDialog.BUTTON2, getString(android.R.string.cancel), 
	        		new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which){
	    				dialog.dismiss();
	                }
	        	});
				deleteDialog.show();
			}
				break;
			case R.id.iv_edit_log: {
				final long id = (Long) view.getTag();
				Intent intent = new Intent(this, LogEditActivity.class);
				// A single id goes under the same key that the interval case uses for its two-id
				// array.
				intent.putExtra(getString(R.string.key_row_id), id);
				intent.putExtra(getString(R.string.key_edit_type), LogEditActivity.EDIT_TYPE_DEFAULT);
				startActivity(intent);
			}
				break;
		}
	}
}
