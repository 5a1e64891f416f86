/*
 * Starts a test of the mail settings. It opens an indeterminate progress dialog and stores it in
 * MailSettings.progressDialog, where MailResultReceiver later dismisses it. It then starts CamShot
 * with the "TESTMODE" action, the same action MailSendTask checks to turn on result reports.
 */
package de.altenor.powerlock.mail;

import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.Preference;

import de.altenor.powerlock.R;
import de.altenor.powerlock.camera.CamShot;

final class TestButtonListener  implements
		Preference.OnPreferenceClickListener {
	final MailSettings settings;
	
	TestButtonListener(MailSettings settings) {
		this.settings = settings;
	}
	
	@Override
	public final boolean onPreferenceClick(Preference preference) {

		try {
			// The final argument true makes the dialog indeterminate, a spinner with no progress
			// value.
			settings.progressDialog = ProgressDialog
					.show(settings.activity,
							settings.getString(R.string.testing_settings_title),
							settings.getString(R.string.testing_settings), true);

			Intent takePhoto = new Intent(
					settings.getApplicationContext(), CamShot.class);
			takePhoto.setAction("TESTMODE");
			settings.startActivity(takePhoto);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Returning true marks the click as handled, even if starting the test threw.
		return true;
	}
}
