/*
 * Reacts to screen-off broadcasts for its ScreenMonitorService. Only when both the secured and
 * checkScreenAlarm preferences are true does it start AlarmService and bring the PowerLock
 * activity to the front.
 */
package de.altenor.powerlock.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.altenor.powerlock.PowerLock;

public final class ScreenOffReceiver extends BroadcastReceiver {
	final ScreenMonitorService monitorService;

	public ScreenOffReceiver(ScreenMonitorService monitorService) {
		this.monitorService = monitorService; //owning service - this is used to retrieve settings and start activities. 
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			if (monitorService.prefs.getBoolean("secured", false)) {
				if (monitorService.prefs.getBoolean("checkScreenAlarm", false)) {

					monitorService.startService(new Intent(monitorService, AlarmService.class));
					Intent intentPowerLock = new Intent(monitorService.getApplication(), PowerLock.class);
					// The new-task flag is required to start an activity from a service context;
					// single-top reuses an instance already at the top instead of stacking
					// another.
					intentPowerLock.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentPowerLock.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					monitorService.startActivity(intentPowerLock);

				}

			}
		}

	}
}
