/*
 * Runs LogEditActivity in insert, gap-filling and edit modes under Robolectric. Times are set
 * through the time-picker dialog and tags through the tag field and register button, then the
 * stored log is read back through DBAdapter. The last test checks that TagCloudLayout wraps the
 * tag views.
 */
package com.pellator.lifelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogEditActivityTest {
	private static final long MIN = 60000L;
	private DBAdapter db;
	private long midnight;
	private LogEditActivity activity;

	@Before
	public void setUp() {
		db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.insertTask("A", 0);
		// Colour 0 and colour 3 give the green and red balloons that the edit test checks on the
		// swatch.
		db.insertTask("B", 3);
		GregorianCalendar now = new GregorianCalendar();
		// Local midnight today. Times below are written as minutes after it; for example 540 is
		// 09:00 and 615 is 10:15.
		midnight = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE)).getTimeInMillis();
	}

	private void open(Intent intent) {
		activity = Robolectric.buildActivity(LogEditActivity.class, intent).setup().get();
		idle();
	}

	private Intent intent(int type) {
		return new Intent(RuntimeEnvironment.getApplication(), LogEditActivity.class).putExtra("edit_type", type);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Opens the button's TimePickerDialog, sets the time and presses OK, then idles so the button
	 * text and the activity's state update.
	 */
	private void setTime(int buttonId, int hour, int minute) {
		click(buttonId);
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void addTag(String tag) {
		((EditText) activity.findViewById(R.id.act_tag)).setText(tag);
		click(R.id.btn_regist_tag);
	}

	private ViewGroup tags() {
		return (ViewGroup) activity.findViewById(R.id.vg_tags);
	}

	/**
	 * Column 1 of fetchTags is the tag text; the tags are joined with spaces in the order the
	 * cursor returns them.
	 */
	private String tagsOf(long logId) {
		StringBuilder sb = new StringBuilder();
		Cursor c = db.fetchTags(logId);
		while (c.moveToNext())
			sb.append(c.getString(1)).append(' ');
		c.close();
		return sb.toString().trim();
	}

	@Test
	public void insertStoresTheNewLogWithItsTags() {
		// The edit_date becomes the start, 09:00, and the end is set to 10:15. The repeated
		// "alpha" and the blank tag are not added, which leaves two tag views.
		open(intent(LogEditActivity.EDIT_TYPE_INSERT).putExtra("edit_date", midnight + 540 * MIN));
		setTime(R.id.btn_end_time, 10, 15);
		addTag("alpha");
		addTag("beta");
		addTag("alpha");
		addTag(" ");
		assertEquals(2, tags().getChildCount());
		((EditText) activity.findViewById(R.id.et_note)).setText("hello");
		click(R.id.btn_ok);

		Cursor c = db.fetchTimeSheet(midnight, midnight + 1440 * MIN);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals(midnight + 540 * MIN, c.getLong(c.getColumnIndexOrThrow("start_time")));
		assertEquals(midnight + 615 * MIN, c.getLong(c.getColumnIndexOrThrow("end_time")));
		assertEquals("alpha beta", tagsOf(c.getLong(0)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aStartThatIsNotBeforeTheEndIsRefused() {
		open(intent(LogEditActivity.EDIT_TYPE_INSERT).putExtra("edit_date", midnight + 540 * MIN));
		// Pressing OK before an end time is set is already refused with invalid_time. An end of
		// 08:00, before the 09:00 start, is refused as well, so nothing is stored and the activity
		// stays open.
		click(R.id.btn_ok);
		assertEquals(activity.getString(R.string.invalid_time), ShadowToast.getTextOfLatestToast());
		setTime(R.id.btn_end_time, 8, 0);
		click(R.id.btn_ok);
		assertFalse(activity.isFinishing());
		assertEquals(0, db.fetchTimeSheet(0, Long.MAX_VALUE).getCount());
	}

	@Test
	public void fillingAGapSpansFromThePreviousEndToTheNextStart() {
		// prev runs 09:00 to 09:30 and next runs 11:00 to 12:00. Interval mode takes both ids and
		// fills the span from prev's end to next's start.
		long prev = db.insertLog(1, midnight + 540 * MIN, midnight + 570 * MIN, "");
		long next = db.insertLog(2, midnight + 660 * MIN, midnight + 720 * MIN, "");
		open(intent(LogEditActivity.EDIT_TYPE_INTERVAL).putExtra("row_id", new long[] { prev, next }));
		assertEquals("09:30", ((Button) activity.findViewById(R.id.btn_start_time)).getText().toString());
		assertEquals("11:00", ((Button) activity.findViewById(R.id.btn_end_time)).getText().toString());
		addTag("gap");
		click(R.id.btn_ok);
		Cursor c = db.fetchTimeSheet(midnight + 570 * MIN, midnight + 571 * MIN);
		assertTrue(c.moveToFirst());
		assertEquals(midnight + 660 * MIN, c.getLong(c.getColumnIndexOrThrow("end_time")));
		assertEquals("gap", tagsOf(c.getLong(0)));
	}

	@Test
	public void editChangesTheTaskTimesNoteAndTags() {
		// The log belongs to task A, so the swatch starts green. Its two tags show as two views.
		long log = db.insertLog(1, midnight + 540 * MIN, midnight + 600 * MIN, "n");
		db.insertTag(log, "old");
		db.insertTag(log, "kept");
		open(intent(LogEditActivity.EDIT_TYPE_DEFAULT).putExtra("row_id", log));
		View color = activity.findViewById(R.id.v_color);
		assertEquals(R.drawable.balloon_green, shadowOf(color.getBackground()).getCreatedFromResId());
		assertEquals("n", ((EditText) activity.findViewById(R.id.et_note)).getText().toString());
		assertEquals(2, tags().getChildCount());
		// Stored tags (and the empty placeholder) feed the tag field's autocomplete.
		assertEquals(3, ((AutoCompleteTextView) activity.findViewById(R.id.act_tag)).getAdapter().getCount());

		Spinner spinner = (Spinner) activity.findViewById(R.id.sp_title);
		// Position 1 is task B, colour 3, which turns the swatch red.
		spinner.setSelection(1);
		idle();
		assertEquals(R.drawable.balloon_red, shadowOf(color.getBackground()).getCreatedFromResId());
		// The swatch follows the selected row even after the open drop-down has bound another row.
		spinner.getAdapter().getDropDownView(1, null, spinner);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 0, 1L);
		assertEquals(R.drawable.balloon_green, shadowOf(color.getBackground()).getCreatedFromResId());
		spinner.setSelection(1);
		idle();
		// Removes "old", the first tag, after the confirmation, so the stored tags end up as "kept
		// new". The start of 08:00 is 480 minutes.
		tags().getChildAt(0).findViewById(R.id.iv_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, tags().getChildCount());
		addTag("new");
		setTime(R.id.btn_start_time, 8, 0);
		((EditText) activity.findViewById(R.id.et_note)).setText("changed");
		click(R.id.btn_ok);

		Cursor c = db.fetchTimeSheet(log);
		assertTrue(c.moveToFirst());
		assertEquals("B", c.getString(c.getColumnIndexOrThrow("job_name")));
		assertEquals(midnight + 480 * MIN, c.getLong(c.getColumnIndexOrThrow("start_time")));
		assertEquals("changed", c.getString(c.getColumnIndexOrThrow("note")));
		assertEquals("kept new", tagsOf(log));
	}

	@Test
	public void tagsWrapToANewLineInTheCloud() {
		open(intent(LogEditActivity.EDIT_TYPE_INSERT));
		for (String tag : new String[] { "first", "second", "third", "fourth", "fifth", "sixth" })
			addTag(tag);
		ViewGroup cloud = tags();
		// A width of exactly 300 forces the six tags to wrap. Right margins of at least 10 and
		// bottom margins of 5 space the views.
		cloud.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		cloud.layout(0, 0, 300, cloud.getMeasuredHeight());
		View first = cloud.getChildAt(0), last = cloud.getChildAt(5);
		assertEquals(0, first.getLeft());
		assertTrue(cloud.getChildAt(1).getLeft() >= first.getRight() + 10);
		assertTrue(last.getTop() >= first.getBottom() + 5);
		assertTrue(last.getRight() <= 300);
		// The height TagCloudLayout measures includes the last line's bottom margin, here 5.
		assertEquals(cloud.getMeasuredHeight(), last.getBottom() + 5);
	}
}
