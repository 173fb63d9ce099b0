package com.tallerel.serta330.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Search screen for BLE: scans and lists each device found once. Picking one stops the scan,
 * saves the device as the bed to connect to and returns result 11 to MainActivity.
 */
public class BluetoothSearchActivity extends BluetoothSearchActivityBaseClass {

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addDevice(device);
				}
			});
		}
	};

	@Override
	protected void startSearch() {
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	@Override
	protected void stopSearch() {
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	@Override
	protected void saveDevice(BluetoothDevice device) {
		saveDevice(device, "last_connected_address", "last_connected_device", 11);
	}
}
