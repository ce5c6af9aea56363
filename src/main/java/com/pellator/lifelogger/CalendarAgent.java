/*
 * Picks the calendar provider authority by platform level ("calendar" at SDK 7 or below,
 * "com.android.calendar" above), then builds the instances/when URI from it and gets a content
 * resolver from the given context. instancesUri is static, so each new agent overwrites it for
 * every agent.
 */
package com.pellator.lifelogger;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

public class CalendarAgent {
	
	private static Uri instancesUri;
	private String contentProvider;
	private ContentResolver contentResolver;
	
	public static class InstanceColumns {
		public static final String BEGIN = "begin";
		public static final String END = "end";
		public static final String TITLE = "title";
		public static final String ALLDAY = "allDay";
	}

	/**
	 * constructor of calendar agent. need context object to init.
	 * @param context parent context to provide content resolver.
	 */
	public CalendarAgent(Context context) {
		if (Build.VERSION.SDK_INT <= 7)
			this.contentProvider = "calendar";
		else this.contentProvider = "com.android.calendar";
		instancesUri = Uri.parse(String.format("content://%s/instances/when", contentProvider));
		contentResolver = context.getContentResolver();
	}

}
