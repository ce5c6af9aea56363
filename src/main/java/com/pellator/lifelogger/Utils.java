/*
 * Shared helpers: the per-colour resources and values, indexed by a task's colour index (green,
 * blue, yellow, red, the order of task_edit_dialog's rg_colors), and small file, stream and
 * package utilities.
 */
package com.pellator.lifelogger;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Utils {

	public static final int[] balloonBgArray = { R.drawable.balloon_green, R.drawable.balloon_blue,
			R.drawable.balloon_yellow, R.drawable.balloon_red };
	public static final int[] chartBarBgArray = { R.drawable.chart_bar_bg_green, R.drawable.chart_bar_bg_blue,
			R.drawable.chart_bar_bg_yellow, R.drawable.chart_bar_bg_red };
	public static final int[] colorArray = { 0xFF43A047, 0xFF1E88E5, 0xFFFDD835, 0xFFE53935 };
	public static final String[] colorNameArray = { "Green", "Blue", "Yellow", "Red" };

	public static String getDateString(Calendar cal) {
		return new SimpleDateFormat("yyyy/MM/dd (EEE)").format(cal.getTime());
	}

	/**
	 * Returns 0 when the package cannot be found.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it; a read error ends the text early.
	 */
	public static String toString(InputStream is) {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[1024];
		try {
			Reader reader = new InputStreamReader(is, "UTF-8");
			for (int n; (n = reader.read(buf)) > 0;)
				sb.append(buf, 0, n);
			reader.close();
		} catch (IOException e) {
			android.util.Log.w(Settings.LOG_TAG, e);
		}
		return sb.toString();
	}

	public static boolean isExternalStorageAvail() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void copyFile(File src, File dst) throws IOException {
		FileInputStream in = new FileInputStream(src);
		FileOutputStream out = new FileOutputStream(dst);
		try {
			in.getChannel().transferTo(0, in.getChannel().size(), out.getChannel());
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * The broadcast that the reminder alarm sends to ReminderReceiver; the same intent each time,
	 * so it also serves to cancel the alarm.
	 */
	public static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, ReminderReceiver.class);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
}
