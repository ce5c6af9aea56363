/*
 * Gives a brief alert when a broadcast arrives, chosen by ringer mode: a bundled sound clip in
 * normal mode, two short buzzes in vibrate mode, nothing otherwise.
 */
package com.pellator.lifelogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class ReminderReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			MediaPlayer mp = MediaPlayer.create(context, R.raw.clink);
			mp.setVolume(1.0f, 1.0f);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					// Frees the player once playback ends, since no reference to it is kept.
					player.release();
				}
			});
			mp.start();
		}
		else if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
		    Vibrator vibe = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		    // No delay, 200 ms on, 200 ms off, 200 ms on; -1 plays the pattern once without
		    // repeating.
		    vibe.vibrate(new long[] { 0, 200, 200, 200 }, -1);
		}
	}
}
