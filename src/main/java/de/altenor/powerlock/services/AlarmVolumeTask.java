/*
 * Runs every 500 ms on the alarm's volume timer. Whenever the music volume is below the maxVolume
 * preference, which defaults to the stream maximum, it sets the volume back to that value, so
 * lowering it during an alarm is undone within about half a second.
 */
package de.altenor.powerlock.services;

import android.media.AudioManager;

import java.util.TimerTask;

final class AlarmVolumeTask extends TimerTask {
	final AlarmService alarmService;

	AlarmVolumeTask(AlarmService alarmService) {
		this.alarmService = alarmService;
	}

	public final void run() {
		if(alarmService.audioManager != null && (alarmService.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < alarmService.prefs.getInt("maxVolume", alarmService.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)))){
			alarmService.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,alarmService.prefs.getInt("maxVolume", alarmService.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),0);
		}
	}

}
