/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity, which no registry serves: an
 * AppCompatActivity whose menu (the behind view) lies in the content frame under the page.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends AppCompatActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	/** Puts the layout in the menu, under the page that setContentView set. */
	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.addView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
		((ViewGroup) findViewById(android.R.id.content)).addView(mSlidingMenu, 0);
		mSlidingMenu.showContent();
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}
}
