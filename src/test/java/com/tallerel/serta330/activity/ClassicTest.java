/*
 * Runs the main activity over a classic Bluetooth socket. startClassic stores classic mode,
 * auto-connect and the bed's address and name, starts the activity and waits for the link. The
 * tests then read key frames from the socket's output sink and feed bed status through its input
 * feeder. An output thread carries key frames and an input thread reads status, and the tests
 * check how both threads end.
 */
package com.tallerel.serta330.activity;

import android.bluetooth.BluetoothSocket;
import android.widget.ImageView;

import com.tallerel.serta330.R;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The classic Bluetooth link. */
public class ClassicTest extends BedTest {

	BluetoothSocket socket;

	void startClassic() throws InterruptedException {
		prefs().edit().putBoolean("isBle", false).putBoolean("isAutoConnect", true)
				.putString("last_connected_mac", ADDRESS).putString("last_connected_name", "Bed").commit();
		start();
		// Connecting happens off the UI thread, so the loop settles up to 100 times until
		// getBtConnect turns true.
		for (int i = 0; i < 100 && !activity.getBtConnect(); i++) {
			settle();
		}
		socket = activity.btCon.getSocket();
	}

	/** The next bytes that the app put on the socket. */
	byte[] sent(int length) throws Exception {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		for (int i = 0; i < 100 && sink.available() < length; i++) {
			Thread.sleep(20);
		}
		assertTrue(sink.available() >= length);
		byte[] bytes = new byte[length];
		new DataInputStream(sink).readFully(bytes);
		return bytes;
	}

	@Test
	public void heldKeyGoesOutRepeatedlyAndReleaseSendsTheZeroKey() throws Exception {
		startClassic();
		press(R.id.btn_head_up);
		// Sixteen bytes are two 8-byte HEAD_UP frames, proving the held key goes out more than
		// once.
		byte[] twoFrames = sent(16);
		assertArrayEquals(HEAD_UP, Arrays.copyOf(twoFrames, 8));
		assertArrayEquals(HEAD_UP, Arrays.copyOfRange(twoFrames, 8, 16));
		release(R.id.btn_head_up);
		byte[] frame = sent(8);
		// HEAD_UP frames already queued when the key was released are skipped until the zero key
		// shows up.
		for (int i = 0; i < 100 && Arrays.equals(HEAD_UP, frame); i++) {
			frame = sent(8);
		}
		assertArrayEquals(NO_KEY, frame);
		Thread.sleep(300);
		assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
	}

	@Test
	public void notConnectedKeysAskToConnect() {
		prefs().edit().putBoolean("isBle", false).commit();
		start();
		press(R.id.btn_head_up);
		assertEquals(string(R.string.press_num), toast());
	}

	@Test
	public void statusShowsTheTimerAndADroppedLinkIsSaid() throws Exception {
		startClassic();
		OutputStream bed = shadowOf(socket).getInputStreamFeeder();
		bed.write(status(0, 0, 0, 3));
		bed.flush();
		ImageView timer = view(R.id.iv_timer_status);
		for (int i = 0; i < 100 && shadowOf(timer.getDrawable()).getCreatedFromResId() != R.drawable.timer3; i++) {
			settle();
		}
		assertEquals(R.drawable.timer3, shadowOf(timer.getDrawable()).getCreatedFromResId());
		// Closing the feeder ends the socket's input stream, which the app reports with the
		// bt_link_lost toast.
		bed.close();
		for (int i = 0; i < 100 && toast() == null; i++) {
			settle();
		}
		assertEquals(string(R.string.bt_link_lost), toast());
	}

	@Test
	public void pauseClosesTheSocketAndStopsBothThreads() throws Exception {
		startClassic();
		Thread output = activity.ioTaskThread;
		Thread input = activity.ledTaskThread;
		controller.pause();
		assertFalse(socket.isConnected());
		output.join(2000);
		assertFalse(output.isAlive());
		// The input thread stays in its read until the feeder closes. The null toast afterwards
		// shows that an end caused by pause is not reported as a lost link.
		shadowOf(socket).getInputStreamFeeder().close();
		input.join(2000);
		assertFalse(input.isAlive());
		settle();
		assertNull(toast());
	}

	@Test
	public void switchingToBleDropsTheClassicLink() throws Exception {
		startClassic();
		page(1);
		assertEquals("Bed", text(R.id.connected_device_name));
		view(R.id.toggle_bluetooth_version).performClick();
		assertFalse(socket.isConnected());
		assertFalse(activity.getBtConnect());
		assertEquals("", text(R.id.connected_device_name));
	}
}
