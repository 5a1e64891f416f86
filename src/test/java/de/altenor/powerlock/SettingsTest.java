package de.altenor.powerlock;

import static de.altenor.powerlock.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import de.altenor.powerlock.dialogs.UnlockDialogFragment;
import de.altenor.powerlock.prefs.GeneralPrefActivity;
import de.altenor.powerlock.widget.WidgetLock;
import de.altenor.powerlock.widget.WidgetUnlocker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static GeneralPrefActivity settings() {
		return Robolectric.buildActivity(GeneralPrefActivity.class).setup().get();
	}

	/** Taps the entry with the key and returns the dialog it opens. */
	private static Dialog click(GeneralPrefActivity activity, String key) {
		clickPreference(activity, key);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Returns the warning shown after Save. The dialog stays open on a warning, so the same one
	 * can be used again.
	 */
	private static String save(Dialog dialog, String oldCode, String code1, String code2) {
		((EditText) dialog.findViewById(R.id.oldCodeText)).setText(oldCode);
		((EditText) dialog.findViewById(R.id.codeText1)).setText(code1);
		((EditText) dialog.findViewById(R.id.codeText2)).setText(code2);
		dialog.findViewById(R.id.setPassSave).performClick();
		idle();
		return ((TextView) dialog.findViewById(R.id.noMatchWarn)).getText().toString();
	}

	@Test
	public void setCodeWarnsOnEmptyAndDifferentCodesThenStoresHash() {
		GeneralPrefActivity activity = settings();
		Dialog dialog = click(activity, "checkUsePass");
		// Setting a first code hides the old-code field.
		assertEquals(View.GONE, dialog.findViewById(R.id.oldCodeText).getVisibility());
		// Empty codes give the too-short warning, checked before the codes are compared.
		assertEquals(activity.getString(R.string.password_to_short_), save(dialog, "", "", ""));
		assertEquals(activity.getString(R.string.noMatchWarn), save(dialog, "", "1234", "4321"));
		save(dialog, "", "1234", "1234");
		assertFalse(dialog.isShowing());
		// Only the SHA-1 hash from PowerLock.hashSha1 is stored, never the code.
		assertEquals(PowerLock.hashSha1("1234"), prefs().getString("securityCode", ""));
		assertTrue(prefs().getBoolean("checkUsePass", false));
	}

	@Test
	public void changeCodeWithWrongOldCodeWarns() {
		prefs().edit().putString("securityCode", PowerLock.hashSha1("1234")).commit();
		GeneralPrefActivity activity = settings();
		Dialog dialog = click(activity, "changePass");
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.oldCodeText).getVisibility());
		// A wrong old code leaves the stored hash as it was.
		assertEquals(activity.getString(R.string.old_password_incorrect), save(dialog, "9999", "5678", "5678"));
		assertEquals(PowerLock.hashSha1("1234"), prefs().getString("securityCode", ""));
		save(dialog, "1234", "5678", "5678");
		assertEquals(PowerLock.hashSha1("5678"), prefs().getString("securityCode", ""));
	}

	@Test
	public void volumeDialogStoresMaxVolumeAndSummaryShowsIt() {
		GeneralPrefActivity activity = settings();
		Dialog dialog = click(activity, "maxVolume");
		SeekBar bar = (SeekBar) dialog.findViewById(R.id.seekBar);
		bar.setProgress(4);
		// Progress 4 reads "4 / max" in the dialog, and the same text becomes the summary after
		// OK.
		assertEquals("4 / " + bar.getMax(), ((TextView) dialog.findViewById(R.id.textView)).getText().toString());
		dialog.findViewById(R.id.buttonOK).performClick();
		idle();
		assertEquals(4, prefs().getInt("maxVolume", 0));
		assertEquals("4 / " + bar.getMax(), activity.findPreference("maxVolume").getSummary().toString());
	}

	@Test
	public void silentAlarmToneReadsNotSet() {
		GeneralPrefActivity activity = settings();
		Preference tone = activity.findPreference("custom_alarm");
		// "" stands for a silent tone. The change is accepted and reads "Not set", both when made
		// live and when the screen opens on it.
		assertTrue(activity.onPreferenceChange(tone, ""));
		assertEquals("Not set", tone.getSummary());
		prefs().edit().putString("custom_alarm", "").commit();
		assertEquals("Not set", settings().findPreference("custom_alarm").getSummary());
	}

	@Test
	public void wrongCodePhotoNeedsCodeAndPhoto() {
		// Any non-empty securityCode will do. The wrong-code photo entry is enabled only while a
		// code and photos are both on.
		prefs().edit().putString("securityCode", "x").putBoolean("checkUsePass", true).putBoolean("checkUsePhoto", true).commit();
		GeneralPrefActivity activity = settings();
		assertTrue(activity.findPreference("checkPhotoWrongCode").isEnabled());
		click(activity, "checkUsePhoto");
		// Tapping a checkbox toggles it, so this turns photos off and disables the dependent
		// entry.
		assertFalse(prefs().getBoolean("checkUsePhoto", true));
		assertFalse(activity.findPreference("checkPhotoWrongCode").isEnabled());
	}

	@Test
	public void everyEntryIsDisabledWhileSecured() {
		// While secured, every entry of the root list is disabled, so no setting can change.
		prefs().edit().putBoolean("secured", true).commit();
		ListAdapter entries = settings().getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			assertFalse(((Preference) entries.getItem(i)).isEnabled());
		}
	}

	@Test
	public void unlockDialogWarnsOnWrongCodeAndUnlocksWithRightOne() {
		charging(true);
		prefs().edit().putString("securityCode", PowerLock.hashSha1("1234")).putBoolean("checkUsePass", true)
				.putBoolean("secured", true).commit();
		PowerLock activity = launch();
		// Secured with a code, the lock button opens the unlock dialog instead of unlocking.
		activity.findViewById(R.id.BtnLock).performClick();
		idle();
		Dialog dialog = ((UnlockDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("unlock_dlg")).getDialog();
		((EditText) dialog.findViewById(R.id.unlockPass)).setText("0000");
		dialog.findViewById(R.id.dlgOkBtn).performClick();
		// The wrong-code warning shows at once, with no idle, and the guard stays on.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.wrongCodeWarn).getVisibility());
		assertTrue(prefs().getBoolean("secured", false));
		((EditText) dialog.findViewById(R.id.unlockPass)).setText("1234");
		dialog.findViewById(R.id.dlgOkBtn).performClick();
		idle();
		assertFalse(prefs().getBoolean("secured", false));
	}

	/** Runs the widget refresh that the app asked for; it also sets the notification. */
	private static int refreshWidget() {
		// Runs the start that the app last queued; each refresh needs a new start. Returns the
		// notification count: 1 while secured, 0 after.
		Robolectric.buildService(WidgetLock.WidgetUpdateService.class, nextService(WidgetLock.WidgetUpdateService.class))
				.create().startCommand(0, 1);
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	@Test
	public void widgetRefusesUnpluggedTogglesChargingAndAsksForCode() {
		WidgetLock lock = new WidgetLock();
		charging(false);
		// Unplugged, the widget only shows a toast and changes nothing.
		lock.onReceive(app(), new Intent("toggleSecurity"));
		assertEquals(app().getString(R.string.connectFirst), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("secured", false));

		charging(true);
		lock.onReceive(app(), new Intent("toggleSecurity"));
		assertTrue(prefs().getBoolean("secured", false));
		assertEquals(1, refreshWidget());

		prefs().edit().putString("securityCode", PowerLock.hashSha1("1234")).putBoolean("checkUsePass", true).commit();
		// With a code on, toggling from the widget opens WidgetUnlocker instead of unlocking.
		lock.onReceive(app(), new Intent("toggleSecurity"));
		WidgetUnlocker unlocker = Robolectric.buildActivity(WidgetUnlocker.class, nextActivity(WidgetUnlocker.class)).setup().get();
		((EditText) unlocker.findViewById(R.id.unlockPass)).setText("1234");
		unlocker.findViewById(R.id.dlgOkBtn).performClick();
		assertFalse(prefs().getBoolean("secured", false));
		assertEquals(0, refreshWidget());
	}
}
