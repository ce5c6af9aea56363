/*
 * Robolectric tests that drive TaskListActivity through its list rows and dialogs, then check the
 * outcome in the database, the list adapter, the notification shadow and the alarm shadow. Each
 * test seeds tasks through its own DBAdapter on the same application context, then calls open(),
 * so the activity loads those rows at startup. After each click, idle() runs the main-looper work
 * the click queued, and only then do the assertions read state. Row views are rebuilt from the
 * adapter on every lookup, and tasks are found by name through id().
 */
package com.pellator.lifelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TaskListActivityTest {
	private Context context;
	private DBAdapter db;
	private TaskListActivity activity;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		db = new DBAdapter(context);
	}

	private void open() {
		// setup() takes the activity through create, start and resume, so the list is already
		// filled; seeding must happen before this call.
		activity = Robolectric.buildActivity(TaskListActivity.class).setup().get();
	}

	private void idle() {
		// Robolectric's main looper is paused, so work posted by a click runs only when the looper
		// is idled here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(int position) {
		ListView list = activity.getListView();
		// Passing a null convertView builds a fresh row from the adapter's current data, so every
		// call to row() sees the latest state; an older row view is never reused.
		return list.getAdapter().getView(position, null, list);
	}

	private void click(int position, int buttonId) {
		row(position).findViewById(buttonId).performClick();
		idle();
	}

	/**
	 * Returns the id of the first card whose column 1 equals the name, or -1 when none matches.
	 */
	private long id(String name) {
		Cursor c = db.fetchAllTimeCards(0);
		try {
			while (c.moveToNext())
				if (c.getString(1).equals(name))
					return c.getLong(0);
			return -1;
		} finally {
			// The finally block closes the cursor on both the match and the no-match return.
			c.close();
		}
	}

	private void confirm() {
		// Presses the positive button of the most recently shown alert dialog, so a dialog must
		// already be open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void addKeepsEveryValueChosenInTheDialog() {
		open();
		activity.findViewById(R.id.btn_regist).performClick();
		TaskEditDialog dialog = (TaskEditDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_job_name)).setText(" Work ");
		((RadioButton) dialog.findViewById(R.id.rb_color_yellow)).setChecked(true);
		ThreeStateButton repeat = (ThreeStateButton) dialog.findViewById(R.id.btn_reminder_repeat);
		// Tracing the clicks, the button cycles through three states: 0 goes to 1, then 2, then 0,
		// 1 and 2 again, so five clicks leave it at state 2.
		assertEquals("No reminder", repeat.getText().toString());
		repeat.performClick();
		assertEquals("Remind once", repeat.getText().toString());
		repeat.performClick();
		assertEquals(2, repeat.getState());
		repeat.performClick();
		repeat.performClick();
		repeat.performClick();
		((Spinner) dialog.findViewById(R.id.sp_reminder_time)).setSelection(2);
		dialog.findViewById(R.id.btn_ok).performClick();
		idle();

		// Lookup by "Work" only succeeds if saving trimmed the spaces from " Work ".
		TimeCard card = db.fetchTimeCard(id("Work"));
		assertEquals(2, card.getColorIndex());
		assertEquals(2, card.getReminderRepeat());
		assertEquals(60, card.getReminderTime());
		// The first task added gets order 1.
		assertEquals(1, card.getOrder());
		assertEquals(1, activity.getListView().getAdapter().getCount());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void startAndStopRefreshTheNotificationAndTheReminderAlarm() {
		db.insertTask("Work", 0);
		db.insertTask("Study", 1);
		TimeCard study = db.fetchTimeCard(id("Study"));
		// Only Study gets a reminder, with repeat 1, so only starting Study schedules an alarm.
		study.setReminderRepeat(1);
		db.updateTimeCard(study);
		open();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

		// The alarm must fire no earlier than 30 × 60000 ms, or 30 minutes, after this moment. An
		// interval of 0 means it fires once, not repeatedly.
		long before = System.currentTimeMillis();
		click(1, R.id.tb_punch);
		assertEquals("[" + study.getCardId() + "]", db.getEnabledTimeCardIdList().toString());
		assertTrue(((ToggleButton) row(1).findViewById(R.id.tb_punch)).isChecked());
		assertFalse(((ToggleButton) row(0).findViewById(R.id.tb_punch)).isChecked());
		// The same notification id 1 is reused, so each start or stop replaces the earlier
		// notification.
		Notification running = shadowOf(nm).getNotification(1);
		assertEquals("Study", running.tickerText.toString());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() >= before + 30 * 60000L);
		assertEquals(0, alarm.getIntervalMs());

		// Starting Work stops Study; Study ran under the minimum duration, so its log is dropped.
		click(0, R.id.tb_punch);
		assertEquals("[" + id("Work") + "]", db.getEnabledTimeCardIdList().toString());
		assertEquals(0, db.fetchTimeSheetByTaskId(0, Long.MAX_VALUE, study.getCardId()).getCount());
		assertEquals("Work", shadowOf(nm).getNotification(1).tickerText.toString());
		// Work has no reminder, so stopping Study leaves no scheduled alarm.
		assertNull(alarms.peekNextScheduledAlarm());

		// Clicking the running task's toggle again stops it, so no card is left enabled.
		click(0, R.id.tb_punch);
		assertTrue(db.getEnabledTimeCardIdList().isEmpty());
		assertEquals("Stopped", shadowOf(nm).getNotification(1).tickerText.toString());
	}

	@Test
	public void rowClickUnfoldsAndFoldsItsDetails() {
		db.insertTask("Work", 0);
		open();
		ListView list = activity.getListView();
		// Each item click on the same row toggles its details panel.
		list.performItemClick(row(0), 0, id("Work"));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.vg_details).getVisibility());
		list.performItemClick(row(0), 0, id("Work"));
		assertEquals(View.GONE, row(0).findViewById(R.id.vg_details).getVisibility());
	}

	@Test
	public void editSavesTheChangedTask() {
		db.insertTask("Work", 0);
		open();
		click(0, R.id.btn_edit);
		TaskEditDialog dialog = (TaskEditDialog) ShadowDialog.getLatestDialog();
		assertEquals("Work", ((EditText) dialog.findViewById(R.id.et_job_name)).getText().toString());
		((EditText) dialog.findViewById(R.id.et_job_name)).setText("Job");
		((RadioButton) dialog.findViewById(R.id.rb_color_red)).setChecked(true);
		dialog.findViewById(R.id.btn_ok).performClick();
		idle();
		assertEquals(3, db.fetchTimeCard(id("Job")).getColorIndex());
		assertEquals("Job", ((android.widget.TextView) row(0).findViewById(R.id.tv_job_name)).getText().toString());
	}

	@Test
	public void hideAndDeleteAfterConfirmation() {
		db.insertTask("Work", 0);
		db.insertTask("Study", 1);
		long work = id("Work");
		db.insertLog(work, 1000L, 2000L, "");
		// Of the two logs, only the second carries tag "x". After the delete, the logs are gone
		// but one tag row is still counted.
		db.insertTag(db.insertLog(work, 3000L, 4000L, ""), "x");
		open();
		// Row 1 is Study; once it is hidden, one card is returned for argument 1 and the list
		// shows one row.
		click(1, R.id.btn_hide);
		assertEquals(context.getString(R.string.hide_task_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		assertEquals(1, db.fetchAllTimeCards(1).getCount());
		assertEquals(1, activity.getListView().getAdapter().getCount());

		// Work is now row 0.
		click(0, R.id.btn_delete);
		confirm();
		assertEquals(0, db.fetchAllTimeCards(0).getCount());
		assertEquals(0, db.fetchTimeSheet(0, Long.MAX_VALUE).getCount());
		assertEquals(1, db.fetchAllTags().getCount());
		assertEquals(0, activity.getListView().getAdapter().getCount());
	}

	@Test
	public void calendarButtonShowsTheTasksMonth() {
		db.insertTask("Work", 0);
		open();
		click(0, R.id.btn_cal);
		assertTrue(ShadowDialog.getLatestDialog() instanceof CalendarDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void longClickMovesATaskToAnotherPlace() {
		db.insertTask("A", 0);
		db.insertTask("B", 1);
		db.insertTask("C", 2);
		open();
		ListView list = activity.getListView();
		// The long-click listener is called directly with row 0's position and A's id.
		list.getOnItemLongClickListener().onItemLongClick(list, row(0), 0, id("A"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(2);
		idle();
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < 3; i++)
			order.append(((TimeCard) list.getAdapter().getItem(i)).getJobName());
		// Choosing entry 2 moves A from first to last, so the order A B C becomes B C A.
		assertEquals("BCA", order.toString());
	}
}
