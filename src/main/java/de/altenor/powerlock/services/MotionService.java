/*
 * Watches the accelerometer and escalates movement into warnings and then the alarm.
 * onStartCommand registers the listener. onSensorChanged compares samples at most once per second
 * and posts a message to a background handler thread. There handleMessage spaces warnings, counts
 * them, vibrates, plays a sound and schedules a MotionCooldownTask that resets the count. At the
 * configured limit the service stops itself and starts AlarmService; warnCount is shared with the
 * cooldown task under the service's lock.
 */
package de.altenor.powerlock.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;

import de.altenor.powerlock.R;

import java.util.Timer;
import java.util.TimerTask;

/* 
 * Watches the accelerometer; on movement it plays warnings and, once the
 * warning limit is reached, starts the alarm.
 */
public class MotionService extends Service implements SensorEventListener, Handler.Callback {
	protected static final String logTag = MotionService.class.getName();
	private SensorManager sensorManager;
	private boolean sensorAvailable = true;

	private float lastX, lastY, lastZ = 0.0f;
	/**
	 * A lastWarningTime of 0 means no warning since the last start, which lets the first movement
	 * warn regardless of the pause.
	 */
	private long lastSampleTime, lastWarningTime;
	private float sensitivity;
	short warnCount = 0;
	private int warningLimit;
	SharedPreferences prefs;
	AudioManager audioManager;
	private Vibrator vibrator;
	private SoundPool soundPool;
	private int warnSoundId;
	private Timer cooldownTimer;
	private TimerTask cooldownTask;
	private SharedPreferences.Editor prefsEditor;
	private HandlerThread handlerThread;
	private Handler handler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate(){
		prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefsEditor = prefs.edit();
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// Saves the current music volume so the cooldown task can restore it after warnings have
		// raised it.
		prefsEditor.putInt("volume",audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		prefsEditor.commit();
		
		handlerThread = new HandlerThread("cooldown");
		handlerThread.start();
		// Motion messages are handled on this thread, so the sound, vibration and timer work run
		// outside the sensor callback.
		handler = new Handler(handlerThread.getLooper(),this);
		
		vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC,0);
		warnSoundId = soundPool.load(getApplication(), R.raw.warn, 1);
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
			sensorAvailable = false;
		}

		// These numbers are stored as strings; the defaults give a limit of 2 and a sensitivity of
		// 1.5.
		warningLimit = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("motionWarner", "2"));

		sensitivity = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(
				"motionSensitivity", "1.5F"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(logTag, "destroying motionservice");
		sensorManager.unregisterListener(this);
		if (cooldownTimer != null) {
			cooldownTimer.cancel();
			cooldownTimer.purge();
		}
		if (cooldownTask != null){
			cooldownTask.cancel();
		}
		// Drops warnings still queued, so none reaches the released sound pool.
		handlerThread.quit();
		soundPool.release();
		soundPool = null;
		stopSelf();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// dont need this
	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Samples less than 1000 ms after the last stored one are ignored entirely.
			if (System.currentTimeMillis() - lastSampleTime > 1000) {
				// The stored values start at zero, so the first sample only records a baseline.
				if (lastX + lastY + lastZ != 0) {
					// Compares x minus y minus z with the previous sample: from (0.1, 9.8, 0.2) to
					// (1.0, 9.8, 0.2) the change is |-9.0 - -9.9| = 0.9, below the default 1.5, so
					// no warning.
					if (Math.abs((event.values[0] - event.values[1] - event.values[2]) - (lastX - lastY - lastZ)) > sensitivity) {
						
						handler.sendEmptyMessage(0);
						
					}
				}
				lastX = event.values[0];
				lastY = event.values[1];
				lastZ = event.values[2];
				lastSampleTime = System.currentTimeMillis();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(logTag, "onstart motionservice");
		// While the alarm runs, motion watching is not restarted.
		if (prefs.getBoolean("alarm", false)) {
			return START_NOT_STICKY;
		}
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty()) {
			sensorAvailable = false;
		}
		lastSampleTime = System.currentTimeMillis();
		lastWarningTime = 0;

		if (sensorAvailable) {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			Log.d(logTag, "motionsensor ok");
			return START_STICKY;
		} else {
			Log.e(logTag, "motionsensor not available");
			return START_NOT_STICKY;
		}
	}

	
	@Override
	public synchronized boolean handleMessage(Message msg) {

		// Warnings are spaced by warning_pause plus 2 seconds, so the default 0 needs 2000 ms
		// since the last one.
		if (System.currentTimeMillis() - lastWarningTime > ((Integer.valueOf(prefs.getString("warning_pause", "0")) + 2) * 1000) || (lastWarningTime == 0)) {
			// With the default limit 2, the first two qualifying movements warn and raise
			// warnCount to 1 and 2; the third starts the alarm.
			if (warnCount >= warningLimit) {
				
				stopSelf();

				startService(new Intent(getApplication(), AlarmService.class));
				warnCount = 0;
			} else {
				warnCount++;
				vibrator.vibrate(200);
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						prefs.getInt("maxVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);		
				soundPool.play(warnSoundId, 1, 1, 10, 0, 1);
				lastWarningTime = System.currentTimeMillis();

				if (cooldownTimer != null) {
					cooldownTimer.cancel();
					cooldownTimer.purge();
				}
				if (cooldownTask != null){
					cooldownTask.cancel();
				}
				cooldownTask = new MotionCooldownTask(this);
				// The setting is an index into warning_cooldown_values. An entry of 0 schedules no
				// cooldown, so the count is not reset. Otherwise the delay is the index plus 3
				// seconds, so index 1 gives 4000 ms.
				if (!getResources().getStringArray(R.array.warning_cooldown_values)[Integer.valueOf(prefs.getString("warning_cooldown", "1"))]
						.equals("0")) {
					cooldownTimer = new Timer();
					cooldownTimer.schedule(cooldownTask,
							((Integer.valueOf(prefs.getString("warning_cooldown", "1")) + 3) * 1000));
					Log.d(logTag, "COOLDOWNTIMER WILL RESET IN: "
							+ ((Integer.valueOf(prefs.getString("warning_cooldown", "1")) + 3) * 1000));
				}
			}
		}
		
		return true;
	}

}
