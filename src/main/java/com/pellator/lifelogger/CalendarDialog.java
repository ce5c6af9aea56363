/*
 * Shows a month grid in a dialog. When a database adapter is given, the day cells carry bitmaps
 * that OutlineGenerator builds from that month's time-sheet, note or task rows. The constructor
 * loads colors and wires the previous/next buttons and the 42 day cells, then initCalendar creates
 * the MonthDisplayHelper and calls displayCalendar, which repaints every cell. Navigation steps
 * the helper and repaints. Tapping a cell of the shown month reports its date to the listener and
 * closes the dialog.
 */
package com.pellator.lifelogger;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarDialog extends Dialog implements View.OnClickListener {
	private OnDateSetListener onDateSetListener;
	private MonthDisplayHelper calendar;
	private Context context;
	private int color_selected_bg, color_today_text, color_curMonth_text, color_curMonth_bg;
	private int color_otherMonth_text, color_otherMonth_bg, color_sun_bg, color_sun_text;
	private int color_sat_bg, color_sat_text;
	private Resources resources;

	public static final int OUTLINE_NONE= 0;
	public static final int OUTLINE_LOG = 1;
	public static final int OUTLINE_NOTE = 2;
	public static final int OUTLINE_TASK = 3;
	private int outlineType = OUTLINE_NONE;
	private DBAdapter dbAdapter = null;
	/**
	 * Replaced in the constructor by a tenth of the screen height (80 px on an 800 px tall
	 * screen); this is the outline bitmap's height.
	 */
	private int outlinePixels = 50;
	private int outlineWidth = 5; // the width of outline or number of bars
	private OutlineGenerator outlineGenerator;
	/**
	 * Read only in OUTLINE_TASK mode, to select that task's time-sheet rows.
	 */
	private long taskId = -1;
	
	/**
	 * Callback used to notify when a date is selected from the date picker
	 */
	public interface OnDateSetListener {
		void onDateSet(CalendarDialog view, int year, int month, int dayOfMonth);
	}

	public CalendarDialog(Context context, OnDateSetListener onDateSetListener,
			int year, int month, int dayOfMonth,
			DBAdapter dbAdapter, int outlineType, long taskId) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The views must exist before initNavigationButtons and initDayButtons look them up, and
		// initColors must run before initCalendar paints the cells.
		setContentView(R.layout.calendar_dialog);
		this.dbAdapter = dbAdapter;
		this.context = context;
		this.onDateSetListener = onDateSetListener;
		this.resources = context.getResources();
		this.outlineType = outlineType;
		this.taskId = taskId;
		this.outlinePixels = resources.getDisplayMetrics().heightPixels / 10;
		// Created before initColors, which sets its background to white in task mode.
		this.outlineGenerator = new OutlineGenerator();
		this.outlineGenerator.setDirection(OutlineGenerator.VERTICAL);
		initColors();
		initNavigationButtons();
		initDayButtons();
		initCalendar(year, month);
	}
	
	public CalendarDialog(Context context, OnDateSetListener onDateSetListener,
			int year, int month, int dayOfMonth) {
		this(context, onDateSetListener, year, month, dayOfMonth, null, OUTLINE_NONE, -1);
	}
	
	public CalendarDialog(Context context, OnDateSetListener onDateSetListener,
			int year, int month, int dayOfMonth,
			DBAdapter dbAdapter, int outlineType) {
		this(context, onDateSetListener, year, month, dayOfMonth, dbAdapter, outlineType, -1);
	}
	
	/**
	 * Task mode with no listener: a year and month of -1 make initCalendar show the current month,
	 * and with no listener, taps never close the dialog.
	 */
	public CalendarDialog(Context context, DBAdapter dbAdapter, long taskId) {
		this(context, null, -1, -1, -1, dbAdapter, OUTLINE_TASK, taskId);
	}
	
	private void initColors() {
		this.color_selected_bg = resources.getColor(R.color.cal_selected_bg);
		this.color_today_text = resources.getColor(R.color.cal_today_text);
		this.color_curMonth_text = resources.getColor(R.color.cal_cur_month_text);
		this.color_curMonth_bg = resources.getColor(R.color.cal_cur_month_bg);
		this.color_otherMonth_text = resources.getColor(R.color.cal_other_month_text);
		this.color_otherMonth_bg = resources.getColor(R.color.cal_other_month_bg);
		this.color_sun_bg = resources.getColor(R.color.cal_sun_bg);
		this.color_sun_text = resources.getColor(R.color.cal_sun_text);
		this.color_sat_bg = resources.getColor(R.color.cal_sat_bg);
		this.color_sat_text = resources.getColor(R.color.cal_sat_text);
		
		if (this.outlineType == OUTLINE_TASK)
			this.outlineGenerator.setBgColor(Color.WHITE);
	}

	private void initCalendar(int year, int month) {
		if (year == -1 || month == -1) {
			GregorianCalendar now = new GregorianCalendar();
			year = now.get(Calendar.YEAR);
			month = now.get(Calendar.MONTH);
		}
		this.calendar = new MonthDisplayHelper(year, month);
		displayCalendar();
	}

	/**
	 * to init nav buttons
	 */
	private void initNavigationButtons() {
		Button btn_prev = (Button) findViewById(R.id.btn_prev);
		btn_prev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				calendar.previousMonth();
				displayCalendar();
			}
		});

		Button btn_next = (Button) findViewById(R.id.btn_next);
		btn_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				calendar.nextMonth();
				displayCalendar();
			}
		});
	}

	private void initDayButtons() {
		TableLayout tl_calendar = (TableLayout) findViewById(R.id.tl_calendar);

		// Rows 1 to 6 of the table hold the 6x7 day cells and row 0 is the weekday header, hence
		// row + 1.
		for (int row = 0; row <= 5; row++) {
			TableRow trow = (TableRow) tl_calendar.getChildAt(row + 1);
			for (int col = 0; col <= 6; col++) {
				TextView tv = (TextView) trow.getChildAt(col);
				tv.setOnClickListener(this);
			}
		}
	}

	private void displayCalendar() {
		TextView tv_year_month = (TextView) findViewById(R.id.tv_year_month);
		// MonthDisplayHelper months are zero-based, so month index 2 is shown as 3.
		tv_year_month.setText(calendar.getYear() + "." + (calendar.getMonth() + 1));
		
		TableLayout tl_calendar = (TableLayout) findViewById(R.id.tl_calendar);

		TableRow tr_week = (TableRow) tl_calendar.getChildAt(0);

		String week_name[] = context.getResources().getStringArray(R.array.lower_week_names);
		// getWeekStartDay returns a Calendar day constant that starts at 1, so subtracting 1 gives
		// the array offset. With a start day of 2, the header reads names 1 through 6 and then 0.
		int weekStartDayIndex = calendar.getWeekStartDay() - 1;
		for (int i = 0; i < 7; i++) {
			TextView tv = (TextView) tr_week.getChildAt(i);
			tv.setText(week_name[(weekStartDayIndex+i) % 7]);
		}

		// getting current date
		GregorianCalendar now = new GregorianCalendar();
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.add(Calendar.SECOND, -1);
		
		// make an outline array of the current month
		Bitmap[] outlineArray = null;
		
		if (dbAdapter != null) {
			GregorianCalendar cal;
			// monthStart and monthEnd bound the shown month, from the 1st at midnight to the 1st of
			// the next month. cal is moved back so the generator receives the 1st of the shown month.
			cal = new GregorianCalendar(calendar.getYear(), calendar.getMonth(), 1);
			long monthStart = cal.getTimeInMillis();
			cal.add(Calendar.MONTH, +1);
			long monthEnd = cal.getTimeInMillis();
			cal.add(Calendar.MONTH, -1);
			int drawType = OutlineGenerator.DRAW_LINE;
			
			Cursor cursor = null;
			// Only the cursor source differs per mode, and task mode also switches the bitmaps
			// from lines to fills. Any other outline type logs an error and hands the generator a
			// null cursor.
			if (outlineType == OUTLINE_LOG) cursor = dbAdapter.fetchTimeSheet(monthStart, monthEnd);
			else if (outlineType == OUTLINE_NOTE) cursor = dbAdapter.fetchNotes(monthStart, monthEnd);
			else if (outlineType == OUTLINE_TASK) {
				cursor = dbAdapter.fetchTimeSheetByTaskId(monthStart, monthEnd, taskId);
				drawType = OutlineGenerator.DRAW_FILL;
			}
			else Log.e("LifeLogger", "[Calendar dialog] outlineType is None");
			
			this.outlineGenerator.setCursor(cursor);
			this.outlineGenerator.setCalendar(cal);
			this.outlineGenerator.setBitmapSize(this.outlineWidth, this.outlinePixels);
			outlineArray = this.outlineGenerator.generateBitmapArray(drawType);
		}

		for (int row = 0; row <= 5; row++) {
			TableRow trow = (TableRow) tl_calendar.getChildAt(row + 1);
			for (int col = 0; col < 7; col++) {
				TextView tv = (TextView) trow.getChildAt(col);
				int day = calendar.getDayAt(row, col);
				tv.setText(Integer.toString(day));
				
				// For cells from neighbouring months, day belongs to those months, so date is only
				// read inside the isWithinCurrentMonth branch.
				GregorianCalendar date = new GregorianCalendar(calendar.getYear(), calendar.getMonth(), day);
				
				if (calendar.isWithinCurrentMonth(row, col)) {
					// change text color
					if (date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) tv.setTextColor(this.color_sun_text);
					else if (date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) tv.setTextColor(this.color_sat_text);
					else tv.setTextColor(this.color_curMonth_text);

					// change background color
					if (date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) tv.setBackgroundColor(this.color_sun_bg);
					else if (date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) tv.setBackgroundColor(this.color_sat_bg);
					else tv.setBackgroundColor(color_curMonth_bg);
					
					// add outlines
					if (outlineArray != null) {
						// outlineArray[day-1] maps day 1 to element 0; it is only read for cells
						// of the shown month.
						Drawable outline = new BitmapDrawable(outlineArray[day-1]);
						outline.setBounds(0, 0, outlineWidth, outlinePixels);
						tv.setCompoundDrawablePadding(0);
						// In task mode the bitmap replaces the cell background, covering the
						// weekday color set above; otherwise it is drawn to the right of the
						// number.
						if (outlineType == OUTLINE_TASK)
							tv.setBackgroundDrawable(outline);
						else tv.setCompoundDrawables(null, null, outline, null);
					}
				} else{
					// The same cells are reused on every month change, so an outline from a
					// previous month is removed here; in task mode the background color below
					// replaces it.
					tv.setCompoundDrawables(null, null, null, null); // initialize outline
					tv.setTextColor(color_otherMonth_text);
					tv.setBackgroundColor(color_otherMonth_bg);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.day:
			// Each cell's tag holds its row-major index from 0 to 41, so 16 maps to row 2, column
			// 2. Cells outside the shown month, or taps with no listener, do nothing.
			int index = Integer.parseInt((String)v.getTag());
			int row = index / 7;
			int col = index % 7;
			if (calendar.isWithinCurrentMonth(row, col) && onDateSetListener != null) {
				onDateSetListener.onDateSet(this, calendar.getYear(), calendar.getMonth(), calendar.getDayAt(row, col));
				this.dismiss();
			}
			break;
		}
	}
}
