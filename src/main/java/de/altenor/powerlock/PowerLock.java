/*
 * Main activity: it shows a content fragment next to a sliding menu and offers static helpers for
 * SHA-1 hex hashing, ad loading and the charging check. onCreate must store the sliding menu in
 * MenuFragment.slidingMenu before showFragment runs, because showFragment reads that field. Each
 * lifecycle step sends an action broadcast that PowerLockReceiver uses to keep the "app_active"
 * preference up to date and, when secured, to start RestartTimerTask.
 */
package de.altenor.powerlock;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.a.c;

import de.altenor.powerlock.changelog.ChangelogDialog;
import de.altenor.powerlock.dialogs.MainFragment;
import de.altenor.powerlock.prefs.MenuFragment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PowerLock extends c  {
	
	/**
	 * hashes a string with the algorithm SHA-1
	 * @param str
	 * @return hashed string
	 */
	public final static String hashSha1(String str){
		// Stays empty and is returned as is if SHA-1 is not available.
		String sha1 = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			// getBytes uses the platform default charset, so for non-ASCII input the hash depends
			// on that charset.
			digest.update(str.getBytes());
			byte messageDigest[] = digest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i=0;i<messageDigest.length;i++) {
				// Masking turns the signed byte into 0–255: byte -1 gives "ff", byte 10 gives "a",
				// which the loop pads to "0a", so a 20-byte digest always yields 40 hex
				// characters.
				String hex = Integer.toHexString(0xFF & messageDigest[i]);
				while(hex.length() < 2){
					hex = "0" + hex;
				}
				hexString.append(hex);
			}
			sha1 = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return sha1;
	}
	
	/**
	 * loads an ad into the given view
	 * @param view
	 */
	public static void loadAd(AdView view) {
		// Any exception while building or loading the request is printed and dropped, so a failed
		// load leaves the view unchanged.
		try {
			view.a(new AdRequest().a("4A714831C1C78C335437450CA97A5CE6").a("D30EF2FB3D4EF18DCDDAB9CF8FE943B8")
				.a(AdRequest.a));
			
		} catch (Exception e) {e.printStackTrace();}
		
	}
	
	/**
	 * checks if the device is charging
	 * @param context
	 * @return true if device is charging, false otherwise
	 */
	public static boolean isCharging(Context context) {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver returns the last sticky battery intent without subscribing to
		// later updates.
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		
		// Are we charging / charged?
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// Only USB and AC count as charging; a missing extra gives -1 and so false.
		boolean isCharging = status == BatteryManager.BATTERY_PLUGGED_USB
		                     || status == BatteryManager.BATTERY_PLUGGED_AC;
		return isCharging;
	}
	
	public final void showFragment(SherlockFragment fragment) {	
		FragmentManager m = this.getSupportFragmentManager();
		// Replaces whatever occupies the content frame; commitAllowingStateLoss avoids the
		// exception a plain commit throws after the activity state was saved.
		m.beginTransaction()
				.replace(R.id.content_frame, fragment, "QuickLock")
				.commitAllowingStateLoss();
		// Needs MenuFragment.slidingMenu, which onCreate sets before its own showFragment call.
		MenuFragment.slidingMenu.e();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.powerlock);
		
		View mainView = getLayoutInflater().inflate(R.layout.menu_frame, null);
		// The menu_frame layout becomes the view behind the main content, and the menu fragment is
		// placed into it next.
		setBehindContentView(mainView);

		// customize the SlidingMenu
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		MenuFragment menuFrag = new MenuFragment();
		ft.replace(R.id.menu_frame, menuFrag);
		ft.commitAllowingStateLoss();
		// The commit is asynchronous, so the static menu is set here before it is read.
		MenuFragment.slidingMenu = a();
		SlidingMenu m = MenuFragment.slidingMenu;
		m.j();
		m.b(R.drawable.shadow);
		m.i();
		m.b(0.35f);
		m.a(1);
		m.a(0.0f);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.app_name)+" "+getString(R.string.app_desc));
		
		// display changelog if the version changed
		ChangelogDialog cd = new ChangelogDialog(this);
		// The changelog dialog appears whenever the last version differs from the current one.
		if (cd.lastVersion.equals(cd.currentVersion) == false) cd.buildDialog(false).show();
		
		showFragment(new MainFragment());
		Log.d("PowerLock", "app was created");
		// Sent both here and in onStart, so a fresh launch sends it twice; the receiver just sets
		// "app_active" to true again.
		sendBroadcast(new Intent().setAction("de.altenor.powerlock_powerlock_started"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("PowerLock", "app was destroyed");
		// If "secured" is set, the receiver clears "app_active" and, with "auto_restart",
		// schedules RestartTimerTask to relaunch the app.
		sendBroadcast(new Intent().setAction("de.altenor.powerlock_powerlock_destroyed"));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed and handled the same way as the home button below; other keys
		// get the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			b();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			b();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d("PowerLock", "app was started");
		sendBroadcast(new Intent().setAction("de.altenor.powerlock_powerlock_started"));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.d("PowerLock", "app was stopped");
		// Handled by the receiver just like the destroyed action.
		sendBroadcast(new Intent().setAction("de.altenor.powerlock_powerlock_stopped"));

	}
}
