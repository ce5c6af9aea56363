/*
 * Rebuilds the notification bar from the database on each broadcast and, if a task is running,
 * re-arms its reminder alarm. The trigger time is computed from the task's start time and its
 * card's reminder settings.
 */
package com.pellator.lifelogger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class DeviceBootReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		DBAdapter dbAdapter = new DBAdapter(context);
		NotificationController nc = new NotificationController(context);
	    
        nc.refreshNotificationBar(context, dbAdapter);
        
        Cursor runningTaskCursor = dbAdapter.fetchRunningTask();
    	if(runningTaskCursor != null){
	        if(runningTaskCursor.getCount() > 0){
	        	runningTaskCursor.moveToFirst();
	        	long cardId = runningTaskCursor.getLong(
	        			runningTaskCursor.getColumnIndexOrThrow("time_card_id_ref"));
	        	TimeCard card = dbAdapter.fetchTimeCard(cardId);
	        	long taskStartTime = runningTaskCursor.getLong(
	        			runningTaskCursor.getColumnIndexOrThrow("start_time"));
	        	// Reminder time is in minutes, so 30 gives an interval of 1,800,000 ms.
	        	long interval = card.getReminderTime() * 60 * 1000;
	        	PendingIntent scheduleIntent = Utils.getPendingIntent(context);
	        	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        	long currentTime = System.currentTimeMillis();
	        	
	            // Mode 1 sets one alarm at start plus interval, and only while that moment is
	            // still ahead. Mode 2 repeats, starting from the next whole interval after the
	            // task's start. For a task started 70 minutes ago with a 30-minute interval, 70 %
	            // 30 = 10, so the alarm first fires in 20 minutes, at start plus 90.
	            if(card.getReminderRepeat() == 1 && taskStartTime + interval > currentTime){
	        		alarmManager.set(AlarmManager.RTC_WAKEUP, 
	        				taskStartTime + interval, scheduleIntent);
	        	}else if(card.getReminderRepeat() == 2){
	        		long startTime = currentTime + 
	        			(interval - (currentTime - taskStartTime) % interval);
	        		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 
	        				startTime, interval, scheduleIntent);
	        	}
	    		
	    	}
	    	runningTaskCursor.close();
    	}
	}
}
