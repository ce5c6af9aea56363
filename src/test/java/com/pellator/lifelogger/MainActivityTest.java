/*
 * Starts MainActivity under Robolectric and checks its four tabs, the change-log dialog gated by a
 * stored version, the options menu and the update check. For the update tests, JVM proxy
 * properties route the app's HTTP request to a local UpdateServer. AsyncTask work is forced to run
 * inline, so the check completes inside start(). Each start idles the main looper so any dialog it
 * posts is showing before assertions, and ShadowDialog.reset keeps one start's dialog apart from
 * the next.
 */
package com.pellator.lifelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TabHost;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void clearProxy() {
		// The proxy properties are JVM-wide; clearing them keeps later tests from sending HTTP to
		// a server that has already stopped.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void showsFourTabsEachWithItsActivity() {
		TabHost tabHost = start().getTabHost();
		String[] tags = { "tab1", "tab2", "tab3", "tab4" };
		Class<?>[] screens = { TaskListActivity.class, LogListActivity.class, NoteActivity.class, ReportActivity.class };
		for (int i = 0; i < 4; i++) {
			// Each tab spec's content is an intent naming the activity shown in that tab.
			Intent intent = shadowOf(shadowOf(tabHost).getSpecByTag(tags[i])).getContentAsIntent();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
		}
	}

	@Test
	public void changeLogShowsOncePerVersionAndOnlyOkRecordsIt() {
		start();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("LifeLogger 1.0"));
		// Dismissing with the negative button records nothing, so the next start shows the change
		// log again.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		ShadowDialog.reset();
		start();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the positive button stores the version, 1 here, under the key version.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(dialog.getContext()).getInt("version", 0));

		ShadowDialog.reset();
		start();
		// With version 1 stored, a third start shows no dialog at all.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void optionsMenuOpensPreferencesDbManagerAndStoreList() {
		MainActivity activity = start();
		// Menu.FIRST opens preferences, FIRST + 3 the database manager and FIRST + 2 a store
		// search.
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(Menu.FIRST + 3);
		assertEquals(DBManageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(Menu.FIRST + 2);
		Intent more = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, more.getAction());
		assertEquals("market://search?q=pub:Pellator", more.getDataString());
	}

	private Dialog startAgainstUpdateServer(int latestVersion) throws Exception {
		// Runs AsyncTask work on the calling thread, so the update check has finished by the time
		// start() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system choose a free port, which is read back from the server's address
		// below.
		HttpServer server = UpdateServer.start(0, latestVersion);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		try {
			start();
			return ShadowDialog.getLatestDialog();
		} finally {
			// The server stops even if starting the activity throws; the dialog has already been
			// read by then.
			server.stop(0);
		}
	}

	@Test
	public void updateDialogShowsWhenTheServerReportsANewerVersion() throws Exception {
		// 2 is newer than the version 1 this app reports, so the update dialog appears.
		Dialog dialog = startAgainstUpdateServer(2);
		assertTrue(dialog instanceof UpdateDialog);
		dialog.findViewById(R.id.btn_update).performClick();
		// The store intent is started from the application context, so it is read from the
		// application's shadow.
		Intent store = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.pellator.lifelogger", store.getDataString());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void noUpdateDialogWhenTheServerReportsTheSameVersion() throws Exception {
		// The latest dialog may be the change log, so only its type is checked.
		assertFalse(startAgainstUpdateServer(1) instanceof UpdateDialog);
	}
}
