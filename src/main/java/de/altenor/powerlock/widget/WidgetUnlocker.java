/*
 * Shows a dialog-styled screen that asks for the password before the widget may disarm. OK hashes
 * the typed text and compares it with the stored "securityCode". On a match it resets the
 * failed-try counter, calls WidgetLock.toggleSecurity with unlocked set and closes. On a mismatch
 * it shows a warning and, if "checkPhotoWrongCode" is on, counts the failure and starts CamShot
 * once the count reaches "mailTry". Cancel just closes.
 */
package de.altenor.powerlock.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import de.altenor.powerlock.PowerLock;
import de.altenor.powerlock.R;
import de.altenor.powerlock.camera.CamShot;

/**
 * @ingroup dimSecure
 *
 * @brief Access popup for unlocking security options.
 */
public class WidgetUnlocker extends SherlockActivity implements OnClickListener {

	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.unlock_dlg);

		findViewById(R.id.unlockParent).setBackgroundResource(R.drawable.widget_unlock_bg);
		((TextView)findViewById(R.id.textView1)).setTextColor(Color.WHITE);
		((TextView)findViewById(R.id.textView1)).setTextSize(20);

		((EditText)findViewById(R.id.unlockPass)).setHintTextColor(Color.LTGRAY);
		// The MULTIPLY filter tints the input field's background white to suit the dark widget
		// background.
		findViewById(R.id.unlockPass).getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);

		findViewById(R.id.dlgOkBtn).setOnClickListener(this);
		findViewById(R.id.dlgCancelBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dlgOkBtn:
			if (checkPassword()) {
				WidgetLock.toggleSecurity(true, prefs, this, (Vibrator)getSystemService(Context.VIBRATOR_SERVICE));
				finish();
				// The break is reached only on success; a wrong password returns, so control never
				// falls into the cancel case.
				break;
			}
			else {
				if (prefs != null) {
					findViewById(R.id.wrongCodeWarn).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.wrongCodeWarn)).setTextColor(Color.RED);
					if (prefs.getBoolean("checkPhotoWrongCode", false)) {
						prefs.edit().putInt("mailTryCounter", prefs.getInt("mailTryCounter", 0)+1).commit();
						// Example: with "mailTry" at "3", the third wrong code makes the counter
						// 3, and 3 >= 3 starts CamShot. The counter is reset only by a correct
						// password, so every later wrong try starts CamShot too.
						if (prefs.getInt("mailTryCounter", 0) >= Integer.valueOf(prefs.getString("mailTry", "3"))) {
							startActivity(new Intent(this, CamShot.class));
						}
					}
				}
				return;
			}
		case R.id.dlgCancelBtn:
			finish();
		}
	}

	private boolean checkPassword() {
		// The typed text is hashed with PowerLock.hashSha1 before it is compared with the stored
		// "securityCode" value.
		if (prefs != null &&
			prefs.getString("securityCode", "").equals(PowerLock.hashSha1(((EditText)findViewById(R.id.unlockPass)).getText().toString()))) {

			prefs.edit().putInt("mailTryCounter", 0).commit();
			return true;
		}
		else {
			return false;
		}
	}

}
