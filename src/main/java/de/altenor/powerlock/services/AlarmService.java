/*
 * Runs the full alarm. On start it stops the motion and screen watchers, saves the current music
 * volume, marks the alarm as running in preferences, starts vibration and builds two timers.
 * startAlarm runs at once or after a configured delay through AlarmStartTask. It raises the
 * volume, routes audio to the loudspeaker and plays a looping sound, while AlarmVolumeTask keeps
 * pushing the volume back up. onDestroy stops playback, vibration and timers and restores the
 * saved volume and audio mode.
 */
package de.altenor.powerlock.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import de.altenor.powerlock.R;
import de.altenor.powerlock.camera.CamShot;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmService extends Service {
	/**
	 * Package-private, like audioManager, so AlarmVolumeTask can read the target volume and set
	 * the stream.
	 */
	SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	AudioManager audioManager;
	private Vibrator vibrator;
	private MediaPlayer player;

	private TimerTask delayTask;
	private Timer delayTimer;
	private TimerTask volumeTask;
	private Timer volumeTimer;
	/**
	 * Set when a start intent carries overrideDelay; nothing in this class clears it, so it holds
	 * for the rest of this service instance.
	 */
	private boolean delayOverridden;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	@Override
	public void onCreate() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (player == null) {
			if (prefs.getBoolean("checkUseCustomAlarm", false)) {
				player = MediaPlayer.create(this,
						Uri.parse(prefs.getString(
								"custom_alarm",
								RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI)));
									
			} else {
				player = MediaPlayer.create(this, R.raw.alarm);
			}

			if (player == null) {// fallback if selected ringtone does not
									// exist anymore
				player = MediaPlayer.create(this, R.raw.alarm);
			}
			// Looping keeps the sound playing until onDestroy stops it.
			player.setLooping(true);
		}

	}

	@Override
	public void onDestroy() {
		// The timers and tasks exist only once onStartCommand has started the alarm.
		player.stop();
		player.release();
		player = null;
		if (vibrator != null) {
			vibrator.cancel();
		}
		if (delayTimer != null) {
			volumeTimer.cancel();
			volumeTask.cancel();
			delayTask.cancel();
			delayTimer.cancel();
		}

		// restore normal audio mode, speaker state and the saved volume
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(false);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				prefs.getInt("volume", 5), 0);

	}

	/**
	 * Called directly from onStartCommand or, after the delay, from AlarmStartTask on the delay
	 * timer's thread, so volumeTimer and volumeTask must already be built. The volume task first
	 * runs after 500 ms and then every 500 ms.
	 */
	final void startAlarm() {
		volumeTimer.schedule(volumeTask, 500L, 500L);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				prefs.getInt("maxVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		// route the alarm to the loudspeaker instead of bluetooth devices
		audioManager.setBluetoothA2dpOn(false);
		audioManager.setBluetoothScoOn(false);
		audioManager.setSpeakerphoneOn(true);
		player.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Stopping the watchers first keeps motion or screen-off events from starting the alarm
		// again while it runs.
		stopService(new Intent(getApplication(), MotionService.class));
		stopService(new Intent(getApplication(), ScreenMonitorService.class));
		
		// an intent carrying "overrideDelay" skips the configured alarm delay
		if(intent.hasExtra("overrideDelay")){
			delayOverridden = true;
		}
		// The alarm flag guards against a restart: if it is already true, a repeated start does
		// nothing beyond stopping the watchers and noting the override.
		if (!prefs.getBoolean("alarm", false)) {
			if (prefs.getBoolean("checkPhotoAlarm", false)) {
				startActivity(new Intent(getApplicationContext(), CamShot.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}

			// save current system sound before changing it
			prefsEditor.putInt("volume",
					audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
					.commit();
			// mark the alarm as running
			prefsEditor.putBoolean("alarm", true).commit();

			// vibrate with a repeating pattern
			long[] vibPattern = { 0, 200, 100, 100, 500, 500 };
			// Values alternate wait and vibrate times: the first pass is 0 wait, 200 on, 100 off,
			// 100 on, and repeat index 4 then loops 500 off, 500 on.
			vibrator.vibrate(vibPattern, 4);

			//initializing alarm timers and cleaning up existing ones
			if (this.delayTask != null)
				delayTask.cancel();
			if (delayTimer != null)
				delayTimer.cancel();
			if (volumeTimer != null)
				volumeTimer.cancel();
			if (volumeTask != null)
				volumeTask.cancel();

			delayTimer = new Timer();
			delayTask = new AlarmStartTask(this);

			volumeTimer = new Timer();
			volumeTask = new AlarmVolumeTask(this);

			if (prefs.getBoolean("checkUseDelay", false)&&!delayOverridden) {
				// The delay is stored in seconds as a string, so the default 5 gives 5 * 1000 =
				// 5000 ms before AlarmStartTask calls startAlarm.
				delayTimer.schedule(delayTask, Integer.valueOf(prefs.getString("listUseDelay", "5")) * 1000);
			} else {
				startAlarm();
			}
		}
		// Not sticky, so the system does not recreate the alarm after killing the service.
		return START_NOT_STICKY;
	}
}
