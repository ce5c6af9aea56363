/*
 * Drives LogListActivity under Robolectric against a database that setUp seeds with three logs
 * today and one yesterday. It then checks the rendered rows, moving between days, deleting a log
 * and the intents sent to the log editor. Text checks build rows by calling the list adapter's
 * getView directly, while layout checks use the child view the ListView actually laid out. Each
 * click on an activity button is followed by idling the main looper, so work the click posts runs
 * before assertions. Native graphics mode gives the outline bitmaps and measured positions real
 * pixels.
 */
package com.pellator.lifelogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogListActivityTest {
	/**
	 * Milliseconds in a minute; the log times below are midnight plus a count of minutes, so 540 *
	 * MIN is 9:00.
	 */
	private static final long MIN = 60000L;
	private DBAdapter db;
	private LogListActivity activity;
	private GregorianCalendar today;
	/**
	 * Row ids of the second and third logs of today, which the interval and edit checks expect to
	 * find in intents.
	 */
	private long log2, log3;

	@Before
	public void setUp() {
		db = new DBAdapter(RuntimeEnvironment.getApplication());
		// The logs below refer to these tasks as 1 for A and 2 for B, which the first row's task
		// name confirms.
		db.insertTask("A", 0);
		db.insertTask("B", 1);
		GregorianCalendar now = new GregorianCalendar();
		// Midnight at the start of the current day, built from year, month and date alone so hours
		// and minutes are zero.
		today = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
		long t = today.getTimeInMillis();
		// Today's logs are 9:00–9:30 for A with tag x, 9:40–10:00 for B and 11:00–12:30 for A. The
		// last log, minus 900 to minus 840 minutes from midnight, is yesterday 9:00–10:00 and must
		// not show today.
		db.insertTag(db.insertLog(1, t + 540 * MIN, t + 570 * MIN, ""), "x");
		log2 = db.insertLog(2, t + 580 * MIN, t + 600 * MIN, "");
		log3 = db.insertLog(1, t + 660 * MIN, t + 750 * MIN, "");
		db.insertLog(1, t - 900 * MIN, t - 840 * MIN, "");
		// setup() takes the activity through create, start and resume, so the list is filled
		// before any test body runs.
		activity = Robolectric.buildActivity(LogListActivity.class).setup().get();
	}

	private ListView list() {
		return activity.getListView();
	}

	/**
	 * Builds a fresh row from the adapter with no recycled view; it is not attached to the window,
	 * so it suits text checks but not position checks.
	 */
	private View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Idling the main looper runs whatever the click posted, such as reloading the list, before
	 * the caller asserts.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTheDaysLogsWithHourLabelsGapsTagsAndOutline() {
		// Only today's three logs are listed; yesterday's is left out.
		assertEquals(3, list().getAdapter().getCount());
		View first = row(0);
		assertEquals("9h", text(first, R.id.tv_hour));
		assertEquals("A", text(first, R.id.tv_job_name));
		assertEquals("9:00", text(first, R.id.tv_start_time));
		assertEquals("9:30", text(first, R.id.tv_end_time));
		assertEquals("(30)", text(first, R.id.tv_duration));
		assertEquals("x", ((TextView) ((ViewGroup) first.findViewById(R.id.vg_tags)).getChildAt(0)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.vg_interval).getVisibility());
		// Start, end and tags fit inside the balloon the adapter sizes for a short log.
		View shown = list().getChildAt(0), balloon = shown.findViewById(R.id.vg_log);
		// at is reused for each view's window position; inside is the balloon's bottom edge less
		// its bottom padding, the lowest y any part may reach.
		int[] at = new int[2];
		balloon.getLocationInWindow(at);
		int inside = at[1] + balloon.getHeight() - balloon.getPaddingBottom();
		for (int id : new int[] { R.id.tv_start_time, R.id.hs_tags, R.id.tv_end_time }) {
			View part = shown.findViewById(id);
			part.getLocationInWindow(at);
			// Each part must be at least one text line tall, so none fits by being squeezed to
			// nothing.
			assertTrue(part.getHeight() >= ((TextView) shown.findViewById(R.id.tv_end_time)).getLineHeight());
			assertTrue(at[1] + part.getHeight() <= inside);
		}

		// A 10-minute gap is not over the 10-minute threshold; the 60-minute one is.
		View second = row(1);
		// 9:40 shares hour 9 with the row above, so the hour label is not repeated.
		assertEquals("", text(second, R.id.tv_hour));
		assertEquals(View.GONE, second.findViewById(R.id.vg_interval).getVisibility());
		View third = row(2);
		assertEquals("11h", text(third, R.id.tv_hour));
		assertEquals(View.VISIBLE, third.findViewById(R.id.vg_interval).getVisibility());
		// 10:00 to 11:00 is the 60 minutes shown in brackets.
		assertEquals("(60)", text(third, R.id.tv_interval_duration));
		assertNotNull(((ImageView) activity.findViewById(R.id.iv_outline)).getDrawable());

		// Filling the gap sends the ids of the logs on both sides of it, log2 then log3, as the
		// row_id array.
		third.findViewById(R.id.btn_fill_interval_left).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(LogEditActivity.EDIT_TYPE_INTERVAL, intent.getIntExtra("edit_type", -1));
		assertArrayEquals(new long[] { log2, log3 }, intent.getLongArrayExtra("row_id"));
	}

	@Test
	public void hourLabelsKeepTheirHourGroupingUnderAChosenTimeFormat() {
		// A new activity is built after this commit, so its list is filled with the HH:mm format
		// already stored.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("time_format", "HH:mm").commit();
		activity = Robolectric.buildActivity(LogListActivity.class).setup().get();
		assertEquals("09:00", text(row(0), R.id.tv_start_time));
		// The hour label keeps its plain 9h form, and 9:40 still shares it, under the chosen
		// format.
		assertEquals("9h", text(row(0), R.id.tv_hour));
		assertEquals("", text(row(1), R.id.tv_hour));
	}

	@Test
	public void movesToThePreviousNextAndPickedDay() {
		// Yesterday holds only its 9:00–10:00 log, and the day button shows the new date.
		click(R.id.btn_prev_day);
		today.add(Calendar.DATE, -1);
		assertEquals(Utils.getDateString(today), ((TextView) activity.findViewById(R.id.btn_select_day)).getText().toString());
		assertEquals(1, list().getAdapter().getCount());
		click(R.id.btn_next_day);
		assertEquals(3, list().getAdapter().getCount());

		click(R.id.btn_select_day);
		CalendarDialog dialog = (CalendarDialog) ShadowDialog.getLatestDialog();
		TableLayout grid = (TableLayout) dialog.findViewById(R.id.tl_calendar);
		// days[k] will hold the calendar cell for day k of the current month; index 0 stays
		// unused.
		TextView[] days = new TextView[33];
		// Scans the six grid rows below the first row, seven cells each, and accepts a cell only
		// when it reads the next expected day number. Leading previous-month cells are skipped
		// until 1 appears, and trailing next-month cells never match.
		for (int i = 0, day = 0; i < 42; i++) {
			TextView cell = (TextView) ((ViewGroup) grid.getChildAt(i / 7 + 1)).getChildAt(i % 7);
			if (cell.getText().toString().equals(Integer.toString(day + 1)) && (day > 0 || cell.getText().toString().equals("1")))
				days[++day] = cell;
		}
		// Each day's outline beside its number shows its logs: 9:15 is drawn today and not the day after.
		Bitmap logged = ((BitmapDrawable) days[today.get(Calendar.DATE)].getCompoundDrawables()[2]).getBitmap();
		// Index 2 of the compound drawables is the right-hand one. today % 28 + 1 is the next day
		// for dates 1–27 and wraps to days 1–4 for dates 28–31, so it is always another day of
		// this month with no log.
		Bitmap empty = ((BitmapDrawable) days[today.get(Calendar.DATE) % 28 + 1].getCompoundDrawables()[2]).getBitmap();
		// 555 of the day's 1440 minutes is 9:15, inside the 9:00–9:30 log; on a bitmap 144 pixels
		// high this is row 55.
		int y = logged.getHeight() * 555 / 1440;
		assertNotEquals(empty.getPixel(2, y), logged.getPixel(2, y));
		TextView first = days[1];
		// Picking the 1st moves the shown date to the first of this month.
		first.performClick();
		today.set(Calendar.DATE, 1);
		assertEquals(Utils.getDateString(today), ((TextView) activity.findViewById(R.id.btn_select_day)).getText().toString());
	}

	@Test
	public void deletesALogAfterConfirmation() {
		// Cancelling with the negative button leaves all three logs in place.
		row(0).findViewById(R.id.iv_delete_log).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list().getAdapter().getCount());
		row(0).findViewById(R.id.iv_delete_log).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list().getAdapter().getCount());
		// Log 1, the first one inserted and the one just deleted, had tag x; no tags remain for
		// it.
		assertEquals(0, db.fetchTags(1).getCount());
	}

	@Test
	public void insertAndEditOpenTheLogEditor() {
		click(R.id.btn_insert);
		Intent insert = shadowOf(activity).getNextStartedActivity();
		assertEquals(LogEditActivity.EDIT_TYPE_INSERT, insert.getIntExtra("edit_type", -1));
		// A new log is proposed on the shown day, passed as today's midnight in milliseconds.
		assertEquals(today.getTimeInMillis(), insert.getLongExtra("edit_date", 0));
		row(1).findViewById(R.id.iv_edit_log).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(log2, edit.getLongExtra("row_id", 0));
		// Each action started exactly one activity, and nothing else is queued.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
