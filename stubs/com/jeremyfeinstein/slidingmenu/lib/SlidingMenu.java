/*
 * Stand-in for the SlidingMenu library's SlidingMenu, which no registry serves. It holds the
 * menu (the behind view) under the page and keeps the page showing; it neither slides nor
 * follows touches.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** Touch mode in which a touch on the page never opens the menu. */
	public static final int TOUCHMODE_NONE = 2;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** How a touch on the page may open the menu: this stand-in opens it on none, whatever the mode. */
	public void setTouchModeAbove(int touchMode) {
	}

	/** Closes the menu, so that the page above shows. */
	public void showContent() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(View.INVISIBLE);
		}
	}
}
