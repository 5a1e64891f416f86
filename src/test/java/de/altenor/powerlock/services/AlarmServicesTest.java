/*
 * Robolectric tests that write settings to the shared preferences and then drive the alarm,
 * photo-saving, motion and screen-monitor services through their lifecycle. Each test reads the
 * effects back from the audio manager, the vibrator shadow, the photo folder, or the activities
 * and services the code started. Timed behaviour is checked with `waitFor` polling, and the
 * broadcast test runs queued work with `idle()` before it asserts.
 */
package de.altenor.powerlock.services;

import static de.altenor.powerlock.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Vibrator;

import de.altenor.powerlock.PowerLock;
import de.altenor.powerlock.camera.CamShot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AlarmServicesTest {

	/**
	 * Looks the manager up again on each call, so every assertion reads the volume and mode as
	 * they are at that moment.
	 */
	private static AudioManager audio() {
		return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
	}

	@Test
	public void alarmWaitsForDelayHoldsMaxVolumeAndRestoresIt() throws Exception {
		media();
		// With the delay on, the volume stays at its starting value of 3 until the delay has
		// passed. After that it should rise to the `maxVolume` of 7.
		prefs().edit().putBoolean("checkUseDelay", true).putString("listUseDelay", "1").putInt("maxVolume", 7).commit();
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		ServiceController<AlarmService> alarm = Robolectric.buildService(AlarmService.class, new Intent()).create().startCommand(0, 1);
		assertTrue(prefs().getBoolean("alarm", false));
		// The service has to keep the volume from before the alarm, 3, so it can put it back when
		// destroyed.
		assertEquals(3, prefs().getInt("volume", 0));
		assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

		waitFor(() -> audio().getStreamVolume(AudioManager.STREAM_MUSIC) == 7);
		assertEquals(7, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		// Lowering the volume to 2 while the alarm runs checks that the service keeps pushing it
		// back to 7, rather than setting it only once.
		audio().setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		waitFor(() -> audio().getStreamVolume(AudioManager.STREAM_MUSIC) == 7);
		assertEquals(7, audio().getStreamVolume(AudioManager.STREAM_MUSIC));

		// Destroying the service should bring back the saved volume of 3 and return the audio mode
		// to normal.
		alarm.destroy();
		assertEquals(3, audio().getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
	}

	@Test
	public void alarmLeftMarkedRunningStopsCleanly() {
		media();
		// A leftover `alarm` flag set before the start stands for a run that was never cleared.
		// Starting and destroying must still end in normal mode.
		prefs().edit().putBoolean("alarm", true).commit();
		Robolectric.buildService(AlarmService.class, new Intent()).create().startCommand(0, 1).destroy();
		assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
	}

	@Test
	public void fullPhotoFolderStillSavesNewPhoto() throws Exception {
		File photos = new File(app().getFilesDir(), "photos");
		photos.mkdirs();
		// Fills the folder with 100 empty files. The new photo holds one byte, so it is the only
		// file with length 1.
		for (int i = 0; i < 100; i++) new FileOutputStream(new File(photos, "pic_" + i + ".jpg")).close();
		Robolectric.buildService(SavePhotoService.class, new Intent().putExtra("photo", new byte[] {1})).create().startCommand(0, 1);
		assertTrue(waitFor(() -> Arrays.stream(photos.listFiles()).anyMatch(f -> f.length() == 1)));
	}

	@Test
	public void alarmTakesPhotoAndFallsBackToBundledSound() {
		media();
		// The custom alarm URI names nothing. The alarm should still start the photo activity and
		// switch to in-call mode.
		prefs().edit().putBoolean("checkPhotoAlarm", true).putBoolean("checkUseCustomAlarm", true)
				.putString("custom_alarm", "content://media/missing").commit();
		Robolectric.buildService(AlarmService.class, new Intent()).create().startCommand(0, 1);
		assertNotNull(nextActivity(CamShot.class));
		assertEquals(AudioManager.MODE_IN_CALL, audio().getMode());
	}

	/**
	 * Sleeps first, so readings are spaced in real time. It then sends one reading with the given
	 * x, y at 0 and z at 9.8.
	 */
	private static void move(SensorManager sensors, Sensor accelerometer, float x, long afterMillis) throws Exception {
		Thread.sleep(afterMillis);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] {x, 0f, 9.8f}).build());
	}

	@Test
	public void thirdMovementStartsAlarmAndCooldownResetsCount() throws Exception {
		media();
		prefs().edit().putString("motionWarner", "2").putString("motionSensitivity", "1").putString("warning_cooldown", "1").commit();
		SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		MotionService motion = Robolectric.buildService(MotionService.class).create().startCommand(0, 1).get();
		Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
		// Going from x 0 to 1.2 counts as one movement. That raises `warnCount` to 1 and gives a
		// 200 ms vibration.
		move(sensors, accelerometer, 0f, 1200);
		move(sensors, accelerometer, 1.2f, 1200);
		// The warning thread counts before it vibrates.
		assertTrue(waitFor(() -> shadowOf(vibrator).getMilliseconds() == 200));
		assertEquals(1, motion.warnCount);
		assertTrue(waitFor(() -> motion.warnCount == 0));

		// Two more movements bring the count to 2 without an alarm. The next reading, back at x 0,
		// must start the alarm service.
		move(sensors, accelerometer, 0f, 1200);
		move(sensors, accelerometer, 1.2f, 2500);
		assertTrue(waitFor(() -> motion.warnCount == 2));
		assertNull(nextService(AlarmService.class));
		move(sensors, accelerometer, 0f, 2500);
		assertTrue(waitFor(() -> nextService(AlarmService.class) != null));
	}

	@Test
	public void screenOffWhileSecuredStartsAlarm() {
		prefs().edit().putBoolean("secured", true).putBoolean("checkScreenAlarm", true).commit();
		Robolectric.buildService(ScreenMonitorService.class).create().startCommand(0, 1);
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Lets the screen-off broadcast reach the service's receiver before the started alarm and
		// lock screen are checked.
		idle();
		assertNotNull(nextService(AlarmService.class));
		assertNotNull(nextActivity(PowerLock.class));
	}
}
