/*
 * Seeds one task with a log without a note, a noted log today and a noted log yesterday. It then
 * checks that NoteActivity lists only the shown day's noted logs, opens the editor on a note's
 * log, and moves between days and to the calendar dialog.
 */
package com.pellator.lifelogger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NoteActivityTest {

	@Test
	public void showsTheDaysNotedLogsAndOpensANotesLog() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.insertTask("A", 0);
		GregorianCalendar now = new GregorianCalendar();
		long midnight = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE)).getTimeInMillis();
		// The logs are 1:00–2:00 with no note, 2:00–2:30 with a note, and yesterday 22:00–23:00
		// with a note; offsets are milliseconds from midnight, 3600000 being an hour.
		db.insertLog(1, midnight + 3600000L, midnight + 7200000L, "");
		long noted = db.insertLog(1, midnight + 7200000L, midnight + 9000000L, "read a book");
		db.insertLog(1, midnight - 7200000L, midnight - 3600000L, "yesterday's note");
		NoteActivity activity = Robolectric.buildActivity(NoteActivity.class).setup().get();
		ListView list = activity.getListView();

		// The log without a note and yesterday's note are both left out.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("read a book", ((TextView) row.findViewById(R.id.tv_note)).getText().toString());
		// A note row shows its log's start time in brackets.
		assertEquals("[2:00]", ((TextView) row.findViewById(R.id.tv_start_time)).getText().toString());
		row.findViewById(R.id.iv_edit).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(LogEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(noted, edit.getLongExtra("row_id", 0));

		activity.findViewById(R.id.btn_prev_day).performClick();
		assertEquals("yesterday's note", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_note)).getText().toString());
		// Back on today, the single noted log returns.
		activity.findViewById(R.id.btn_next_day).performClick();
		assertEquals(1, list.getAdapter().getCount());
		activity.findViewById(R.id.btn_select_day).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CalendarDialog.class, ShadowDialog.getLatestDialog().getClass());
		// Only the first ten characters are compared; the shown day is still today after the
		// dialog opens.
		assertEquals(Utils.getDateString(now).substring(0, 10),
				((TextView) activity.findViewById(R.id.btn_select_day)).getText().toString().substring(0, 10));
	}
}
