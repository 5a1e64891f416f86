/*
 * Turns a mail result broadcast into an alert for the settings screen. The integer "mailResult"
 * extra (codes 0 to 6, sent by MailSender and MailSendTask) picks a title and message string
 * resource. Any progress dialog still showing is closed first, then an alert that cannot be
 * cancelled is shown. MailSettings registers this receiver in onCreate and unregisters it in
 * onDestroy.
 */
package de.altenor.powerlock.mail;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.altenor.powerlock.R;

/**
 * The Class MailResultReceiver.
 */
final class MailResultReceiver extends BroadcastReceiver {
	/**
	 * Gives access to the progress dialog that the test button opens.
	 */
	final MailSettings settings;

	MailResultReceiver(MailSettings settings) {
		this.settings = settings;
	}

	/* (non-Javadoc)
	 * @see {@link android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)}
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final void onReceive(Context context, Intent intent) {
		// A code outside 0 to 6, for example 7, reaches the default branch and keeps these
		// starting values.
		String title = context.getString(R.string.unknown_error_title);
		String message = context.getString(R.string.unknown_error_title);

		// A broadcast with no extras at all is shown as an unknown error.
		if (intent.getExtras() == null) {
			title = context.getString(R.string.unknown_error_title);
			message = context.getString(R.string.unknown_error);
		} else {

			// A missing key reads as 0, which is the same as an explicit unknown error.
			int resultCode = intent.getExtras().getInt("mailResult", 0);

			switch (resultCode) {
			case 0:
				// Unknown Error
				title = context.getString(R.string.unknown_error_title);
				message = context.getString(R.string.unknown_error);
				break;
			case 1:
				// Unknown Host
				title = context.getString(R.string.unknown_host_title);
				message = context.getString(R.string.unknown_host);
				break;
			case 2:
				// Authentication Error
				title = context.getString(R.string.authentication_error_title);
				message = context.getString(R.string.authentication_error);
				break;
			case 3:
				// Timed out
				title = context.getString(R.string.connection_timed_out_title);
				message = context.getString(R.string.connection_timed_out);
				break;
			case 4:
				// Connection Refused
				title = context.getString(R.string.connection_refused_title);
				message = context.getString(R.string.connection_refused);
				break;
			case 5:
				// Test successful
				title = context.getString(R.string.test_successful_title);
				message = context.getString(R.string.test_successful);
				break;
			case 6:
				// Not configured
				title = context.getString(R.string.not_configured_title);
				message = context.getString(R.string.not_configured);
				break;
			default:
				break;
			}
		}

		// The dialog is null if no test was started from this screen, so it is checked before
		// dismiss.
		if (settings.progressDialog != null && settings.progressDialog.isShowing()) {
			settings.progressDialog.dismiss();
		}

		// Because the alert cannot be cancelled, only its OK button closes it.
		new AlertDialog.Builder(context)
				.setCancelable(false).setTitle(title).setMessage(message)
				.setPositiveButton("OK", new ResultDialogListener(this)).show();
	}
}
