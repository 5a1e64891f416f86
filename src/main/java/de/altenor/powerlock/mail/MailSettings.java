/*
 * Preference screen for the mail account. The result receiver is registered before the preferences
 * are loaded. The stored "mailProvider" index selects the provider list entry, and that index also
 * fills in the host and port from parallel resource arrays. Choosing another provider rewrites the
 * host and port and locks those fields for every provider except index 3. The fields activity and
 * progressDialog are shared with TestButtonListener and MailResultReceiver.
 */
package de.altenor.powerlock.mail;

import android.app.ProgressDialog;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import de.altenor.powerlock.R;

/**
 * The Class MailSettings.
 */
public class MailSettings extends SherlockPreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	/** The shared preferences. */
	private SharedPreferences preferences;

	/** The activity. */
	MailSettings activity;
	
	/** The progress dialog. */
	ProgressDialog progressDialog;

	/** The result receiver. */
	private MailResultReceiver resultReceiver;

	/**
	 * Update provider settings.
	 *
	 * @param provider the new provider settings
	 */
	private void updateProviderSettings(Integer provider) {
		// provider must be a valid index into both arrays. For example, provider 1 writes entry 1
		// of mailProviderHost and entry 1 of mailProviderPort.
		findPreference("mailHost").setSummary(
				getResources().getStringArray(R.array.mailProviderHost)[provider]);
		findPreference("mailPort").setSummary(
				getResources().getStringArray(R.array.mailProviderPort)[provider]);

		// This overwrites any host or port already stored, including when index 3 is chosen. The
		// fields then stay editable so the values can be changed afterwards.
		preferences
				.edit()
				.putString("mailHost",
						getResources().getStringArray(R.array.mailProviderHost)[provider])
				.commit();
		preferences
				.edit()
				.putString("mailPort",
						getResources().getStringArray(R.array.mailProviderPort)[provider])
				.commit();

		// Only index 3 lets the user edit the host and port.
		if (provider != 3) {
			findPreference("mailHost").setEnabled(false);
			findPreference("mailPort").setEnabled(false);
		} else {
			findPreference("mailHost").setEnabled(true);
			findPreference("mailPort").setEnabled(true);
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the normal back handling, the app navigates up to the parent activity.
		NavUtils.navigateUpFromSameTask(this);
	}
	
	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.prefs_layout);

		// TestButtonListener uses this as the context for the progress dialog.
		activity = this;

		IntentFilter filter = new IntentFilter();
		filter.addAction("de.altenor.powerlock.mail_result");
		resultReceiver = new MailResultReceiver(this);
		// The receiver lives as long as this activity and must be unregistered in onDestroy.
		registerReceiver(resultReceiver, filter);

		addPreferencesFromResource(R.xml.mailprefs);
		
		this.getSupportActionBar().setTitle(getString(R.string.app_name)+" "+getString(R.string.app_desc));
		this.getSupportActionBar().setSubtitle(R.string.changePhotoPrefs);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		findPreference("mailProvider").setOnPreferenceChangeListener(this);
		((ListPreference) findPreference("mailProvider")).setValueIndex(Integer
				.valueOf(preferences.getString("mailProvider", "0")));
		// The stored value is a numeric string, "0" if it is absent. A value that is not a number
		// makes Integer.valueOf throw.
		findPreference("mailProvider").setSummary(
				getResources().getStringArray(R.array.mailProvider)[Integer
						.valueOf(preferences.getString("mailProvider", "0"))]);

		updateProviderSettings(Integer.valueOf(preferences.getString(
				"mailProvider", "0")));

		Preference testButton = findPreference("btnTestMail");

		testButton.setOnPreferenceClickListener(new TestButtonListener(this));
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockPreferenceActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// This unregister pairs with the registration in onCreate.
		unregisterReceiver(resultReceiver);
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockPreferenceActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            // The action bar home button navigates up and the event counts as handled. Other items
            // are passed to the superclass.
            case android.R.id.home:
            	NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }
	
	/* (non-Javadoc)
	 * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(android.preference.Preference, java.lang.Object)
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// newValue is the chosen entry's value as a string, for example "3".
		if (preference.getKey().equals("mailProvider")) {
			findPreference("mailProvider").setSummary(
					getResources().getStringArray(R.array.mailProvider)[Integer
							.valueOf((String) newValue)]);
			updateProviderSettings(Integer.valueOf((String) newValue));
		}
		// Returning true lets the preference store the new value.
		return true;
	}

}
