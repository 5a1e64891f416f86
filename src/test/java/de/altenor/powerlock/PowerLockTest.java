package de.altenor.powerlock;

import static de.altenor.powerlock.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.altenor.powerlock.dialogs.MainFragment;
import de.altenor.powerlock.gallery.PowerLockGallery;
import de.altenor.powerlock.prefs.GeneralPrefActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PowerLockTest {

	@Test
	public void startShowsMainScreenWithMenuBehind() {
		charging(true);
		PowerLock activity = launch();
		assertEquals("PowerLock Charger Guard", activity.getSupportActionBar().getTitle());
		assertEquals("Cable connected", activity.getSupportActionBar().getSubtitle());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("QuickLock") instanceof MainFragment);
		assertEquals(activity.getString(R.string.howtosecure), ((TextView) activity.findViewById(R.id.HowtoText)).getText().toString());
		assertNotNull(activity.findViewById(R.id.menu_frame).findViewById(android.R.id.list));
		assertFalse(activity.a().isMenuShowing());
		activity.b();
		assertTrue(activity.a().isMenuShowing());
	}

	/**
	 * Menu positions used here: 1 settings, 2 gallery, 3 full changelog, 4 licence.
	 */
	private static void clickMenu(PowerLock activity, int position) {
		ListView menu = (ListView) activity.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
		menu.performItemClick(null, position, position);
		idle();
	}

	@Test
	public void menuOpensSettingsAndGalleryOnlyWhenUnlocked() {
		charging(true);
		PowerLock activity = launch();
		clickMenu(activity, 1);
		assertNotNull(nextActivity(GeneralPrefActivity.class));
		clickMenu(activity, 2);
		assertNotNull(nextActivity(PowerLockGallery.class));

		// "secured" is read at tap time. While it is set, both taps show the locked dialog instead
		// of opening an activity.
		prefs().edit().putBoolean("secured", true).commit();
		clickMenu(activity, 1);
		clickMenu(activity, 2);
		assertNull(nextActivity(GeneralPrefActivity.class));
		assertNull(nextActivity(PowerLockGallery.class));
		Dialog locked = ShadowDialog.getLatestDialog();
		assertTrue(locked.isShowing());
		assertEquals(activity.getString(R.string.secured), ((TextView) locked.findViewById(R.id.lockedInfoText)).getText().toString());
	}

	@Test
	public void menuShowsLicence() {
		charging(true);
		PowerLock activity = launch();
		clickMenu(activity, 4);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) about.findViewById(R.id.legal_text)).getText().toString().contains("without warranty"));
		assertTrue(((TextView) about.findViewById(R.id.info_text)).getText().length() > 0);
	}

	@Test
	public void changelogShowsOnceAVersion() {
		charging(true);
		// Built without a stored version, so the changelog opens. Its OK stores the app's
		// versionName, "2.1".
		PowerLock first = Robolectric.buildActivity(PowerLock.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(first.getString(R.string.changelog_title), shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Photo gallery for the saved photos"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2.1", prefs().getString("PREFS_VERSION_KEY", ""));

		ShadowAlertDialog.reset();
		// With the version stored, a second start opens no dialog.
		Robolectric.buildActivity(PowerLock.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void fullChangelogFromDialogAndMenu() {
		charging(true);
		PowerLock activity = Robolectric.buildActivity(PowerLock.class).setup().get();
		// The negative button opens the full log and stores no version.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.changelog_full_title), shadowOf(full).getTitle());
		assertTrue(shadowOf(full).getMessage().toString().contains("1. Side menu"));
		assertEquals("", prefs().getString("PREFS_VERSION_KEY", ""));

		// The full log ignores the stored version; the menu still shows "First release" with "2.0"
		// stored.
		prefs().edit().putString("PREFS_VERSION_KEY", "2.0").commit();
		clickMenu(activity, 3);
		AlertDialog fromMenu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(full, fromMenu);
		assertTrue(shadowOf(fromMenu).getMessage().toString().contains("First release"));
	}

	@Test
	public void versionDialogListsOnlyNewerChanges() {
		// With "2.0" stored, only entries above the "$ 2.0" heading are shown.
		prefs().edit().putString("PREFS_VERSION_KEY", "2.0").commit();
		AlertDialog dialog = new de.altenor.powerlock.changelog.ChangelogDialog(app()).buildDialog(false);
		dialog.show();
		String text = shadowOf(dialog).getMessage().toString();
		assertTrue(text.contains("Test button"));
		assertFalse(text.contains("Side menu"));
	}

	@Test
	public void manageSpaceClosesAtOnce() {
		assertTrue(Robolectric.buildActivity(ManageSpaceActivity.class).setup().get().isFinishing());
	}

	@Test
	public void galleryShowsSavedPhotos() throws Exception {
		File photos = new File(app().getFilesDir(), "photos");
		photos.mkdirs();
		for (String name : new String[] {"pic_1.jpg", "pic_2.jpg"}) {
			// Empty files do not decode, yet each one still adds one view.
			new FileOutputStream(new File(photos, name)).close();
		}
		PowerLockGallery gallery = Robolectric.buildActivity(PowerLockGallery.class).setup().get();
		LinearLayout list = (LinearLayout) gallery.findViewById(R.id.photoList);
		assertEquals(2, list.getChildCount());
		assertTrue(list.getChildAt(0) instanceof ImageView);
	}
}
