/*
 * Stand-in for the side-menu library's fragment activity base (shrunk name c), which is not served
 * by any registry: a Sherlock fragment activity whose window holds a SlidingMenu with the content
 * view above and the behind view below.
 */
package com.slidingmenu.lib.a;

import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class c extends SherlockFragmentActivity {
	private SlidingMenu slidingMenu;

	/** The activity's sliding menu. */
	public SlidingMenu a() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		return slidingMenu;
	}

	/** Shows the menu, or the content when the menu is shown. */
	public void b() {
		a().toggle();
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		a().setContent(view);
		super.setContentView(a());
	}

	public void setBehindContentView(View view) {
		a().setMenu(view);
	}
}
