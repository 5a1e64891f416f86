/*
 * Timer task that starts the alarm once the configured delay has passed, by calling
 * AlarmService.startAlarm on the timer's thread.
 */
package de.altenor.powerlock.services;

import java.util.TimerTask;

final class AlarmStartTask extends TimerTask {
	final AlarmService alarmService;

	AlarmStartTask(AlarmService alarmService) {
		this.alarmService = alarmService;
	}

	public final void run() {
		alarmService.startAlarm();
	}

}
