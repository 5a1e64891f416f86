/*
 * Toggles the app's armed state, held as the "secured" flag in default shared preferences, from a
 * home-screen widget. A tap sends a "toggleSecurity" broadcast back to onReceive. onReceive
 * refuses with a toast when the phone is not charging, unless no-cable mode is on or an alarm is
 * active. toggleSecurity then either disarms, arms, or opens WidgetUnlocker to ask for a password.
 * WidgetUpdateService redraws the widget image from "secured", rebinds the tap broadcast and
 * refreshes the notification, and it runs after each completed toggle and on each widget update.
 */
package de.altenor.powerlock.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import de.altenor.powerlock.PowerLock;
import de.altenor.powerlock.R;
import de.altenor.powerlock.dialogs.MainFragment;
import de.altenor.powerlock.services.AlarmService;
import de.altenor.powerlock.services.MotionService;
import de.altenor.powerlock.services.ScreenMonitorService;

/**
 * @ingroup dimSecure
 *
 * @brief Widget class for toggling the power lock state.
 */
public class WidgetLock extends AppWidgetProvider {

	/**
	 * @brief Toggle dimLock's security state
	 * @param cont Application context.
	 */
	protected static void toggleSecurity(boolean unlocked, SharedPreferences prefs, Context cont, Vibrator vib) {
		// A password is required only to disarm, when "checkUsePass" is set and the lock is armed.
		// unlocked is true only when WidgetUnlocker has already checked the password, so that call
		// skips straight to disarming.
		if (!prefs.getBoolean("checkUsePass", false) || !prefs.getBoolean("secured", false) || unlocked) {
			// Disarming: clear the flags, stop all three monitoring services and drop the screen
			// wake lock.
			if (prefs.getBoolean("secured", false)) {
				prefs.edit().putBoolean("secured", false).commit();
				// The alarm flags are cleared as well; onReceive reads "alarm" to allow toggling
				// without a charger.
				prefs.edit().putBoolean("triggerAlarm", false).commit();
				prefs.edit().putBoolean("alarm", false).commit();
				vib.vibrate(50);
                cont.stopService(new Intent(cont, AlarmService.class));
				cont.stopService(new Intent(cont, MotionService.class));
				cont.stopService(new Intent(cont, ScreenMonitorService.class));

				// Release keep-screen-on wake-lock, if active
				if (MainFragment.getWakeLock() != null && MainFragment.getWakeLock().isHeld()) {
					MainFragment.getWakeLock().release();
				}
			}
			else {
					// Arming: the keep-screen-on wake lock is taken before "secured" is set.
					if (prefs.getBoolean("checkKeepScreen", false)) {
						// Explicitly set status of keep-screen-on lock; after a restart of the app no
						// screen has created it yet
						MainFragment.loadGlobals(cont);
						// A failed acquire is only printed, so arming still goes ahead without the
						// wake lock.
						try {
							MainFragment.getWakeLock().acquire();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					prefs.edit().putBoolean("secured", true).commit();
					vib.vibrate(50);
					// Only the monitors enabled in preferences are started.
					if (prefs.getBoolean("checkUseMotion", false)) {
						cont.startService(new Intent(cont, MotionService.class));
					}
					if (prefs.getBoolean("checkScreenAlarm", false)) {
						cont.startService(new Intent(cont, ScreenMonitorService.class));
					}
			}
			cont.startService(new Intent(cont, WidgetUpdateService.class)); // Refresh the widget after every toggle
		}
		else {
			// NEW_TASK is needed because this may be called from a broadcast receiver context, not
			// from an Activity.
			Intent i = new Intent(cont, WidgetUnlocker.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			cont.startActivity(i);
		}
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		// Only this action is handled here; others are handled only by the superclass.
		if (intent.getAction().equals("toggleSecurity")) {
			// Example: not charging, noCableMode false, alarm false gives a toast and no toggle;
			// with alarm true the toggle proceeds, so a running alarm can still be disarmed off
			// the charger.
			if (!PowerLock.isCharging(context.getApplicationContext()) && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("noCableMode", false)) {
				// Show warning if charger disconnected
				if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alarm", false)) {
					Toast.makeText(context, R.string.connectFirst, Toast.LENGTH_LONG).show();
					return;
				}
			}
			// unlocked is false, so password protection applies to widget taps.
			toggleSecurity(false, PreferenceManager.getDefaultSharedPreferences(context), context, (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE));
		}
	}

	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Load some globals
		MainFragment.loadGlobals(context);
		context.startService(new Intent(context, WidgetUpdateService.class)); // Refresh the widget on every update event
	}

	@Override
	public void onDisabled(Context context) {
	}

	/**
	 * @ingroup dimSecure
	 *
	 * @brief Service class for updating the power lock widget.
	 */
	public static class WidgetUpdateService extends Service {

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			Intent configIntent = new Intent(this, WidgetLock.class);
			configIntent.setAction("toggleSecurity");

			// Request code 0 and flags 0, so each refresh asks for the same broadcast
			// PendingIntent.
			PendingIntent configPendingIntent = PendingIntent.getBroadcast(this, 0, configIntent, 0);

			RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.widget_initial_layout);
			remoteViews.setOnClickPendingIntent(R.id.widgetImage, configPendingIntent);
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("secured", false)) {
				remoteViews.setImageViewResource(R.id.widgetImage, R.drawable.secure_lock);
			}
			else {
				remoteViews.setImageViewResource(R.id.widgetImage, R.drawable.unsecure_lock);
			}

			ComponentName watchWidget = new ComponentName(this, WidgetLock.class);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

			// Update the notification on every outside state change.
			MainFragment.updateNotification(PreferenceManager.getDefaultSharedPreferences(getApplication()).getBoolean("secured", false), getApplication());

			// Pushes the new views to every placed instance of this widget provider.
			appWidgetManager.updateAppWidget(watchWidget, remoteViews);

			// Not sticky: if the service is killed it is not restarted, and the next toggle or
			// update starts it again.
			return Service.START_NOT_STICKY;
		}


	}

}
