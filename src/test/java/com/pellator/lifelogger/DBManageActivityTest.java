/*
 * Runs DBManageActivity under Robolectric against a database seeded with one task and two logs,
 * one of them tagged. The tests press the preferences directly and check the CSV export, the
 * backup file, the restore round trip through the file manager's pick intent, and the two paths by
 * which a restore is refused.
 */
package com.pellator.lifelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DBManageActivityTest {
	private DBAdapter db;
	private DBManageActivity activity;

	@Before
	public void setUp() {
		// Running AsyncTask work inline on the calling thread means exported files and toasts are
		// ready as soon as click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Makes Environment report external storage as mounted, which is where exported makes its
		// lookup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		db = new DBAdapter(RuntimeEnvironment.getApplication());
		// Colour index 1 is "Blue" in Utils.colorNameArray, the value the CSV test expects. The
		// new task's id is 1 in this fresh database.
		db.insertTask("Work", 1);
		// insertLog returns the new log's id, and insertTag attaches tag "x" to that log.
		db.insertTag(db.insertLog(1, 1000L, 61000L, "with tag"), "x");
		db.insertLog(1, 70000L, 130000L, "no tag");
		activity = Robolectric.buildActivity(DBManageActivity.class).setup().get();
	}

	@SuppressWarnings("deprecation")
	private void click(int keyId) {
		Preference p = activity.findPreference(activity.getString(keyId));
		activity.onPreferenceClick(p);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the first file in the LifeLogger folder whose name starts with prefix, or null if
	 * there is none.
	 */
	private File exported(String prefix) {
		for (File f : new File(Environment.getExternalStorageDirectory(), "LifeLogger").listFiles())
			if (f.getName().startsWith(prefix))
				return f;
		return null;
	}

	@Test
	public void exportsEveryLogToCsvWithOrWithoutTags() throws Exception {
		click(R.string.key_export_logs_to_csv);
		List<String> lines = Files.readAllLines(exported("logs_").toPath());
		// A header plus one line per log, so the untagged log is exported too, with its Tag field
		// left empty after the trailing comma.
		assertEquals(3, lines.size());
		assertEquals("\"Color\",\"Task\",\"Start time\",\"End time\",\"Start time (ms)\",\"End time (ms)\",\"Note\",\"Tag\"", lines.get(0));
		assertTrue(lines.get(1), lines.get(1).startsWith("\"Blue\",\"Work\","));
		assertTrue(lines.get(1), lines.get(1).endsWith("\"1000\",\"61000\",\"with tag\",\"x\""));
		assertTrue(lines.get(2), lines.get(2).endsWith("\"70000\",\"130000\",\"no tag\","));
		assertEquals("Export successful!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backupCopiesTheDatabaseAndRestoreTakesItBack() throws Exception {
		click(R.string.key_backup);
		File backup = exported("lifelogger_");
		assertTrue(backup.getName().endsWith(".db"));
		assertEquals(new File(db.getPath()).length(), backup.length());

		// With a package by this name installed, restore takes the pick-file path instead of
		// offering the download that the last test checks.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info("org.openintents.filemanager"));
		click(R.string.key_restore);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("org.openintents.action.PICK_FILE", pick.getAction());

		// Changes the live database so the restore has something to undo.
		db.deleteTask(1);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Import successful!", ShadowToast.getTextOfLatestToast());
		// Files.mismatch returns -1 only when the files are identical, so the restored database
		// matches the backup byte for byte.
		assertTrue(Files.mismatch(backup.toPath(), new File(db.getPath()).toPath()) < 0);
	}

	@Test
	public void restoreRefusesAFileWithTheWrongNameOrExtension() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info("org.openintents.filemanager"));
		click(R.string.key_restore);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		// Each name lacks either the lifelogger prefix or the .db extension. reset clears the
		// toast so the next name cannot pass on the previous message.
		for (String name : new String[] { "backup.db", "lifelogger.csv", "lifelogger" }) {
			File file = new File(dir, name);
			file.createNewFile();
			shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
			assertEquals(activity.getString(R.string.invalid_database_file), ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	@Test
	public void withoutTheFileManagerRestoreOffersItsDownload() {
		click(R.string.key_restore);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.need_oi_file_manager), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=org.openintents.filemanager", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/**
	 * Sets only the package name, which is enough for the shadow package manager to list the
	 * package as installed.
	 */
	private static PackageInfo info(String name) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		return info;
	}
}
