/*
 * Registers a ScreenOffReceiver for screen-off broadcasts when created and unregisters it when
 * destroyed. The receiver reads this service's prefs field to decide whether to start the alarm.
 */
package de.altenor.powerlock.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

/**
 * This service detects when the screen turns off. It is used to activate the alarm in secured mode.
 * 
 */
public class ScreenMonitorService extends Service {
	private ScreenOffReceiver screenReceiver;
	/**
	 * Package-private so ScreenOffReceiver can read the secured and checkScreenAlarm settings.
	 */
	SharedPreferences prefs;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenOffReceiver(ScreenMonitorService.this);
		registerReceiver(screenReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky, so the system restarts screen watching if it kills the service, unless the alarm
		// is already running.
		if (prefs.getBoolean("alarm", false)) {
			return START_NOT_STICKY;
		} else
			return START_STICKY;
	}

}
