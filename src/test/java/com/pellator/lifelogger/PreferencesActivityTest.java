/*
 * Builds PreferencesActivity and drives its preferences by calling their change and click
 * listeners directly. It then checks summaries, the feedback mail intent and the hidden-tasks
 * screen. The last test carries the intent the preferences screen started into a real
 * HiddenTasksActivity, restores a hidden task there and checks the database.
 */
package com.pellator.lifelogger;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	@SuppressWarnings("deprecation")
	private Preference find(PreferencesActivity activity, int keyId) {
		// Looks the preference up by the string its key resource holds.
		return activity.findPreference(activity.getString(keyId));
	}

	@Test
	public void summariesFollowTheChosenValues() {
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Preference size = find(activity, R.string.key_task_btn_size);
		Preference minDuration = find(activity, R.string.key_min_duration_of_log);
		// These are the default summaries before any change.
		assertEquals("Small", size.getSummary());
		assertEquals("1 mins", minDuration.getSummary());
		assertEquals("10 mins", find(activity, R.string.key_interval_threshold).getSummary());
		// Calling the listeners directly updates the summaries; list value 2 shows Large and 5
		// shows 5 mins.
		size.getOnPreferenceChangeListener().onPreferenceChange(size, "2");
		minDuration.getOnPreferenceChangeListener().onPreferenceChange(minDuration, "5");
		assertEquals("Large", size.getSummary());
		assertEquals("5 mins", minDuration.getSummary());
	}

	@Test
	public void feedbackOpensAMailToTheMaker() {
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Preference feedback = find(activity, R.string.key_feedback);
		feedback.getOnPreferenceClickListener().onPreferenceClick(feedback);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@mail.example", mail.getDataString());
		assertEquals("[LifeLogger] ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void hiddenTasksShowsAHiddenTaskAgainAfterConfirmation() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.insertTask("Shown", 0);
		db.insertTask("Hidden", 1);
		// Task 2, Hidden, is marked hidden, so it is the only entry in the hidden list.
		db.hideOrShowTask(2, 1);
		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Preference hidden = find(preferences, R.string.key_task_hidden_tasks);
		hidden.getOnPreferenceClickListener().onPreferenceClick(hidden);
		Intent intent = shadowOf(preferences).getNextStartedActivity();
		assertEquals(HiddenTasksActivity.class.getName(), intent.getComponent().getClassName());

		// The activity is built with the same intent the preferences screen started.
		HiddenTasksActivity activity = Robolectric.buildActivity(HiddenTasksActivity.class, intent).setup().get();
		ListView list = activity.getListView();
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_recovery).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After confirming, the task leaves the hidden list and fetchAllTimeCards(0) counts both
		// tasks.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(2, db.fetchAllTimeCards(0).getCount());
	}
}
