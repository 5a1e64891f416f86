/*
 * Stand-in for the side-menu library's SlidingMenu, which is not served by any registry. It holds
 * the menu behind the content and shows one or the other; it keeps the shrunk library's one-letter
 * method names that the app calls.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	private final FrameLayout behind;
	private final FrameLayout above;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind);
		addView(above);
		e();
	}

	/** Puts the content view above the menu. */
	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view);
	}

	/** Puts the menu view behind the content. */
	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	/** Whether the menu is shown. */
	public boolean isMenuShowing() {
		return behind.getVisibility() == View.VISIBLE;
	}

	/** Shows the menu, or the content when the menu is shown. */
	public void toggle() {
		// Switches at once by visibility, and the content is hidden while the menu shows; the
		// library slides the content aside instead.
		boolean show = !isMenuShowing();
		behind.setVisibility(show ? View.VISIBLE : View.GONE);
		above.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/** Shows the content and hides the menu. */
	public void e() {
		behind.setVisibility(View.GONE);
		above.setVisibility(View.VISIBLE);
	}

	/** Shadow width from the library's own dimension: the stand-in draws no shadow edge. */
	public void j() {
	}

	/** Behind offset from the library's own dimension: the stand-in shows the menu full width. */
	public void i() {
	}

	/** The drawable of the shadow between content and menu: the stand-in draws no shadow. */
	public void b(int drawable) {
	}

	/** How far the menu fades while it opens: the stand-in does not fade. */
	public void b(float degree) {
	}

	/** Where a touch above may open the menu: the stand-in opens it only by toggle. */
	public void a(int mode) {
	}

	/** How far the menu scrolls with the content: the stand-in does not scroll. */
	public void a(float scale) {
	}
}
