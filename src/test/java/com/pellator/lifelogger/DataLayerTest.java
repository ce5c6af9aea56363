/*
 * Tests the data layer against Robolectric's SQLite: DBAdapter's queries and updates, the content
 * provider's URI handling, the upgrade from schema version 1, the task CSV export and
 * DummyGenerator. Each test builds its rows from scratch and relies on ids starting at 1.
 */
package com.pellator.lifelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
	/**
	 * One minute in milliseconds.
	 */
	private static final long MIN = 60000L;
	private Application app;
	private DBAdapter db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = new DBAdapter(app);
	}

	/**
	 * Joins job_name from every remaining row in the cursor's order and closes the cursor, so
	 * "BCAD" spells out the list order.
	 */
	private String names(Cursor c) {
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(c.getString(c.getColumnIndexOrThrow("job_name")));
		c.close();
		return sb.toString();
	}

	@Test
	public void providerRefusesAnUnknownUri() {
		try {
			// fail() runs only if the call returns, so each block passes only when an
			// IllegalArgumentException is thrown.
			app.getContentResolver().query(Uri.parse("content://com.pellator.lifelogger.provider/unknown"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			app.getContentResolver().delete(Uri.parse("content://com.pellator.lifelogger.provider/report/task"), null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void providerUpdatesAndDeletesASingleRowByItsUri() {
		db.insertTask("A", 0);
		long log = db.insertLog(1, 1000, 2000, "");
		db.insertTag(log, "x");
		ContentValues values = new ContentValues();
		values.put("end_time", 3000L);
		// An update on a single row's URI must report exactly one changed row. The value is then
		// read back through fetchTimeSheet.
		assertEquals(1, app.getContentResolver().update(ContentUris.withAppendedId(LifeLoggerProvider.Log.CONTENT_URI, log), values, null, null));
		Cursor c = db.fetchTimeSheet(log);
		assertTrue(c.moveToFirst());
		assertEquals(3000L, c.getLong(c.getColumnIndexOrThrow("end_time")));
		c.close();
		Cursor tags = db.fetchTags(log);
		assertTrue(tags.moveToFirst());
		long tag = tags.getLong(tags.getColumnIndexOrThrow("_id"));
		tags.close();
		// The tag is deleted by its own row URI, found through fetchTags.
		assertEquals(1, app.getContentResolver().delete(ContentUris.withAppendedId(LifeLoggerProvider.Tag.CONTENT_URI, tag), null, null));
		assertEquals(0, db.fetchTags(log).getCount());
	}

	@Test
	public void upgradeFromVersionOneKeepsTheDataAndEndsWithTheFullSchema() {
		File file = app.getDatabasePath(DBHelper.DATABASE_NAME);
		file.getParentFile().mkdirs();
		// Writes a version-1 database by hand into the file DBHelper opens; its tbl_task has no
		// order or reminder columns.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE tbl_task (_id INTEGER PRIMARY KEY AUTOINCREMENT, job_name TEXT NOT NULL, color INTEGER, hidden INTEGER DEFAULT 0)");
		old.execSQL("CREATE TABLE tbl_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, time_card_id_ref INTEGER NOT NULL, start_time INTEGER DEFAULT 0, end_time INTEGER DEFAULT 0, estimation INTEGER DEFAULT 0, note TEXT)");
		old.execSQL("CREATE TABLE tbl_tag (_id INTEGER PRIMARY KEY AUTOINCREMENT, log_id_ref INTEGER NOT NULL, tag TEXT NOT NULL)");
		old.execSQL("INSERT INTO tbl_task (job_name, color) VALUES ('Old', 2), ('Older', 3)");
		old.execSQL("INSERT INTO tbl_log (time_card_id_ref, start_time, end_time) VALUES (1, 1000, 2000)");
		// With version 1 stored, the first query through db opens the file and upgrades it. The
		// rows then read reminder time 30 and orders 0 and 1 in row order, and the log survives.
		old.setVersion(1);
		old.close();

		Cursor tasks = db.fetchAllTimeCards(0);
		assertEquals(2, tasks.getCount());
		tasks.moveToFirst();
		TimeCard card = new TimeCard(tasks);
		assertEquals(30, card.getReminderTime());
		assertEquals(0, card.getOrder());
		tasks.moveToNext();
		assertEquals(1, new TimeCard(tasks).getOrder());
		tasks.close();
		Cursor logs = db.fetchAllLogsWithTags();
		assertEquals(1, logs.getCount());
		logs.close();
	}

	@Test
	public void updateOrderShiftsTheTasksBetweenTheTwoPlaces() {
		for (String name : new String[] { "A", "B", "C", "D" })
			db.insertTask(name, 0);
		// Moving to the same place reports false. The calls pass order 1 for task 1 and order 4
		// for task 4, so they rely on insertTask numbering orders from 1. Moving A from 1 to 3
		// shifts B and C up (BCAD), and moving D from 4 to 1 shifts the rest down (DBCA).
		assertFalse(db.updateOrder(1, 1, 1));
		assertTrue(db.updateOrder(1, 1, 3));
		assertEquals("BCAD", names(db.fetchAllTimeCards(0)));
		assertTrue(db.updateOrder(4, 4, 1));
		assertEquals("DBCA", names(db.fetchAllTimeCards(0)));
	}

	@Test
	public void disableAllTimeCardDropsLogsUnderTheMinimumDurationAndClosesTheOthers() {
		// The minimum duration is stored as the string "5". The log started 3 minutes ago falls
		// under it and is dropped, while the 60-minute one is closed with an end of at least now.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("min_duration_of_log", "5").commit();
		db.insertTask("A", 0);
		long now = System.currentTimeMillis();
		db.insertLog(1, now - 3 * MIN);
		long kept = db.insertLog(1, now - 60 * MIN);
		db.disableAllTimeCard();
		assertTrue(db.getEnabledTimeCardIdList().isEmpty());
		Cursor c = db.fetchTimeSheet(0, Long.MAX_VALUE);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// Column 0 holds the log id, which is compared with the kept log's id.
		assertEquals(kept, c.getLong(0));
		assertTrue(c.getLong(c.getColumnIndexOrThrow("end_time")) >= now);
		c.close();
	}

	@Test
	public void exportTasksToCsvWritesTheVisibleTasks() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		db.insertTask("Work", 0);
		db.insertTask("Play", 3);
		db.insertTask("Gone", 1);
		// Hides task 3, "Gone", so only Work (index 0, Green) and Red Play appear under the
		// header, with the Favorite field empty.
		db.hideOrShowTask(3, 1);
		new Exporter(app).exportTasksToCSV();
		shadowOf(Looper.getMainLooper()).idle();
		File[] files = new File(Environment.getExternalStorageDirectory(), "LifeLogger").listFiles();
		// Reads files[0], so the test relies on the export being the only file in the folder.
		List<String> lines = Files.readAllLines(files[0].toPath());
		assertEquals("[\"Color\",\"Task\",\"Favorite\", \"Green\",\"Work\",, \"Red\",\"Play\",]", lines.toString());
	}

	@Test
	public void dummyGeneratorFillsADayWithHourLongLogs() {
		db.insertTask("A", 0);
		db.insertTask("B", 1);
		GregorianCalendar day = new GregorianCalendar(2020, Calendar.JANUARY, 1);
		long midnight = day.getTimeInMillis();
		final Cursor[] cards = new Cursor[1];
		// The overriding DBAdapter keeps the cursor that fetchAllTimeCards hands out, so the test
		// can check that the generator closed it.
		new DummyGenerator(app, new DBAdapter(app) {
			@Override
			public Cursor fetchAllTimeCards(int hidden) {
				return cards[0] = super.fetchAllTimeCards(hidden);
			}
		}).insertTwentyFourLogsPerOneDay(day);
		assertTrue(cards[0].isClosed());
		Cursor c = db.fetchTimeSheet(0, Long.MAX_VALUE);
		assertEquals(24, c.getCount());
		for (int i = 0; c.moveToNext(); i++) {
			// Log i starts at 00:30 plus i hours and lasts 60 minutes; for example i=23 runs from
			// 23:30 to 00:30 the next day.
			assertEquals(midnight + (30 + 60 * i) * MIN, c.getLong(c.getColumnIndexOrThrow("start_time")));
			assertEquals(60 * MIN, c.getLong(c.getColumnIndexOrThrow("end_time")) - c.getLong(c.getColumnIndexOrThrow("start_time")));
		}
		c.close();
	}
}
