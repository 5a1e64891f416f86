package de.altenor.powerlock.mail;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Sends one mail for each start, on a worker thread of its own.
 */
public class MailService extends Service {

	/** Whether the mail being sent carries a photo; set by MailSendTask. */
	boolean hasPhoto;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start gets its own thread, because network calls on the main thread fail on
		// Android.
		new Thread(new MailSendTask(this, intent)).start();
		// A killed process does not restart the service, so an unsent mail is not retried.
		return START_NOT_STICKY;
	}
}
