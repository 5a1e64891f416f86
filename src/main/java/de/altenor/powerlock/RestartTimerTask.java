/*
 * Timer task that PowerLockReceiver runs every 2 s after the app stops while secured: it
 * relaunches PowerLock until the screen turns off or "app_active" becomes true, then cancels
 * itself and the receiver's timer.
 */
package de.altenor.powerlock;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.util.TimerTask;

final class RestartTimerTask extends TimerTask {
	
	final PowerLockReceiver receiver;
	
	RestartTimerTask(PowerLockReceiver receiver) {
		this.receiver = receiver;
	}
		@Override
		public final void run() {
			Log.d("PowerLockReceiver", "restartTimerTask running");
			PowerManager pm = (PowerManager)receiver.context.getSystemService(Context.POWER_SERVICE);
			boolean isScreenOn = pm.isScreenOn();

			// device screen is off
			if (isScreenOn == false) {
				
				// stop timer
				this.cancel();
				// Cancelling the Timer as well ends its thread and drops any other scheduled
				// tasks.
				receiver.timer.cancel();
				return;
			}
			if (receiver.prefs.getBoolean("app_active", false)) {
				// app was activated, stop timer
				this.cancel();
				receiver.timer.cancel();
				return;
			}
			// A launcher-style intent; NEW_TASK is required because it starts from a non-activity
			// context.
			Intent i = new Intent(receiver.context,PowerLock.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			receiver.context.startActivity(i);
		}

}
