/*
 * Calls ReminderReceiver directly and sends a boot broadcast, checking sound, vibration, the
 * running-task notification and the reminder alarm armed on boot. Each boot test inserts one task
 * with a chosen reminder repeat and a log started some minutes ago. It then reads the next alarm
 * from the shadow AlarmManager. The expected triggers imply a 30-minute reminder time for this
 * task.
 */
package com.pellator.lifelogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private static final long MIN = 60000L;
	private Application app;
	private DBAdapter db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = new DBAdapter(app);
	}

	@Test
	public void reminderPlaysTheClinkInNormalModeAndVibratesInVibrateMode() {
		final ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
		// Giving every source a 100 ms duration lets the shadow player prepare and start; the
		// create listener captures the shadow of whatever player the receiver makes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = shadow);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		new ReminderReceiver().onReceive(app, new Intent());
		assertEquals(R.raw.clink, played[0].getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, played[0].getState());
		// In normal mode the vibration pattern is absent or empty.
		assertTrue(shadowOf(vibrator).getPattern() == null || shadowOf(vibrator).getPattern().length == 0);

		// Cleared, so any player created in vibrate mode would be seen.
		played[0] = null;
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		new ReminderReceiver().onReceive(app, new Intent());
		assertNull(played[0]);
		// Vibrate mode creates no player and vibrates 200 ms on, 200 off and 200 on, after no
		// delay.
		assertArrayEquals(new long[] { 0, 200, 200, 200 }, shadowOf(vibrator).getPattern());
	}

	private ShadowAlarmManager.ScheduledAlarm bootWithRunningTask(int repeat, long startedMinutesAgo) {
		db.insertTask("Work", 0);
		TimeCard card = db.fetchTimeCard(1);
		card.setReminderRepeat(repeat);
		db.updateTimeCard(card);
		// A log with only a start time is the running log the boot receiver finds.
		db.insertLog(1, System.currentTimeMillis() - startedMinutesAgo * MIN);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Boot posts notification 1 showing the running task's name.
		assertEquals("Work", shadowOf(nm).getNotification(1).tickerText.toString());
		// Returns null when no alarm was set.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	@Test
	public void bootArmsAOnceReminderAtStartPlusItsTime() {
		long now = System.currentTimeMillis();
		ShadowAlarmManager.ScheduledAlarm alarm = bootWithRunningTask(1, 10);
		// Started 10 minutes ago with a 30-minute reminder, the alarm fires 20 minutes from now;
		// the 5000 ms margin covers the time the test takes, and interval 0 marks a single shot.
		assertEquals(now + 20 * MIN, alarm.getTriggerAtMs(), 5000);
		assertEquals(0, alarm.getIntervalMs());
	}

	@Test
	public void bootArmsARepeatingReminderAtTheNextWholeInterval() {
		long now = System.currentTimeMillis();
		ShadowAlarmManager.ScheduledAlarm alarm = bootWithRunningTask(2, 70);
		// Repeats fall 30, 60 and 90 minutes after the start; 90 - 70 = 20 minutes from now is the
		// next whole interval.
		assertEquals(now + 20 * MIN, alarm.getTriggerAtMs(), 5000);
		assertEquals(30 * MIN, alarm.getIntervalMs());
	}

	@Test
	public void bootArmsNoOnceReminderThatHasPassed() {
		// Start plus 30 minutes was 10 minutes ago, so no alarm is set.
		assertNull(bootWithRunningTask(1, 40));
	}
}
