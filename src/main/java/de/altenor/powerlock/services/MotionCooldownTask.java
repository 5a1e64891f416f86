/*
 * Fires after a quiet period that follows the latest motion warning, since each new warning
 * cancels and replaces it. It restores the music volume saved under volume and sets warnCount back
 * to zero, so counting toward the alarm starts over.
 */
package de.altenor.powerlock.services;

import android.media.AudioManager;
import android.util.Log;

import java.util.TimerTask;

final class MotionCooldownTask extends TimerTask {
	final MotionService motionService;

	MotionCooldownTask(MotionService motionService) {
		this.motionService = motionService;
	}

	public final void run() {
		
		this.motionService.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				this.motionService.prefs.getInt("volume", 5), 0);
		// Written from the Timer thread; handleMessage counts under the same lock.
		synchronized (this.motionService) {
			this.motionService.warnCount = 0;
		}
		Log.d(MotionService.logTag, "warncounter reset");
		
	}

}
