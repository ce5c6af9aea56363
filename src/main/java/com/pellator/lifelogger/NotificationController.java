/*
 * Keeps a single ongoing status-bar notification in step with whether a task is running.
 * refreshNotificationBar first checks the show-notification preference and cancels the
 * notification if it is off. Otherwise it asks DBAdapter for the running task and posts either a
 * run-icon notification with the task name and start time or a stop-icon "stopped" one. Both use
 * the same id, so each call replaces the previous notification, and tapping either opens
 * MainActivity.
 */
package com.pellator.lifelogger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationController {

	/**
	 * The running and stopped notifications share this id, so notify replaces the current one
	 * rather than adding another.
	 */
	private static final int NOTIFICATION_ICON_ID = 1;
	private NotificationManager manager = null;
	private SimpleDateFormat dateFormat = null;
	
	public NotificationController(Context context) {
		// The date pattern comes from a string resource and stays fixed for this controller's
		// lifetime.
		dateFormat = new SimpleDateFormat(context.getString(R.string.date_and_time_format));
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void refreshNotificationBar(Context context, DBAdapter dbAdapter) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The default is true, so the notification shows unless the user has turned it off.
		if (!pref.getBoolean(context.getString(R.string.key_show_notification), true)) {
			manager.cancel(NOTIFICATION_ICON_ID);
			return;
		}
		Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing matching PendingIntent and
        // updates it instead of creating another.
        PendingIntent notificationActivity = PendingIntent.getActivity(context
        		.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Get running task if it exists 
        Cursor runningTaskCursor = dbAdapter.fetchRunningTask();
		
		// A null or empty cursor means nothing is running and leads to the stopped branch; if
		// several rows come back, only the first is used.
		if (runningTaskCursor!=null && runningTaskCursor.getCount()>0) {
			runningTaskCursor.moveToFirst();
			long startTime = runningTaskCursor.getLong(runningTaskCursor.getColumnIndexOrThrow("start_time"));
			String taskName = runningTaskCursor.getString(runningTaskCursor.getColumnIndexOrThrow("job_name"));
			
			//アイコンを指定します
			Notification notification =  new Notification(R.drawable.icon_run, taskName, System.currentTimeMillis());
			//フラグを設定します
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.icon = R.drawable.icon_run;
			//タイトル・メッセージ設定※Android端末がステータスバーを引っぱたときの表示します。
			notification.setLatestEventInfo(context.getApplicationContext(), taskName, context.getString(R.string.started_at) + " " + dateFormat.format(new Date(startTime)), notificationActivity);
			//以前表示されていたメッセージは無視し、新しくステータスバーに表示します。 
			manager.notify(NOTIFICATION_ICON_ID, notification);
		} else {
			Notification notification =  new Notification(R.drawable.icon_stop, context.getString(R.string.stopped), System.currentTimeMillis());
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.icon = R.drawable.icon_stop;
			notification.setLatestEventInfo(context.getApplicationContext(), context.getString(R.string.stopped), "", notificationActivity);
			manager.notify(NOTIFICATION_ICON_ID, notification);
		}
		
		// Both branches reach this close; the early return above happens before the fetch, so no
		// cursor is open at that point.
		if (runningTaskCursor!=null && !runningTaskCursor.isClosed()) {
			runningTaskCursor.close();
		}
	}
}
