/*
 * Checks moving among the Remote, Angle and Settings pages. fling sends a leftward swipe to a
 * view, back sends the Back key straight to onKeyDown, and each test reads the shown fragment with
 * page().
 */
package com.tallerel.serta330.activity;

import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.tallerel.serta330.R;
import com.tallerel.serta330.fragment.AngleFragment;
import com.tallerel.serta330.fragment.RemoteFragment;
import com.tallerel.serta330.fragment.SettingsFragment;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Moving between the pages. */
public class PagesTest extends BedTest {

	void fling(int id) {
		View view = activity.findViewById(id);
		long t = SystemClock.uptimeMillis();
		// Down at x 400, a move to 300 and up at 100 within 20 ms: a fast 300-pixel leftward swipe
		// at a fixed height.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
		idle();
	}

	boolean back() {
		boolean handled = activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		return handled;
	}

	@Test
	public void menuOpensSettingsAndBackReturnsToRemote() {
		start();
		release(R.id.btn_menu);
		assertTrue(page() instanceof SettingsFragment);
		assertTrue(back());
		assertTrue(page() instanceof RemoteFragment);
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		// On Remote, Back moves the task to the back rather than changing page.
		back();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void flingsSwitchRemoteAndAngleInBleMode() {
		start();
		fling(R.id.rl_remote);
		assertTrue(page() instanceof AngleFragment);
		fling(R.id.linearLayout);
		assertTrue(page() instanceof RemoteFragment);
		fling(R.id.rl_remote);
		release(R.id.btnMenu);
		assertTrue(page() instanceof SettingsFragment);
	}

	@Test
	public void flingOnRemoteStaysInClassicMode() {
		// Without the BLE feature the app runs classic, where the swipe on Remote leaves the page
		// as it is.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		start();
		fling(R.id.rl_remote);
		assertTrue(page() instanceof RemoteFragment);
	}
}
