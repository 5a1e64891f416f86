package de.altenor.powerlock;

import static de.altenor.powerlock.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.widget.CheckBox;

import de.altenor.powerlock.dialogs.MainFragment;
import de.altenor.powerlock.prefs.GeneralPrefActivity;
import de.altenor.powerlock.services.AlarmService;
import de.altenor.powerlock.services.MotionService;
import de.altenor.powerlock.services.ScreenMonitorService;
import de.altenor.powerlock.widget.WidgetLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

	private static void clickLock(PowerLock activity) {
		activity.findViewById(R.id.BtnLock).performClick();
		idle();
	}

	private static String subtitle(PowerLock activity) {
		return activity.getSupportActionBar().getSubtitle().toString();
	}

	@Test
	public void lockWhileUnpluggedShakesAndStaysOpen() {
		charging(false);
		PowerLock activity = launch();
		clickLock(activity);
		assertFalse(prefs().getBoolean("secured", false));
		// An unplugged lock only vibrates for 100 ms and leaves the guard off.
		assertEquals(100, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void lockStartsChosenServicesAndUnlockStopsThem() {
		charging(true);
		prefs().edit().putBoolean("checkUseMotion", true).putBoolean("checkScreenAlarm", true).commit();
		PowerLock activity = launch();
		clickLock(activity);
		assertTrue(prefs().getBoolean("secured", false));
		// nextService consumes the queue, so these checks follow the order of the starts: motion,
		// screen monitor, widget update.
		assertNotNull(nextService(MotionService.class));
		assertNotNull(nextService(ScreenMonitorService.class));
		assertNotNull(nextService(WidgetLock.WidgetUpdateService.class));
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification is shown while secured; unlocking removes it.
		assertEquals(1, shadowOf(notifications).size());

		clickLock(activity);
		assertFalse(prefs().getBoolean("secured", false));
		// Stop order is alarm, motion, screen monitor. The alarm service is stopped even though it
		// was never started here.
		assertEquals(AlarmService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertEquals(MotionService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertEquals(ScreenMonitorService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void unlockReleasesKeepScreenLockAfterReopening() {
		charging(true);
		prefs().edit().putBoolean("checkKeepScreen", true).commit();
		PowerLock activity = launch();
		clickLock(activity);
		// A second launch builds a new activity. Unlocking from the first must still release the
		// wake lock, which MainFragment holds statically.
		launch();
		clickLock(activity);
		assertFalse(prefs().getBoolean("secured", false));
		assertFalse(MainFragment.getWakeLock().isHeld());
	}

	@Test
	public void noCableModeLocksUnplugged() {
		charging(false);
		prefs().edit().putBoolean("checkUseMotion", true).commit();
		PowerLock activity = launch();
		((CheckBox) activity.findViewById(R.id.noCableMode)).performClick();
		assertEquals(activity.getString(R.string.no_cable_mode), subtitle(activity));
		clickLock(activity);
		assertTrue(prefs().getBoolean("secured", false));
	}

	@Test
	public void noCableModeWithoutMotionOffersIt() {
		charging(false);
		PowerLock activity = launch();
		CheckBox noCable = (CheckBox) activity.findViewById(R.id.noCableMode);
		noCable.performClick();
		// Without motion the box stays unticked and a dialog asks. Its OK turns on both settings
		// and opens the general settings.
		assertFalse(noCable.isChecked());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.needMotion), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs().getBoolean("checkUseMotion", false));
		assertTrue(prefs().getBoolean("noCableMode", false));
		assertNotNull(nextActivity(GeneralPrefActivity.class));
	}

	@Test
	public void cableEventsRefreshScreenAndUnplugWhileSecuredStartsAlarm() {
		charging(false);
		PowerLock activity = launch();
		// Literal English subtitles, so this depends on the default resources.
		assertEquals("Cable disconnected", subtitle(activity));
		charging(true);
		// The sticky battery state is set before the broadcast, so the receiver reads the new
		// cable state.
		app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		idle();
		assertEquals("Cable connected", subtitle(activity));

		clickLock(activity);
		charging(false);
		app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		idle();
		assertNotNull(nextService(AlarmService.class));
		// Unplugging while secured starts the alarm and brings PowerLock back to the front.
		assertNotNull(nextActivity(PowerLock.class));
	}

	@Test
	public void quickbootPowerOffWhileSecuredPlaysAlarm() throws Exception {
		media();
		prefs().edit().putBoolean("secured", true).putBoolean("checkOffAlarm", true).commit();
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		// Volume 1, so the raise to the maximum can be seen. waitFor is needed because the alarm
		// is set up on another thread.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		app().sendBroadcast(new Intent("android.intent.action.QUICKBOOT_POWEROFF"));
		idle();
		assertTrue(waitFor(() -> audio.getMode() == AudioManager.MODE_IN_CALL));
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void closingWhileSecuredRestartsApp() throws Exception {
		prefs().edit().putBoolean("secured", true).putBoolean("auto_restart", true).commit();
		app().sendBroadcast(new Intent("de.altenor.powerlock_powerlock_stopped"));
		idle();
		// The restart comes from another thread, so it is polled for.
		assertTrue(waitFor(() -> nextActivity(PowerLock.class) != null));
	}
}
