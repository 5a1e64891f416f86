/*
 * Stand-in for the ad service's AdView (shrunk names kept): ads are not served here, so the view
 * stays hidden and loads nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(View.GONE);
	}

	/** Loads an ad for the request: the stand-in shows none. */
	public void a(AdRequest request) {
	}
}
