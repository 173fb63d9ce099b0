/*
 * Base class for the Robolectric tests. Before each test it enables a shadow adapter, turns on the
 * BLE feature, grants location, and binds BluetoothLeService to one real instance. The bed is a
 * shadow device whose GATT, once the app connects, offers service ffe0 with notify characteristic
 * ffe4 and write characteristic ffe9. Helpers start MainActivity, pick and connect the bed, push
 * notifications and read what the app wrote, idling the main looper after each step so posted UI
 * work has run before the asserts.
 */
package com.tallerel.serta330.activity;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tallerel.serta330.R;
import com.tallerel.serta330.service.BluetoothLeService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** The phone (Robolectric) and the bed, played through the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public abstract class BedTest {

	static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * Both are built with frame(), so each ends in its checksum byte; they differ only in byte 3,
	 * which is 1 in the first and 0 in the second.
	 */
	static final byte[] HEAD_UP = frame(0xE5, 0xFE, 0x16, 1, 0, 0, 0);
	static final byte[] NO_KEY = frame(0xE5, 0xFE, 0x16, 0, 0, 0, 0);

	Application app;
	BluetoothAdapter adapter;
	BluetoothDevice bed;
	BluetoothGatt gatt;
	/**
	 * One object is shared by the bed's service and notifyBed, so a value set here is what the app
	 * reads when notified.
	 */
	BluetoothGattCharacteristic ffe4 = characteristic("ffe4", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUpPhoneAndBed() {
		app = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		// Makes bindService hand out this instance's binder, so the app talks to the service built
		// above and not to a new one.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), service.onBind(null));
		final BluetoothGattService box = new BluetoothGattService(uuid("ffe0"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		box.addCharacteristic(ffe4);
		box.addCharacteristic(characteristic("ffe9", BluetoothGattCharacteristic.PROPERTY_WRITE));
		bed = adapter.getRemoteDevice(ADDRESS);
		shadowOf(bed).setName("Bed");
		// gatt stays null until the app connects; for each new connection this stores it and makes
		// ffe0 discoverable and ffe4 notifiable.
		shadowOf(bed).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt g) {
				gatt = g;
				shadowOf(g).addDiscoverableService(box);
				shadowOf(g).allowCharacteristicNotification(ffe4);
			}
		});
	}

	static UUID uuid(String shortId) {
		return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
	}

	static BluetoothGattCharacteristic characteristic(String shortId, int property) {
		return new BluetoothGattCharacteristic(uuid(shortId), property, 0);
	}

	/** A frame of these bytes followed by its checksum, the inverted sum of the signed bytes. */
	static byte[] frame(int... bytes) {
		byte[] frame = new byte[bytes.length + 1];
		int sum = 0;
		for (int i = 0; i < bytes.length; i++) {
			frame[i] = (byte) bytes[i];
			// The sum uses signed bytes; for example, 0xE5, 0xFE, 0x16, 1, 0, 0, 0 are -27, -2,
			// 22, 1, 0, 0, 0, which sum to -6, and ~(-6) is 5, so the checksum is 0x05.
			sum += frame[i];
		}
		frame[bytes.length] = (byte) ~sum;
		return frame;
	}

	/** The bed's 16-byte status frame. */
	static byte[] status(int headPulse, int footPulse, int flags, int timer) {
		byte[] status = new byte[16];
		// Pulses go low byte first into bytes 3 to 6, and any bits above 16 are cut.
		status[3] = (byte) headPulse;
		status[4] = (byte) (headPulse >> 8);
		status[5] = (byte) footPulse;
		status[6] = (byte) (footPulse >> 8);
		status[13] = (byte) flags;
		status[14] = (byte) timer;
		return status;
	}

	SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE, and this is the same file the search screens save to.
		return app.getSharedPreferences("serta330_config", 0);
	}

	/** Starts the app from the launcher intent. */
	MainActivity start() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** Starts connecting over BLE as after picking the bed in the search screen. */
	void pickBed() {
		prefs().edit().putString("last_connected_address", ADDRESS)
				.putString("last_connected_device", "Bed").commit();
		// Result code 11 is the one the BLE search screen returns after saving these two keys.
		activity.onActivityResult(0, 11, null);
		idle();
	}

	void connectBle() {
		pickBed();
		// Reports the link as up to the app's GATT callback; idle() then runs the UI work posted
		// from the resulting broadcasts.
		shadowOf(gatt).notifyConnection(ADDRESS);
		idle();
	}

	void notifyBed(byte[] value) {
		ffe4.setValue(value);
		// The value is set on ffe4 first because the service reads characteristic.getValue() and
		// ignores the value argument.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ffe4, value);
		idle();
	}

	byte[] written() {
		// Null before any connection, and also while the app has written nothing.
		return gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Gives the app's Bluetooth threads time, then runs what they posted to the UI thread. */
	void settle() throws InterruptedException {
		Thread.sleep(20);
		idle();
	}

	void idleFor(long millis) {
		// Advances the paused main looper's clock and runs the delayed posts that fall due within
		// millis; repeats timed on the UI thread depend on this.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	void touch(int id, int action) {
		long now = SystemClock.uptimeMillis();
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
		idle();
	}

	void press(int id) {
		touch(id, MotionEvent.ACTION_DOWN);
	}

	void release(int id) {
		touch(id, MotionEvent.ACTION_UP);
	}

	void page(int position) {
		activity.goToFragment(position);
		idle();
	}

	Fragment page() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.frag);
	}

	<T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	String string(int id) {
		return app.getString(id);
	}
}
