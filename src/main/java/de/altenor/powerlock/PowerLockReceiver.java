package de.altenor.powerlock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import de.altenor.powerlock.services.AlarmService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A manifest receiver gets a new instance per broadcast, so the timer and fields here do not carry
 * over between broadcasts.
 */
public class PowerLockReceiver extends BroadcastReceiver {
	Context context;
	SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private TimerTask restartTask = new RestartTimerTask(this);
	Timer timer;

	private void startAlarm(Context context) {
		// start alarm if it is enabled
		boolean alarmEnabled = prefs.getBoolean("checkOffAlarm", false);
		if (alarmEnabled) {
			Thread t = new Thread(new AlarmTask(this, context));
			
			t.start();
			// sleep for 20s and let the alarm run
			for (int i = 0; i < 20; ++i) {
				SystemClock.sleep(1000);
			}			
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefsEditor = prefs.edit();
		
		// Every branch compares the action string, so a null action is ignored.
		if (intent.getAction() != null && prefs != null) {
			// Check if PowerLock Activity has started
			if (intent.getAction().equals("de.altenor.powerlock_powerlock_started")) {
				prefsEditor.putBoolean("app_active", true).commit();
			}
			// reset app if it doesn't react anymore (App stopped or App was destroyed)
			else if ((intent.getAction().equals("de.altenor.powerlock_powerlock_stopped")
					|| intent.getAction().equals("de.altenor.powerlock_powerlock_destroyed"))
					&& prefs.getBoolean("secured", false)) {
				prefsEditor.putBoolean("app_active", false).commit();

				if (prefs.getBoolean("auto_restart", false)) {
					// use a timer for regularly checking if the
					// conditions are fulfilled
					if (timer == null) {
						timer = new Timer();
						// After 1 s it runs every 2 s until the task cancels itself.
						timer.schedule(restartTask, 1000, 2000);
					} else {
						// A cancelled Timer rejects new tasks, so scheduling again on it throws
						// IllegalStateException.
						timer.cancel();
						timer.purge();
						timer.schedule(restartTask, 1000, 2000);
					}
				}
			} else {

				// get if the intent was a power change
				// and saves what type in the SharedPreferences
				// so that your class can use it
				boolean plugged = intent.getAction().equals(
						Intent.ACTION_POWER_CONNECTED);
				boolean unplugged = intent.getAction().equals(
						Intent.ACTION_POWER_DISCONNECTED);
				// Any action that reaches here, not only power events, writes "connected" as false
				// unless it was POWER_CONNECTED.
				prefsEditor.putBoolean("connected", plugged);
				prefsEditor.commit();

				// if we are unplugged while secured, start the alarm and show the app
				if (unplugged && prefs.getBoolean("noCableMode", false) == false
						&& prefs.getBoolean("secured", false)) {
					this.context.startService(new Intent(this.context,
							AlarmService.class));
					Intent showIntent = new Intent(context, PowerLock.class);
					showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					showIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(showIntent);
					// user notification
					Intent errorDialog = new Intent();
					errorDialog.setAction(getClass().getName()
							+ ".ACTION_CABLE_" + plugged);
					context.sendBroadcast(errorDialog);
				} else if (plugged || unplugged) {
					Intent errorDialog = new Intent();
					errorDialog.setAction(getClass().getName()
							+ ".action_cable_" + plugged);
					context.sendBroadcast(errorDialog);
				}
				// if the system is shutting down run the checkOffAlarm now
				if (prefs.getBoolean("secured", false) && (intent.getAction()
						.equals(Intent.ACTION_SHUTDOWN) || intent.getAction()
						.equals("android.intent.action.QUICKBOOT_POWEROFF"))) {
					startAlarm(context);
				}
			}
		}
	}
}
