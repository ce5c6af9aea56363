/*
 * Loads the preference screen from R.xml.preferences and keeps the summaries of three list
 * preferences showing their current values: task button size, minimum log duration and interval
 * threshold. onCreate reads the stored strings, sets each summary and list selection, and
 * registers this activity as change listener, so onPreferenceChange refreshes the summary whenever
 * the user picks a new value. Two further entries respond to clicks, one opening a feedback email
 * draft and the other the hidden-tasks screen.
 */
package com.pellator.lifelogger;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private SharedPreferences pref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Task Button Size
		final String key_task_btn_size = getString(R.string.key_task_btn_size);
		// The stored value is a string index into task_btn_size_names, so "0" picks the first
		// name; a non-numeric or out-of-range value throws.
		String value_task_btn_size = pref.getString(key_task_btn_size, "0");
		String[] task_btn_size_names = getResources().getStringArray(R.array.task_btn_size_names);
		
		setSummary(key_task_btn_size, task_btn_size_names[Integer.parseInt(value_task_btn_size)]);
		
		// Minimum Duration
		final String key_min_duration = getString(R.string.key_min_duration_of_log);
		String value_min_duration = pref.getString(key_min_duration, "1");
		// The minute value is shown as-is with a suffix, so the default reads "1 mins".
		setSummary(key_min_duration, value_min_duration + " mins");
		
		// Minimum Interval
		final String key_interval = getString(R.string.key_interval_threshold);
		String value_min_interval = pref.getString(key_interval, "10");
		setSummary(key_interval, value_min_interval + " mins");
		
		// Set list default value
		setDefaultValue(key_task_btn_size, value_task_btn_size);
		setDefaultValue(key_min_duration, value_min_duration);
		setDefaultValue(key_interval, value_min_interval);
		
		// Set Change Listener
		for (String k: new String[] { key_task_btn_size, key_interval, key_min_duration}) {
			Preference p = findPreference(k);
			p.setOnPreferenceChangeListener(this);
		}
		
		// Send Mail Listener
		String key_send_email = getString(R.string.key_feedback);
		Preference p_email = findPreference(key_send_email);
		p_email.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Uri uri = Uri.parse("mailto:feedback@mail.example");
				// ACTION_SENDTO with a mailto URI limits the chooser to apps that send email, and
				// the subject starts with the app name in brackets.
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				it.putExtra(Intent.EXTRA_SUBJECT, "["+getString(R.string.app_name)+"] ");
				startActivity(it);
				return true;
			}
		});
		
		// hidden tasks
		String key_hidden_tasks = getString(R.string.key_task_hidden_tasks);
		Preference p_hidden_tasks = findPreference(key_hidden_tasks);
		p_hidden_tasks.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(PreferencesActivity.this, HiddenTasksActivity.class);
				startActivity(intent);
				return true;
			}
		});
	}
	
	private void setSummary(String key, String value) {
		Preference p = findPreference(key);
		p.setSummary(value);
	}
	
	private void setDefaultValue(String key, String value) {
		ListPreference p = (ListPreference)findPreference(key);
		
		// The loop compares each entry value to the stored string; with no match, the current
		// selection stays as it is.
		CharSequence[] cs = p.getEntryValues();
		for (int i=0; i<cs.length; i++) {
			if (cs[i].toString().equals(value)) {
				p.setValueIndex(i);
				break;
			}
		}
	}

	/**
	 * v is the newly chosen string, passed before it is saved, and returning true lets it be
	 * stored. The button-size key maps through the names array, while any other key gets the value
	 * plus " mins".
	 */
	public boolean onPreferenceChange(Preference p, Object v) {
		String key_task_btn_size = getString(R.string.key_task_btn_size);
		if (key_task_btn_size.equals(p.getKey())) {
			String value_task_btn_size = (String)v;
			String[] task_btn_size_names = getResources().getStringArray(R.array.task_btn_size_names);
			p.setSummary(task_btn_size_names[Integer.parseInt(value_task_btn_size)]);
		} else {
			p.setSummary((String)v+" mins");
		}
		
		return true;
	}
}
