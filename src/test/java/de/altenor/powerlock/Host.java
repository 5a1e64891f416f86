package de.altenor.powerlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import de.altenor.powerlock.changelog.ChangelogDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The host's part in the tests: device state and the system's starts. */
public final class Host {
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** The sticky battery broadcast of a phone on the charger, or off it. */
	public static void charging(boolean plugged) {
		// Sticky, so code that asks for the battery state after this call still gets it.
		// EXTRA_PLUGGED 0 means on battery.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
	}

	public static void idle() {
		// Runs the tasks posted to the main looper, which Robolectric does not run by itself.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets MediaPlayer open the app's raw sounds. */
	public static void media() {
		for (int id : new int[] {R.raw.alarm, R.raw.warn}) {
			// Robolectric's MediaPlayer fails on sources it has no info for. Here each gets a
			// duration of 1000 ms and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + id),
					new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	/** Polls a condition that another thread makes true, for up to 10 s; returns whether it came true. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// 200 polls of 50 ms make 10 s. One last check follows the final sleep.
		for (int i = 0; i < 200; i++) {
			if (condition.getAsBoolean()) return true;
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/** Taps the settings entry with the key, as the settings list does. */
	public static void clickPreference(PreferenceActivity activity, String key) {
		ListAdapter entries = activity.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			if (key.equals(((Preference) entries.getItem(i)).getKey())) activity.getListView().performItemClick(null, i, i);
		}
		idle();
	}

	/** PowerLock as a launcher tap opens it, with this version's changelog already seen. */
	public static PowerLock launch() {
		// A stored current version keeps the changelog dialog from opening over the main screen.
		prefs().edit().putString("PREFS_VERSION_KEY", new ChangelogDialog(app()).currentVersion).commit();
		PowerLock activity = Robolectric.buildActivity(PowerLock.class,
				app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup().get();
		idle();
		return activity;
	}

	/** The next activity or service that the app started, of the given class, or null. */
	public static Intent nextActivity(Class<?> cls) {
		// Takes started intents off the queue. Those before the match are dropped, so calls must
		// follow the order in which the app started things.
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		return null;
	}

	/**
	 * Same as nextActivity, for services. An earlier non-matching service start is consumed and
	 * lost.
	 */
	public static Intent nextService(Class<?> cls) {
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		return null;
	}
}
