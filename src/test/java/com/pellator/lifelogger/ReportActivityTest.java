/*
 * Builds ReportActivity on a database with three logs today and one yesterday. It checks the task,
 * tag and colour reports, the date range set by presets or the calendar, and the sliding builder
 * drawer. It also checks that the report sits above the drawer handle and reads the pie chart's
 * pixels. Each report is generated by opening the builder, choosing spinner entries and pressing
 * generate, and every click is followed by idling the main looper. The controller is kept so tests
 * can pause and resume the activity and see that the report survives.
 */
package com.pellator.lifelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportActivityTest {
	private static final long MIN = 60000L;
	private ActivityController<ReportActivity> controller;
	private ReportActivity activity;
	private GregorianCalendar today;

	@Before
	public void setUp() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.insertTask("A", 0);
		db.insertTask("B", 1);
		GregorianCalendar now = new GregorianCalendar();
		today = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
		long t = today.getTimeInMillis();
		// Today A has 1:00–2:00 and 3:00–3:30 tagged t1 and B has 2:00–2:30 tagged t2, so A holds
		// 90 and B 30 of 120 minutes, 75% and 25%. The last log is yesterday 22:00–23:00 for B.
		db.insertTag(db.insertLog(1, t + 60 * MIN, t + 120 * MIN, ""), "t1");
		db.insertTag(db.insertLog(2, t + 120 * MIN, t + 150 * MIN, ""), "t2");
		db.insertTag(db.insertLog(1, t + 180 * MIN, t + 210 * MIN, ""), "t1");
		db.insertLog(2, t - 120 * MIN, t - 60 * MIN, "");
		controller = Robolectric.buildActivity(ReportActivity.class).setup();
		activity = controller.get();
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Joins each row as title, colon, time text and semicolon, so a whole report is compared as
	 * one string.
	 */
	private String rows() {
		ListView list = activity.getListView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			sb.append(text(row, R.id.tv_title)).append(": ").append(text(row, R.id.tv_time_and_percent)).append("; ");
		}
		return sb.toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * By the labels the tests see, query type 0 is Task, 1 is Tag and 2 is the colour report.
	 */
	private void generate(int queryType) {
		click(R.id.btn_query_builder);
		((Spinner) activity.findViewById(R.id.sp_query_type)).setSelection(queryType);
		click(R.id.btn_generate);
	}

	@Test
	public void todaysTotalsPerTaskAsABarList() {
		assertEquals("Task", text(activity.getWindow().getDecorView(), R.id.tv_query_type));
		assertEquals("A: 1h 30m / 75.0%; B: 0h 30m / 25.0%; ", rows());
		// 2 items counts the two task rows, not the three logs.
		assertEquals("Total 2h 0m, 2 items", text(activity.getWindow().getDecorView(), R.id.tv_total));
	}

	@Test
	public void tagAndColourReportsAreKeptWhenTheTabReturns() {
		generate(1);
		assertEquals("Tag", text(activity.getWindow().getDecorView(), R.id.tv_query_type));
		assertEquals("t1: 1h 30m / 75.0%; t2: 0h 30m / 25.0%; ", rows());
		// The report is still shown after the activity pauses and resumes.
		controller.pause().resume();
		assertEquals("t1: 1h 30m / 75.0%; t2: 0h 30m / 25.0%; ", rows());

		generate(2);
		controller.pause().resume();
		// The colour rows split the same 120 minutes as the task report, A's 90 under one label
		// and B's 30 under the other.
		assertEquals("Fun and useful: 1h 30m / 75.0%; Useful: 0h 30m / 25.0%; ", rows());
	}

	@Test
	public void durationPresetsAndPickedDatesSetTheRange() {
		click(R.id.btn_query_builder);
		((Spinner) activity.findViewById(R.id.sp_duration)).setSelection(0);
		// The spinner selection reaches its listener only when the looper runs, so idle before
		// generating.
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.btn_generate);
		// Preset 0 gives a range that holds yesterday's B log and none of today's.
		assertEquals("B: 1h 0m / 100.0%; ", rows());
		assertEquals("Total 1h 0m, 1 items", text(activity.getWindow().getDecorView(), R.id.tv_total));

		click(R.id.btn_query_builder);
		pickFirstStartDay();
		click(R.id.btn_generate);
		// The start date picked from the calendar is the first of this month.
		today.set(Calendar.DATE, 1);
		String first = new SimpleDateFormat("yyyy/MM/dd").format(today.getTime());
		assertTrue(text(activity.getWindow().getDecorView(), R.id.tv_query_date).startsWith(first + " ~ "));
	}

	/**
	 * Skips the grid's first row and clicks the first cell reading 1, which is this month's first
	 * because earlier cells hold the previous month's last days.
	 */
	private void pickFirstStartDay() {
		click(R.id.btn_start_date);
		TableLayout grid = (TableLayout) ShadowDialog.getLatestDialog().findViewById(R.id.tl_calendar);
		for (int i = 0; i < 42; i++) {
			TextView cell = (TextView) ((ViewGroup) grid.getChildAt(i / 7 + 1)).getChildAt(i % 7);
			if (cell.getText().toString().equals("1")) {
				cell.performClick();
				break;
			}
		}
	}

	/**
	 * Touches the handle's centre through the root view with a down and an up 10 ms apart, then
	 * advances the clock by a second so the drawer animation ends.
	 */
	private void tapHandle() {
		View handle = activity.findViewById(R.id.btn_query_builder_handle);
		int[] at = new int[2];
		handle.getLocationInWindow(at);
		float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
		View root = activity.getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void theHandleOpensTheBuilderOnCopiesOfTheRange() {
		String shown = text(activity.getWindow().getDecorView(), R.id.tv_query_date);
		tapHandle();
		assertTrue(((SlidingDrawer) activity.findViewById(R.id.sd_query_builder)).isOpened());
		pickFirstStartDay();
		// Back closes the drawer without generating, so the picked start date is dropped.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		tapHandle();
		click(R.id.btn_generate);
		// The shown range is unchanged, because the dropped pick was made on a copy of the range.
		assertEquals(shown, text(activity.getWindow().getDecorView(), R.id.tv_query_date));

		tapHandle();
		((Spinner) activity.findViewById(R.id.sp_duration)).setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		click(R.id.btn_generate);
		assertEquals("B: 1h 0m / 100.0%; ", rows());
	}

	@Test
	public void theReportStaysAboveTheHandleAndTheBuilderLabelsAreReadable() {
		View report = (View) activity.findViewById(R.id.btn_query_builder).getParent();
		int[] top = new int[2], handle = new int[2];
		report.getLocationInWindow(top);
		activity.findViewById(R.id.btn_query_builder_handle).getLocationInWindow(handle);
		// The report's bottom edge must not pass the top of the handle.
		assertTrue(top[1] + report.getHeight() <= handle[1]);
		int background = ((ColorDrawable) activity.findViewById(R.id.vg_query_builder).getBackground()).getColor();
		for (int id : new int[] { R.id.rb_bar_chart, R.id.rb_pie_chart }) {
			int label = ((RadioButton) activity.findViewById(id)).getCurrentTextColor();
			// Each chart-type label must differ from the builder background by more than half the
			// luminance range.
			assertTrue(Math.abs(Color.luminance(label) - Color.luminance(background)) > 0.5f);
		}
	}

	@Test
	public void pieChartDrawsOneSlicePerTaskInItsColour() {
		((RadioButton) activity.findViewById(R.id.rb_pie_chart)).setChecked(true);
		// Generating with the pie button checked swaps the list for the chart.
		generate(0);
		ViewGroup chart = (ViewGroup) activity.findViewById(R.id.vg_chart);
		assertEquals(View.VISIBLE, chart.getVisibility());
		assertEquals(View.GONE, activity.getListView().getVisibility());
		View pie = chart.getChildAt(0);
		// The pie is measured and laid out by hand at 200 by 200, so it draws at a known size with
		// its centre at (100,100).
		pie.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		pie.layout(0, 0, 200, 200);
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// (165,100) lies right of the centre and (100,165) below it, both in A's span; (50,50) on
		// the top-left diagonal falls in B's.
		pie.draw(new Canvas(bitmap));
		// A takes three quarters clockwise from the top, B the top-left quarter.
		assertEquals(Utils.colorArray[0], bitmap.getPixel(165, 100));
		assertEquals(Utils.colorArray[0], bitmap.getPixel(100, 165));
		assertEquals(Utils.colorArray[1], bitmap.getPixel(50, 50));
	}
}
