/*
 * Drives the Angle page through the BedTest helpers. Each test starts the app, usually connects
 * over BLE and opens page 2, then feeds status frames through report. It checks the texts, bed
 * images, rings and the last bytes written to the bed. Angles go to and from pulses through
 * Constants, so the checks follow the pulse scales set there.
 */
package com.tallerel.serta330.activity;

import android.view.View;
import android.widget.ImageView;

import com.tallerel.serta330.R;
import com.tallerel.serta330.util.RoundProgressBar;

import org.junit.Test;

import static com.tallerel.serta330.util.Constants.footPulseAccordingToAngle;
import static com.tallerel.serta330.util.Constants.headPulseAccordingToAngle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The Angle page: angle holds, memory keys and the bed's status. */
public class AngleTest extends BedTest {

	void report(int headAngle, int footAngle, int flags) {
		// The angles become pulses the way the bed reports them, with the timer byte 0.
		notifyBed(status((int) headPulseAccordingToAngle(headAngle),
				(int) footPulseAccordingToAngle(footAngle), flags, 0));
	}

	byte[] pulseFrame(long head, long foot) {
		// Each pulse count goes low byte first, cut to 16 bits; for example, a head of 26° is 7800
		// = 0x1E78, sent as 0x78 then 0x1E.
		return frame(0xE5, 0xFE, 0x17, (int) head, (int) (head >> 8), (int) foot, (int) (foot >> 8));
	}

	int image(int id) {
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	void openAngle() {
		start();
		connectBle();
		page(2);
	}

	@Test
	public void statusShowsTheAnglesAndTheBedImages() {
		openAngle();
		report(30, 10, 0);
		assertEquals("30\u00B0", text(R.id.textHeadAngle));
		assertEquals("10\u00B0", text(R.id.textFootAngle));
		assertEquals(R.drawable.head6, image(R.id.ivBedHead));
		assertEquals(R.drawable.foot2, image(R.id.ivBedFoot));
		report(60, 45, 0);
		assertEquals(R.drawable.head12, image(R.id.ivBedHead));
		assertEquals(R.drawable.foot9, image(R.id.ivBedFoot));
	}

	@Test
	public void holdingHeadUpCountsTheRingAndReleaseSendsTheTarget() {
		openAngle();
		report(20, 10, 0);
		press(R.id.btnHeadAngleUp);
		// One second held takes the ring from the reported 20 to 26.
		idleFor(1000);
		RoundProgressBar ring = view(R.id.headProgressBar);
		assertEquals(View.VISIBLE, ring.getVisibility());
		assertEquals(26, ring.getProgress());
		release(R.id.btnHeadAngleUp);
		assertArrayEquals(pulseFrame(headPulseAccordingToAngle(26), 0x8000), written());
		assertEquals(View.GONE, ring.getVisibility());
	}

	@Test
	public void ringsStopAtTheLimits() {
		openAngle();
		report(1, 44, 0);
		press(R.id.btnFootAngleUp);
		idleFor(1000);
		// The foot starts at 44 and stops at 45 instead of counting past it; further down, the
		// head starting at 1 stops at 0.
		assertEquals(45, ((RoundProgressBar) view(R.id.footProgressBar)).getProgress());
		release(R.id.btnFootAngleUp);
		assertArrayEquals(pulseFrame(0x8000, footPulseAccordingToAngle(45)), written());
		press(R.id.btnHeadAngleDown);
		idleFor(1000);
		assertEquals(0, ((RoundProgressBar) view(R.id.headProgressBar)).getProgress());
	}

	@Test
	public void memoryKeySendsThePresetAndTheRingsFollowTheMove() {
		prefs().edit().putInt("p2_head", 40).putInt("p2_foot", 20).commit();
		openAngle();
		release(R.id.btnMem2);
		assertArrayEquals(pulseFrame(headPulseAccordingToAngle(40), footPulseAccordingToAngle(20)), written());
		idleFor(1500);
		// While flags is 3, the ring shows the reported head angle rather than the target; a
		// report at the preset angles hides it.
		report(10, 5, 3);
		RoundProgressBar head = view(R.id.headProgressBar);
		assertEquals(View.VISIBLE, head.getVisibility());
		assertEquals(10, head.getProgress());
		report(40, 20, 3);
		assertEquals(View.GONE, head.getVisibility());
	}

	@Test
	public void releasesOfRefusedPressesSendAndShowNothing() {
		prefs().edit().putBoolean("isAutoConnect", true).putString("last_connected_address", ADDRESS).commit();
		start();
		page(2);
		press(R.id.btnMem1);
		release(R.id.btnMem1);
		press(R.id.btnHeadAngleUp);
		// The link comes up only after the press, so that press was refused, and its release must
		// not send anything once connected.
		shadowOf(gatt).notifyConnection(ADDRESS);
		idleFor(1500);
		release(R.id.btnHeadAngleUp);
		// Null means the app made no GATT write at all.
		assertNull(written());
		report(10, 5, 3);
		assertEquals(View.GONE, view(R.id.headProgressBar).getVisibility());
	}

	@Test
	public void notConnectedTheKeysSayIt() {
		start();
		page(2);
		press(R.id.btnHeadAngleUp);
		assertEquals(string(R.string.remote_msg_not_connected), toast());
	}
}
