/*
 * Runs the general settings screen built from R.xml.general_prefs and keeps each list preference's
 * summary in step with its stored value. onCreate seeds "maxVolume" and sets up the action bar,
 * and onPostCreate then loads the preferences, registers this activity as change and click
 * listener and writes the first summaries. Clicks open dialogs through showDialog ids 0 to 2,
 * which onCreateDialog builds and records in currentDialog. onDismiss then removes that dialog so
 * it is rebuilt next time. Turning on "checkUsePass" with no stored security code is refused, and
 * the set-password dialog opens instead.
 */
package de.altenor.powerlock.prefs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.widget.ListAdapter;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import de.altenor.powerlock.R;
import de.altenor.powerlock.dialogs.SetPasswordDialog;
import de.altenor.powerlock.dialogs.VolumeDialog;
import de.altenor.powerlock.mail.MailSettings;

public class GeneralPrefActivity extends SherlockPreferenceActivity implements
		DialogInterface.OnDismissListener, Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
	protected static final String	logTag	= GeneralPrefActivity.class.getName();
	/**
	 * Default shared preferences, assigned in onCreate; the other callbacks read it, so they rely
	 * on onCreate having run first.
	 */
	private SharedPreferences	preferences;
	
	/**
	 * The dialog most recently built by onCreateDialog; onDismiss tests this field rather than its
	 * own argument to choose the cleanup.
	 */
	private Dialog currentDialog;
	
	/**
	 * After the default back handling, also navigates up to the parent activity declared for this
	 * one.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		NavUtils.navigateUpFromSameTask(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.prefs_layout );
		preferences = PreferenceManager.getDefaultSharedPreferences(GeneralPrefActivity.this);
		
		// A stored 0 counts as unset and is replaced by the music stream's maximum, so the volume
		// summary has a real value to show.
		if (preferences.getInt("maxVolume", 0) == 0 ) {
			preferences.edit().putInt("maxVolume", ((AudioManager)getSystemService( AUDIO_SERVICE )).getStreamMaxVolume( AudioManager.STREAM_MUSIC ) ).commit();
		}
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.app_name) + " " + getString(R.string.app_desc));
		getSupportActionBar().setTitle(getString(R.string.app_name) + " - " + getString(R.string.app_desc));
		getSupportActionBar().setSubtitle(R.string.general_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 builds a SetPasswordDialog with true, id 1 builds one with false, and id 2 builds a
		// VolumeDialog; these are the only ids this class passes to showDialog.
		Dialog dialog = null;
		currentDialog = null;
		switch (id) {
			case 0: {
				dialog = new SetPasswordDialog(this, true);
				currentDialog = dialog;
			} break;
			
			case 1: {
				dialog = new SetPasswordDialog(this, false);
				currentDialog = dialog;
			} break;
			
			case 2: {
				dialog = new VolumeDialog(this);
				currentDialog = dialog;
			} break;
		}
		
		// Registering as dismiss listener lets onDismiss call removeDialog, so the next showDialog
		// builds a fresh dialog instead of reusing the cached one.
		dialog.setOnDismissListener(this);
		return dialog;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Password dialogs are removed by the id their getMode reports; any other dialog is taken
		// to be the volume dialog.
		if (currentDialog instanceof SetPasswordDialog) {
			removeDialog(((SetPasswordDialog)currentDialog).getMode());
		} else {
			removeDialog( VolumeDialog.getDialogId() );
			// The summary reads "stored / maximum", for example "10 / 15" when 10 is stored and
			// the stream maximum is 15; an unset value falls back to the maximum.
			findPreference("maxVolume").setSummary(String.valueOf(preferences.getInt("maxVolume", ((AudioManager)getApplication().getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC))) + " / " + ((AudioManager)getApplication().getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case android.R.id.home:
    			NavUtils.navigateUpFromSameTask(this);
    			return true;
    		default:
    			return super.onOptionsItemSelected(item);
    	}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		// Preferences are added here, after onCreate set the content view; every findPreference
		// call below needs this step first.
		addPreferencesFromResource(R.xml.general_prefs);
		
		findPreference("motionSensitivity").setOnPreferenceChangeListener(this);
		// At start the summary is the stored value divided by ten, so "2" shows "0.2"; after a
		// change, onPreferenceChange writes an entry from the motion_sensitivity array instead.
		findPreference("motionSensitivity").setSummary(String.valueOf( Float.valueOf( preferences.getString("motionSensitivity", "2") ) / 10 ));
		findPreference("motionWarner").setOnPreferenceChangeListener(this);
		// These stored strings are zero-based indexes into their arrays, so "2" picks the third
		// entry.
		findPreference("motionWarner").setSummary(getResources().getStringArray(R.array.motion_warner)[ Integer.valueOf( preferences.getString("motionWarner", "2") ) ] );
		
		findPreference("warning_cooldown").setOnPreferenceChangeListener(this);
		findPreference("warning_cooldown").setSummary(getResources().getStringArray(R.array.warning_cooldown)[ Integer.valueOf( preferences.getString("warning_cooldown", "1") ) ] );
		
		findPreference("warning_pause").setOnPreferenceChangeListener(this);
		findPreference("warning_pause").setSummary(getResources().getStringArray(R.array.warning_pause)[ Integer.valueOf( preferences.getString("warning_pause", "0") ) ] );
		
		// "Not set" acts as a marker value; any other stored string is parsed as a ringtone URI to
		// show its title. Silent ("") or a tone that cannot be found also reads "Not set".
		if (preferences.getString("custom_alarm", "Not set").equals("Not set")) {
			findPreference("custom_alarm").setSummary("Not set");
		} else {
			findPreference("custom_alarm").setSummary(toneSummary(Uri.parse(
							preferences.getString("custom_alarm", RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI)
							)
							));
		}
		
		findPreference("listUseDelay").setOnPreferenceChangeListener(this);
		// This index is one-based: the default "10" selects entry 9 of alarm_delay.
		findPreference("listUseDelay").setSummary(getResources().getStringArray(R.array.alarm_delay)[ Integer.valueOf( preferences.getString("listUseDelay", "10") ) - 1] );
		findPreference("checkUseMotion").setOnPreferenceChangeListener(this);
		
		findPreference("changePhotoPrefs").setOnPreferenceClickListener(this);
		findPreference("changePass").setOnPreferenceClickListener(this);
		
		findPreference("checkUsePass").setOnPreferenceChangeListener(this);
		findPreference("checkUsePass").setOnPreferenceClickListener(this);
		findPreference("checkUsePhoto").setOnPreferenceClickListener(this);
		
		findPreference("maxVolume").setOnPreferenceClickListener(this);
		
		findPreference("warning_cooldown").setOnPreferenceChangeListener(this);
		
		findPreference("custom_alarm").setOnPreferenceChangeListener(this);
		
		findPreference("maxVolume").setSummary(String.valueOf(preferences.getInt("maxVolume", ((AudioManager)getApplication().getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC))) + " / " + ((AudioManager)getApplication().getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		
		// While "secured" is set, every entry the root adapter lists is disabled so nothing can be
		// changed.
		if (preferences.getBoolean("secured", false)) {
			ListAdapter list = getPreferenceScreen().getRootAdapter();
			
			for (int i = 0; i < list.getCount(); i++) {
				Preference item = (Preference)list.getItem(i);
				item.setEnabled(false);
			}
		}
		
		CheckBoxPreference usePassBox = (CheckBoxPreference) getPreferenceScreen().findPreference("checkUsePass");
		CheckBoxPreference usePhotoBox = (CheckBoxPreference) getPreferenceScreen().findPreference("checkUsePhoto");

		// checkPhotoWrongCode is enabled only when both the password and the photo boxes are
		// checked; onPreferenceClick applies the same rule after each toggle.
		if (usePassBox.isChecked() && usePhotoBox.isChecked()) {
			Log.d(logTag, "enable");
			getPreferenceScreen().findPreference("checkPhotoWrongCode").setEnabled(true);
		} else {
			getPreferenceScreen().findPreference("checkPhotoWrongCode").setEnabled(false);
			Log.d(logTag, "disable");
		}
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue){
		// The return value decides whether the new value is saved; only the "checkUsePass" branch
		// can return false.
		boolean res = true;
		
		if (preference.getKey().equals("motionSensitivity")) {
			// motionSensitivity and listUseDelay values are one-based, so "3" shows array entry 2.
			preference.setSummary(getResources().getStringArray(R.array.motion_sensitivity)[ Integer.valueOf( (String)newValue )-1 ] );
		} else if (preference.getKey().equals("motionWarner")) {
			preference.setSummary(getResources().getStringArray(R.array.motion_warner)[ Integer.valueOf( (String)newValue ) ] );
		} else if (preference.getKey().equals("listUseDelay")) {
			preference.setSummary(getResources().getStringArray(R.array.alarm_delay)[ Integer.valueOf( (String)newValue )-1 ] );
		} else if (preference.getKey().equals("checkUseMotion")) {
			// Turning motion detection off also clears "noCableMode".
			if (!(boolean)newValue) {
				preferences.edit().putBoolean("noCableMode", false).commit();
			}
		} else if (preference.getKey().equals("warning_cooldown")) {
			preference.setSummary(getResources().getStringArray(R.array.warning_cooldown)[ Integer.valueOf( (String)newValue ) ] );
			Log.d(logTag, "VALUE OF WARNING_COOLDOWN: " + newValue);
		} else if (preference.getKey().equals("custom_alarm")) {
			final Uri newTone = Uri.parse((String)newValue);
			preference.setSummary(toneSummary(newTone));
		}else if (preference.getKey().equals("warning_pause")) {
			preference.setSummary(getResources().getStringArray(R.array.warning_pause)[ Integer.valueOf( (String)newValue ) ] );
		}
		 else if (preference.getKey().equals("checkUsePass")){
			// Enabling with no stored security code opens the set-password dialog (id 0) and
			// returns false, so the box stays unchecked. Unchecking is always accepted.
			if((boolean)newValue)
				if( PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("securityCode", "").equals(""))
				{
					showDialog(0);
					res = false;
				}
				else
					res = true;
		}
		else {
			res = true;
		}
		
		return res;
	}
	
	/** The tone's title, or "Not set" for silent or a tone that cannot be found. */
	private String toneSummary(Uri uri) {
		final Ringtone tone = RingtoneManager.getRingtone(getApplication(), uri);
		return tone == null ? "Not set" : tone.getTitle(getApplication());
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The checkbox has already toggled when this runs, so isChecked gives its new state unless
		// the change listener refused it.
		if ((preference.getKey().equals("checkUsePass"))||( preference.getKey().equals("checkUsePhoto"))) {
			CheckBoxPreference usePassBox = (CheckBoxPreference) getPreferenceScreen().findPreference("checkUsePass");
			CheckBoxPreference usePhotoBox = (CheckBoxPreference) getPreferenceScreen().findPreference("checkUsePhoto");
			if (usePassBox.isChecked() && usePhotoBox.isChecked()) {
				getPreferenceScreen().findPreference("checkPhotoWrongCode").setEnabled(true);
			} else {
				getPreferenceScreen().findPreference("checkPhotoWrongCode").setEnabled(false);
			}
		}
		if (preference.getKey().equals("changePhotoPrefs")) {
			Intent startMailSettingsActivity = new Intent(this, MailSettings.class);
			startActivity(startMailSettingsActivity);
		} else if (preference.getKey().equals("maxVolume")) {
			// Id 2 makes onCreateDialog build the volume dialog.
			showDialog(2);
		} else if (preference.getKey().equals("changePass")) {
			// Id 1 builds the password dialog with the false flag, unlike the id 0 dialog opened
			// from onPreferenceChange.
			showDialog(1);
		}
		// Every click is reported as handled.
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
}
