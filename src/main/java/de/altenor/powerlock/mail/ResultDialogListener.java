/*
 * Handles the OK button of the alert shown by MailResultReceiver by dismissing that dialog.
 */
package de.altenor.powerlock.mail;

import android.content.DialogInterface;

final class ResultDialogListener implements DialogInterface.OnClickListener {
	final MailResultReceiver receiver;

	ResultDialogListener(MailResultReceiver receiver) {
		this.receiver = receiver;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();		
	}
}
