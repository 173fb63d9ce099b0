/*
 * Owns at most one BluetoothGatt at a time, and the GATT callback turns each link event into a
 * broadcast. A client binds, calls initialize, and then calls connect with an address. Once the
 * link is up, service discovery starts at once, and isDiscovering covers the gap until it ends.
 * disconnect only asks the stack to drop the link, and the callback then sends the broadcast.
 * Unbinding closes the GATT outright.
 */
package com.tallerel.serta330.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

/**
 * Holds the GATT link to the bed's control box and tells MainActivity of it by broadcasts:
 * ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED (an open link went down),
 * ACTION_GATT_UNCONNECTED (a connection attempt failed), ACTION_GATT_SERVICES_DISCOVERED and
 * ACTION_DATA_AVAILABLE with the notified bytes in EXTRA_DATA.
 */
public class BluetoothLeService extends Service {

	public final static String TAG = BluetoothLeService.class.getSimpleName();

	public final static String ACTION_GATT_CONNECTED = "com.tallerel.serta330.service.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.tallerel.serta330.service.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_UNCONNECTED = "com.tallerel.serta330.service.ACTION_GATT_UNCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.tallerel.serta330.service.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.tallerel.serta330.service.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.tallerel.serta330.service.EXTRA_DATA";

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Set when the state reaches connected and cleared on each disconnect or new connect; it
	 * decides which of the two disconnect broadcasts goes out.
	 */
	private boolean mLinkUp = false;

	// True from the moment the link is up until its services are discovered.
	public boolean isDiscovering = false;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.d(TAG, "Connected to GATT server.");
				mLinkUp = true;
				isDiscovering = true;
				sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
				// Discovery starts right after the connected broadcast, and its outcome arrives in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.d(TAG, "Disconnected from GATT server, status " + status);
				isDiscovering = false;
				// For example, connecting to a bed that is out of range goes straight to
				// disconnected with mLinkUp still false, so ACTION_GATT_UNCONNECTED goes out; a
				// link that had come up sends ACTION_GATT_DISCONNECTED instead.
				sendBroadcast(new Intent(mLinkUp ? ACTION_GATT_DISCONNECTED
						: ACTION_GATT_UNCONNECTED));
				mLinkUp = false;
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Cleared on failure too, so the flag cannot stay true; a failed discovery only logs
			// and broadcasts nothing.
			isDiscovering = false;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			Intent intent = new Intent(ACTION_DATA_AVAILABLE);
			// Only the value read from the characteristic is sent, with no UUID, so receivers get
			// the bytes of any notifying characteristic alike.
			intent.putExtra(EXTRA_DATA, characteristic.getValue());
			sendBroadcast(intent);
		}
	};

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Frees the GATT when the last client unbinds; a later connect builds a new one.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		return super.onUnbind(intent);
	}

	/** Takes the phone's Bluetooth adapter; false when it has none. */
	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/** Connects to the device of that address; false when it can't. */
	public boolean connect(final String address) {
		// checkBluetoothAddress is false for null or malformed text, so a bad saved address is
		// refused here rather than making getRemoteDevice throw.
		if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// The old GATT is closed so it delivers no further callbacks; mLinkUp is reset so a
		// failure of the new attempt reports unconnected.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mLinkUp = false;
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this,
				false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection.");
		// True only means the attempt started; a successful link shows later as the connected
		// broadcast.
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getServices();
	}

	public BluetoothGatt getmBluetoothGatt() {
		return mBluetoothGatt;
	}

	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.writeCharacteristic(characteristic);
		}
	}
}
