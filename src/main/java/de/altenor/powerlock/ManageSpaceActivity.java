/*
 * Finishes itself right after the base creation step, so it never shows content of its own.
 */
package de.altenor.powerlock;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

public class ManageSpaceActivity extends SherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// nothing to manage, exit
		finish();
	}
}
