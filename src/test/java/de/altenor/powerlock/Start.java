package de.altenor.powerlock;

import static de.altenor.powerlock.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/**
 * The start (README): the host's part only. It taps the launcher icon of a charging phone and
 * prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		charging(true);
		// The same intent a launcher tap sends, so the activity starts as from the home screen.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		PowerLock activity = Robolectric.buildActivity(PowerLock.class, launch).setup().get();
		idle();

		System.out.println("Title:    " + activity.getSupportActionBar().getTitle());
		System.out.println("Subtitle: " + activity.getSupportActionBar().getSubtitle());
		System.out.println("Status:   " + ((TextView) activity.findViewById(R.id.HowtoText)).getText());
		ImageButton lock = (ImageButton) activity.findViewById(R.id.BtnLock);
		// Prints the resource name of the lock button's image, which shows what state it draws.
		System.out.println("Lock:     " + app().getResources().getResourceEntryName(
				shadowOf(lock.getDrawable()).getCreatedFromResId()));
		ListView menu = (ListView) activity.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Menu entries are maps holding their text under "title".
			System.out.println("Menu:     " + ((Map) menu.getAdapter().getItem(i)).get("title"));
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With no stored version the changelog dialog opens on this start. The guard covers a
		// start where it does not.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:   " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
		}
	}
}
