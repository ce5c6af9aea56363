/*
 * Binds rows of a database cursor to note_row list items for a list view. The constructor resolves
 * the six column indexes once and reads the interval threshold and the time format from the
 * default shared preferences. getView moves the cursor to the requested position and fills the
 * row's colour header, start time, job name, note and edit-icon tag. Each inflated row carries a
 * ViewHolder in its tag, so a recycled view skips the findViewById lookups. getCount always
 * follows whichever cursor is current.
 */
package com.pellator.lifelogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NoteAdapter extends BaseAdapter {
	
    private Context context = null;
    private Resources resources = null;
    private LayoutInflater inflater = null;
    private Cursor cursor = null;
    private SimpleDateFormat timeFormat = null;
    
    /**
     * These indexes are static, so every NoteAdapter instance shares them and the constructor that
     * ran last sets them.
     */
    private static int INDEX_ROW_ID = -1;
	private static int INDEX_JOB_NAME = -1;
	private static int INDEX_START_TIME = -1;
	private static int INDEX_END_TIME = -1;
	private static int INDEX_COLOR_INDEX = -1;
	private static int INDEX_NOTE = -1;
	
	/**
	 * Held in milliseconds; the default of 10 minutes is 600000, and the constructor replaces it
	 * with the preference value.
	 */
	private int intervalThreshold = 10 * 60 * 1000;

    public NoteAdapter(Context context, Cursor cursor) {
    	this.context = context;
    	resources = context.getResources();
    	inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
    	this.cursor = cursor;
    	// getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks any of these
    	// columns, so a query without them fails here rather than in getView.
    	INDEX_ROW_ID = cursor.getColumnIndexOrThrow("_id");
		INDEX_JOB_NAME = cursor.getColumnIndexOrThrow("job_name");
		INDEX_START_TIME = cursor.getColumnIndexOrThrow("start_time");
		INDEX_END_TIME = cursor.getColumnIndexOrThrow("end_time");
		INDEX_COLOR_INDEX = cursor.getColumnIndexOrThrow("color");
		INDEX_NOTE = cursor.getColumnIndexOrThrow("note");
		
		
		// The interval preference is a string of minutes converted to milliseconds, so the default
		// "10" gives 10*60*1000 = 600000 and a non-numeric value makes parseInt throw
		// NumberFormatException; the time-format preference becomes a SimpleDateFormat pattern,
		// with "[H:mm]" as the default.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Set Minimum Interval
		intervalThreshold = Integer.parseInt(pref.getString(context.getString(R.string.key_interval_threshold), "10")) * 60 * 1000;
		// Set Time format
		timeFormat = new SimpleDateFormat(pref.getString(context.getString(R.string.key_time_format), "[H:mm]"));
    }
    
	@Override
	public int getCount() {
		// The row count comes from the cursor currently held, which setCursor can replace.
		return cursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// When convertView is null, a fresh row is inflated and gets a new ViewHolder; a recycled
		// view already carries one in its tag.
		ViewGroup view = (ViewGroup)convertView;
		if (convertView==null) {
			view = (ViewGroup)inflater.inflate(R.layout.note_row, null);
			
			ViewHolder holder = new ViewHolder();
            view.setTag(holder);
            
            holder.vg_row_header = (ViewGroup)view.findViewById(R.id.vg_row_header);
            holder.tv_job_name = (TextView)view.findViewById(R.id.tv_job_name);
            holder.tv_start_time = (TextView)view.findViewById(R.id.tv_start_time);
            holder.tv_note = (TextView)view.findViewById(R.id.tv_note);
            holder.iv_edit = (ImageView)view.findViewById(R.id.iv_edit);
		}
		
        ViewHolder holder = (ViewHolder)view.getTag();
        
		// On a closed cursor the row is returned without being refilled.
		if (!cursor.isClosed()) {
			cursor.moveToPosition(position);
			int colorIndex = cursor.getInt(INDEX_COLOR_INDEX);
			// The stored colour value indexes Utils.balloonBgArray directly, so it must lie within
			// that array's bounds.
			holder.vg_row_header.setBackgroundResource(Utils.balloonBgArray[colorIndex]);
			
			String job_name = cursor.getString(INDEX_JOB_NAME);
			String note = cursor.getString(INDEX_NOTE);
			
			// Set start time
			long startTime = cursor.getLong(INDEX_START_TIME);
			holder.tv_start_time.setText(timeFormat.format(new Date(startTime)));
			// The record's _id travels with the edit icon as a Long tag, so whatever handles that
			// view can tell which row it belongs to.
			holder.iv_edit.setTag(Long.valueOf(cursor.getLong(INDEX_ROW_ID)));
			
			holder.tv_job_name.setText(job_name);
			holder.tv_note.setText(note);
		}
		
		return view;
	}
	
	/**
	 * Column indexes are not re-read here, so the new cursor must expose the same columns at the
	 * same positions.
	 */
	public void setCursor(Cursor cursor){
		this.cursor = cursor;
	}
	
	/**
	 * Caches one row's child views, so a row's lookups happen only once, when it is inflated.
	 */
	class ViewHolder {
		ViewGroup vg_row_header;
		TextView tv_job_name;
		TextView tv_start_time;
		TextView tv_note;
		ImageView iv_edit;
    }
}
