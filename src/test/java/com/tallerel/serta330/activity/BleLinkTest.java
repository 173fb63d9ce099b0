/*
 * Drives the main activity over a simulated BLE GATT link through BedTest's helpers. Each test
 * starts the activity, usually connects the bed, presses or releases Remote keys, and then checks
 * the bytes written, toasts, vibration or status icons. Bed notifications go in through notifyBed.
 * Key frames are read back with written(), which the tests treat as the latest written array and
 * as null before any write.
 */
package com.tallerel.serta330.activity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.ImageView;

import com.tallerel.serta330.R;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BLE link, the Remote keys and the bed's status. */
public class BleLinkTest extends BedTest {

	@Test
	public void connectsFindsTheCharacteristicsAndShowsTheName() {
		start();
		connectBle();
		assertTrue(activity.ismConnected());
		assertTrue(activity.isInit());
		assertEquals(string(R.string.device_connected_successfully), toast());
		page(1);
		assertEquals("Bed", text(R.id.connected_device_name));
	}

	@Test
	public void heldKeyRepeatsEvery100msAndReleaseSendsTheZeroKey() {
		start();
		connectBle();
		press(R.id.btn_head_up);
		byte[] first = written();
		assertArrayEquals(HEAD_UP, first);
		idleFor(100);
		// A different array instance proves the 100 ms repeat wrote a new frame rather than
		// leaving the first one in place.
		assertNotSame(first, written());
		assertArrayEquals(HEAD_UP, written());
		release(R.id.btn_head_up);
		byte[] last = written();
		assertArrayEquals(NO_KEY, last);
		idleFor(500);
		// The same instance after 500 ms shows release stopped the repeat: nothing was written
		// after the zero key.
		assertSame(last, written());
	}

	@Test
	public void singleKeysWriteOnceOnReleaseAndFeedbackVibrates() {
		prefs().edit().putBoolean("isFeedBack", true).commit();
		start();
		connectBle();
		press(R.id.btn_flat);
		// Single keys send nothing on press; with isFeedBack set, the press only vibrates, here
		// for 500 ms.
		assertNull(written());
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
		release(R.id.btn_flat);
		assertArrayEquals(frame(0xE5, 0xFE, 0x16, 0, 0, 0, 8), written());
	}

	@Test
	public void lostLinkClearsTheStateAndKeysAskToConnect() {
		start();
		connectBle();
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		idle();
		assertEquals(string(R.string.device_redisconnected), toast());
		assertFalse(activity.ismConnected());
		press(R.id.btn_head_up);
		// Once the link has dropped, a key press only shows the press_num toast and writes
		// nothing.
		assertEquals(string(R.string.press_num), toast());
		assertNull(written());
	}

	@Test
	public void failedConnectIsShown() {
		start();
		pickBed();
		// A non-zero status with the disconnected state stands for a connect that fails before the
		// link comes up.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133,
				BluetoothProfile.STATE_DISCONNECTED);
		idle();
		assertEquals(string(R.string.device_unconnected), toast());
	}

	@Test
	public void screenOffDisconnects() {
		start();
		connectBle();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(shadowOf(gatt).isConnected());
		assertNull(activity.getmBluetoothLeService());
	}

	@Test
	public void autoConnectReconnectsOnResumeAndOnAKeyPress() {
		// With auto-connect and a stored address, start alone opens a GATT connection, so gatt is
		// set without picking a bed.
		prefs().edit().putBoolean("isAutoConnect", true)
				.putString("last_connected_address", ADDRESS).commit();
		start();
		assertNotNull(gatt);
		shadowOf(gatt).notifyConnection(ADDRESS);
		idle();
		assertTrue(activity.ismConnected());
		BluetoothGatt lost = gatt;
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		idle();
		press(R.id.btn_head_up);
		// A key press while disconnected starts a new connection, seen here as a different gatt
		// object.
		assertNotSame(lost, gatt);
	}

	@Test
	public void statusShowsTheTimerOnRemote() {
		start();
		connectBle();
		ImageView timer = view(R.id.iv_timer_status);
		notifyBed(status(0, 0, 0, 2));
		assertEquals(R.drawable.timer2, shadowOf(timer.getDrawable()).getCreatedFromResId());
		// A status with 0x20 in its third field and a 15-byte zero frame both leave the icon at
		// timer2; 0xFF in the fourth field then shows timer0.
		notifyBed(status(0, 0, 0x20, 1));
		notifyBed(new byte[15]);
		assertEquals(R.drawable.timer2, shadowOf(timer.getDrawable()).getCreatedFromResId());
		notifyBed(status(0, 0, 0, 0xFF));
		assertEquals(R.drawable.timer0, shadowOf(timer.getDrawable()).getCreatedFromResId());
	}
}
