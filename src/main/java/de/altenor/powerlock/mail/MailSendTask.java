/*
 * Builds and sends the notification mail on behalf of MailService. SMTP settings come from the
 * default shared preferences, and photo bytes come from the intent's optional "photo" extra. The
 * mail is sent only when the active network is connected. The "TESTMODE" action turns on
 * MailSender's result broadcasts. In test mode this task also broadcasts code 0 itself when the
 * device is offline or when anything throws, so the receiver on the settings screen always gets an
 * answer.
 */
package de.altenor.powerlock.mail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import de.altenor.powerlock.R;

final class MailSendTask implements Runnable {
	private final Intent intent;
	final MailService service;

	MailSendTask(MailService service, Intent intent) {
		this.service = service;
		this.intent = intent;
	}

	@Override
	public final void run() {
		MailSender sender;
		boolean networkConnected;

		try {
			ConnectivityManager manager = (ConnectivityManager) service.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(service.getApplication());

			// Check if current task is to send notification without photo
			if (intent.hasExtra("photo")) {
				// Records on the service whether this run carries a photo.
				service.hasPhoto = true;
			} else {
				service.hasPhoto = false;
			}

			// The photo is attached before send() adds the text part, so the photo becomes the
			// first part of the multipart message.
			sender = new MailSender(service.getApplication());

			if (service.hasPhoto)
				sender.attachPhoto(intent.getExtras().getByteArray("photo"));

			// Empty defaults are allowed here. send() skips sending when the user, password,
			// recipient list, from address, subject or body is empty, and reports code 6 in test
			// mode.
			sender.setHost(preferences.getString("mailHost", ""));
			sender.setPort(preferences.getString("mailPort", ""));
			sender.setUsername(preferences.getString("mailUser",
					""));
			sender.setPassword(preferences.getString("mailPass",
					""));
			sender.setRecipients(new String[] { preferences.getString(
					"mailSetTo", "") });
			// The account user name is also used as the sender address.
			sender.setFromAddress(preferences.getString("mailUser",
					""));
			sender.setSubject(service.getString(R.string.mailSubject));
			sender.setBody(service.getString(R.string.mailBody));

			if (intent.getAction() != null && intent.getAction().equals("TESTMODE"))
				sender.enableResultReport();

			// getActiveNetworkInfo can return null when there is no network. The exception that
			// follows is handled by the catch below.
			networkConnected = manager.getActiveNetworkInfo()
					.isConnected();

			if (networkConnected) {
				sender.send();
			} else if (intent.getAction() != null && intent.getAction().equals("TESTMODE")) {
				// An offline test is reported as an unknown error, code 0.
				service.sendBroadcast(new Intent("de.altenor.powerlock.mail_result").putExtra("mailResult", 0));
			}

		} catch (Exception ex) {
			// A test send reports the failure as an unknown error, so the settings screen closes
			// its progress dialog.
			if (intent.getAction() != null && intent.getAction().equals("TESTMODE")) {
				ex.printStackTrace();
				service.sendBroadcast(new Intent("de.altenor.powerlock.mail_result").putExtra("mailResult", 0));
			}

			// The service is stopped here only when an exception occurs.
			service.stopSelf();
		}
	}
}
