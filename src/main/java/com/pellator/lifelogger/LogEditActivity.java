/*
 * Edits one time-log row, or creates one, on a form whose mode comes from the launching intent:
 * default loads an existing log by id, interval prefills the gap between two logs, and insert
 * starts both times at a given instant. onCreate fills the task spinner, the tag suggestions and
 * the start and end calendars. The date and time pickers then change cal_start and cal_end in
 * place and relabel their buttons. Tag edits are only staged in memory in three lists, and they
 * are written together with the log itself when OK is pressed, after which the activity finishes.
 */
package com.pellator.lifelogger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class LogEditActivity extends Activity implements View.OnClickListener {
	/**
	 * Edit modes are read from the intent extra under key_edit_type; any unknown value is handled
	 * like EDIT_TYPE_DEFAULT.
	 */
	public static final int EDIT_TYPE_DEFAULT = 0, EDIT_TYPE_INTERVAL = 1, EDIT_TYPE_INSERT = 2;
	private static final int DIALOG_DELETE = 1;
	
	private DBAdapter dbAdapter;
	/**
	 * Row id of the log being edited; it is only set in default mode, where it is read with -1 as
	 * the fallback.
	 */
	private long logId;
	/**
	 * Ids of the logs on either side of the gap in interval mode; the new log's start is the end
	 * of prevLogId and its end is the start of nextLogId.
	 */
	private long prevLogId, nextLogId;
	private int position;
	private int editType;
	/**
	 * Start and end of the log. An end whose millisecond value is 0 is treated as absent: the end
	 * buttons are disabled and OK skips the start-before-end check.
	 */
	private GregorianCalendar cal_start, cal_end;
	/**
	 * Task rows behind the spinner; a spinner position is used directly as a row position in this
	 * cursor, so both must keep the same order.
	 */
	private Cursor taskCursor;
	private SimpleDateFormat dateFormat, timeFormat; 
	
	private Spinner sp_title;
	private Button btn_start_date, btn_start_time, btn_end_date, btn_end_time;
	private View v_color;
	private ViewGroup vg_tags;
	private AutoCompleteTextView act_tag;
	private EditText et_note;
	private TextView tv_prev_end_time, tv_next_start_time;
	
	/**
	 * Column indexes stay -1 until they are read from a cursor in onCreate. Interval mode sets
	 * only the start and end indexes, and insert mode sets none.
	 */
	private int INDEX_NAME = -1, INDEX_START_TIME = -1, INDEX_END_TIME = -1, INDEX_NOTE = -1, INDEX_COLOR = -1;
	/**
	 * Tags stored for the log when it was opened; pending changes against them go to the two lists
	 * below.
	 */
	private ArrayList<String> tagList = new ArrayList<String>();
	/**
	 * addedTagList holds new tags to insert and removedTagList holds stored tags to delete on OK;
	 * registTag and removeTag move a tag between them, so a tag never sits in both.
	 */
	private ArrayList<String> addedTagList = new ArrayList<String>(), removedTagList = new ArrayList<String>();
	/**
	 * Tag whose delete control was tapped last; the delete dialog reads it when the user confirms.
	 */
	private String selectedTag = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.log_edit);
		dbAdapter = new DBAdapter(this);
		
		dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		timeFormat = new SimpleDateFormat("HH:mm");
		
		cal_start = new GregorianCalendar();
		cal_end = new GregorianCalendar();
		
		sp_title = (Spinner) findViewById(R.id.sp_title);
		btn_start_date = (Button) findViewById(R.id.btn_start_date);
		btn_start_time = (Button) findViewById(R.id.btn_start_time);
		btn_end_date = (Button) findViewById(R.id.btn_end_date);
		btn_end_time = (Button) findViewById(R.id.btn_end_time);
		v_color = findViewById(R.id.v_color);
		vg_tags = (ViewGroup) findViewById(R.id.vg_tags);
		act_tag = (AutoCompleteTextView) findViewById(R.id.act_tag);
		et_note = (EditText) findViewById(R.id.et_note);
		
		// All known tags feed the auto-complete suggestions, and the cursor is closed once they
		// are copied into the array.
		Cursor cursor = dbAdapter.fetchAllTags();
		if(cursor != null) {
			String tags [] = new String [cursor.getCount()];
			int INDEX_TAG = cursor.getColumnIndexOrThrow("tag");
			for(int i = 0;i < tags.length;i++) {
				cursor.moveToPosition(i);
				tags[i] = cursor.getString(INDEX_TAG);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, tags);
			act_tag.setAdapter(adapter);
			cursor.close();
		}
		// This must run before the mode switch, because the default branch walks taskCursor to
		// select the log's task.
		initSpinner();
		
		Intent intent = getIntent();
		editType = intent.getIntExtra(getString(R.string.key_edit_type), EDIT_TYPE_DEFAULT);
		switch(editType) {
		case EDIT_TYPE_INTERVAL:
			// Expects exactly two ids: the previous log first, then the next log.
			long [] ids = intent.getLongArrayExtra(getString(R.string.key_row_id));
			prevLogId = ids[0];
			nextLogId = ids[1];
			Cursor prevCursor = dbAdapter.fetchTimeSheet(prevLogId);
			prevCursor.moveToFirst();
			Cursor nextCursor = dbAdapter.fetchTimeSheet(nextLogId);
			nextCursor.moveToFirst();
			// The indexes come from nextCursor and are applied to both cursors, since both come
			// from the same fetchTimeSheet query.
			INDEX_START_TIME = nextCursor.getColumnIndexOrThrow("start_time");
			INDEX_END_TIME = nextCursor.getColumnIndexOrThrow("end_time");
			cal_start.setTimeInMillis(prevCursor.getLong(INDEX_END_TIME));
			cal_end.setTimeInMillis(nextCursor.getLong(INDEX_START_TIME));
			prevCursor.close();
			nextCursor.close();
			break;
		case EDIT_TYPE_INSERT:
			// Both times start at the passed instant, or at the current time if none is passed, so
			// the user must move one of them before OK accepts the range.
			long editDate = intent.getLongExtra(getString(R.string.key_edit_date), System.currentTimeMillis());
			cal_start.setTimeInMillis(editDate);
			cal_end.setTimeInMillis(editDate);
			break;
		case EDIT_TYPE_DEFAULT:
		default:
			logId = intent.getLongExtra(getString(R.string.key_row_id), -1L);
			Cursor logCursor = dbAdapter.fetchTimeSheet(logId);
			logCursor.moveToFirst();
			INDEX_NAME = logCursor.getColumnIndexOrThrow("job_name");
			INDEX_START_TIME = logCursor.getColumnIndexOrThrow("start_time");
			INDEX_END_TIME = logCursor.getColumnIndexOrThrow("end_time");
			INDEX_NOTE = logCursor.getColumnIndexOrThrow("note");
			INDEX_COLOR = logCursor.getColumnIndexOrThrow("color");
			int INDEX_TIME_CARD_ID_REF = logCursor.getColumnIndexOrThrow("time_card_id_ref");
			cal_start.setTimeInMillis(logCursor.getLong(INDEX_START_TIME));
			cal_end.setTimeInMillis(logCursor.getLong(INDEX_END_TIME));
			et_note.setText(logCursor.getString(INDEX_NOTE));
			long taskId = logCursor.getLong(INDEX_TIME_CARD_ID_REF);
			logCursor.close();

			// Find the spinner position of the log's task
			int position = 0;
			// Walks the task rows, comparing column 0 with the log's task id; position counts the
			// rows passed before a match, so a match on the third row gives 2.
			taskCursor.moveToFirst();
			while(true) {
				if(taskCursor.getLong(0) == taskId)
					break;
				position++;
				if(!taskCursor.moveToNext()) 
					break;
			}
			sp_title.setSelection(position);
			
			// Stored tags are shown and kept in tagList, so that removing one later queues a
			// delete in removedTagList instead of just dropping it.
			Cursor tagCursor = dbAdapter.fetchTags(logId);
			if(tagCursor != null) {
				if(tagCursor.getCount() > 0) {
					tagCursor.moveToFirst();
					int index = tagCursor.getColumnIndexOrThrow("tag");
					do {
						String tag = tagCursor.getString(index);
						displayTagView(tag);
						tagList.add(tag);
					}while(tagCursor.moveToNext());
				}
				tagCursor.close();
			}
			break;

		}
		btn_start_date.setText(dateFormat.format(cal_start.getTime()));
		btn_start_time.setText(timeFormat.format(cal_start.getTime()));
		// An end of 0 leaves the end buttons disabled and unlabeled, so no end can be picked.
		if(cal_end.getTimeInMillis() == 0) {
			btn_end_date.setEnabled(false);
			btn_end_time.setEnabled(false);
		}else {
			btn_end_date.setText(dateFormat.format(cal_end.getTime()));
			btn_end_time.setText(timeFormat.format(cal_end.getTime()));
		}
	}
	 
		
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		// Confirms removal of the tag in selectedTag. showDialog reuses this dialog, so the
		// listener reads the field when it is clicked instead of capturing a tag here.
		case DIALOG_DELETE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_delete);
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(getString(R.string.delete_log_msg));
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeTag(selectedTag);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	public void initSpinner() {
		// startManagingCursor ties this cursor to the activity's lifecycle.
		taskCursor = dbAdapter.fetchAllTimeCards(0);
		startManagingCursor(taskCursor);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_spinner_item, taskCursor, new String[] {
						"job_name" }, new int[] { android.R.id.text1 });
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_title.setAdapter(adapter);
		sp_title.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The color column holds an index into Utils.balloonBgArray.
				int index = taskCursor.getColumnIndexOrThrow("color");
				// The color is read from the selected position's row.
				taskCursor.moveToPosition(position);
				v_color.setBackgroundResource(Utils.balloonBgArray[taskCursor.getInt(index)]);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}
		
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.iv_delete:
			selectedTag = (String) view.getTag();
			showDialog(DIALOG_DELETE);
			break;
		case R.id.btn_ok:
			// Rejects a start that equals or follows the end, unless the end is 0.
			if(cal_end.getTimeInMillis() != 0 && (cal_start.after(cal_end) || cal_start.equals(cal_end))) {
				Toast.makeText(this, getString(R.string.invalid_time), Toast.LENGTH_SHORT).show();
				return;
			}
			// The selected spinner position is used as the row position from which the task's _id
			// is read.
			taskCursor.moveToPosition(sp_title.getSelectedItemPosition());
			int INDEX_ROW_ID = taskCursor.getColumnIndexOrThrow("_id");
			long taskId = taskCursor.getLong(INDEX_ROW_ID);
			switch(editType) {
			case EDIT_TYPE_INTERVAL:
			case EDIT_TYPE_INSERT:
				// Interval and insert modes create a new row. There are no stored tags in these
				// modes, so removedTagList stays empty and needs no work.
				long newLogId = dbAdapter.insertLog(taskId, cal_start.getTimeInMillis(), cal_end.getTimeInMillis(), et_note.getText().toString());
				// The tags go under the id of the newly inserted log.
				for(String tag : addedTagList)
					dbAdapter.insertTag(newLogId, tag);
				break;
			default:
				// Default mode overwrites the existing row and then applies the staged tag inserts
				// and deletes.
				dbAdapter.updateLog(logId, taskId, cal_start.getTimeInMillis(), cal_end.getTimeInMillis(), et_note.getText().toString());
				for(String tag : addedTagList)
					dbAdapter.insertTag(logId, tag);
				for(String tag : removedTagList)
					dbAdapter.deleteTag(logId, tag);
				break;
			}
			finish();
			break;
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_start_date:
			DatePickerDialog dateDlg = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int date) {
					cal_start.set(Calendar.YEAR, year);
					cal_start.set(Calendar.MONTH, month);
					cal_start.set(Calendar.DATE, date);
					btn_start_date.setText(dateFormat.format(cal_start.getTime()));
				}
			}, cal_start.get(Calendar.YEAR), cal_start.get(Calendar.MONTH), cal_start.get(Calendar.DATE));
			dateDlg.show();
			break;
		case R.id.btn_start_time:
			TimePickerDialog timeDlg = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker picker, int hour, int min) {
					cal_start.set(Calendar.HOUR_OF_DAY, hour);
					cal_start.set(Calendar.MINUTE, min);
					btn_start_time.setText(timeFormat.format(cal_start.getTime()));
				}
			}, cal_start.get(Calendar.HOUR_OF_DAY), cal_start.get(Calendar.MINUTE), false);
			timeDlg.show();
			break;
		case R.id.btn_end_date:
			DatePickerDialog dateDlg2 = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int date) {
					cal_end.set(Calendar.YEAR, year);
					cal_end.set(Calendar.MONTH, month);
					cal_end.set(Calendar.DATE, date);
					btn_end_date.setText(dateFormat.format(cal_end.getTime()));
				}
			}, cal_end.get(Calendar.YEAR), cal_end.get(Calendar.MONTH), cal_end.get(Calendar.DATE));
			dateDlg2.show();
			break;
		case R.id.btn_end_time:
			TimePickerDialog timeDlg2 = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker picker, int hour, int min) {
					cal_end.set(Calendar.HOUR_OF_DAY, hour);
					cal_end.set(Calendar.MINUTE, min);
					btn_end_time.setText(timeFormat.format(cal_end.getTime()));
				}
			}, cal_end.get(Calendar.HOUR_OF_DAY), cal_end.get(Calendar.MINUTE), false);
			timeDlg2.show();
			break;
		case R.id.btn_regist_tag :
			// The input is trimmed; registTag ignores an empty result or a duplicate, and the
			// field is cleared either way.
			String tag = act_tag.getText().toString().trim();
			registTag(tag);
			act_tag.setText("");
			break;
		}
	}
	
	/**
	 * Example: if stored tag "work" was removed, registering "work" again takes it out of
	 * removedTagList and shows it, so OK leaves it unchanged; a new tag "home" goes into
	 * addedTagList.
	 */
	private void registTag(String tag) {
		if(tag.equals("") || addedTagList.contains(tag) || (tagList.contains(tag) && !removedTagList.contains(tag)))
			return;
		if(removedTagList.remove(tag)) 	// Recovery
			displayTagView(tag);
		else {
			addedTagList.add(tag);
			displayTagView(tag);
		}
	}
	
	/**
	 * A newly added tag is simply forgotten, a stored tag is queued for deletion, and a tag in
	 * neither list is ignored.
	 */
	private void removeTag(String tag) {
		if(addedTagList.contains(tag)) {
			addedTagList.remove(tag);
			undisplayTagView(tag);
		}else if(tagList.contains(tag)) {
			removedTagList.add(tag);
			undisplayTagView(tag);
		}
	}
	
	/**
	 * The activity is the tag view's delete listener, so its delete control reaches onClick.
	 */
	private void displayTagView(String tag) {
		TagView t_tag = new TagView(this);
		t_tag.setText(tag);
		t_tag.setOnDeleteClickListener(this);
		TagCloudLayout.LayoutParams cparams = new TagCloudLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Margins are raw pixel values.
		cparams.rightMargin = 10;
		cparams.bottomMargin = 5;
		vg_tags.addView(t_tag, cparams);
	}
	
	private void undisplayTagView(String tag) {
		// Removes only the first child whose text equals the tag; every child is cast to TagView.
		for(int i = 0;i < vg_tags.getChildCount();i++) {
			TagView t_tag = (TagView)vg_tags.getChildAt(i);
			if(t_tag.getText().toString().equals(tag)) {
				vg_tags.removeViewAt(i);
				break;
			}
		}
	}
}
