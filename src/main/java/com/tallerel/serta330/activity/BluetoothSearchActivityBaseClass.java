package com.tallerel.serta330.activity;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Search screen for classic Bluetooth: lists the paired devices and those that discovery finds,
 * each once. Picking one stops the search, saves the device as the bed to connect to and returns
 * result 12 to MainActivity. BluetoothSearchActivity searches for BLE devices the same way.
 */
public class BluetoothSearchActivityBaseClass extends ListActivity {

	protected BluetoothAdapter mBluetoothAdapter;
	private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mDeviceAdapter;
	private boolean mSearching;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			addDevice((BluetoothDevice) intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDeviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(mDeviceAdapter);
		mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		mSearching = true;
		startSearch();
	}

	protected void startSearch() {
		for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
			addDevice(device);
		}
		registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		mBluetoothAdapter.startDiscovery();
	}

	protected void stopSearch() {
		mBluetoothAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	protected void saveDevice(BluetoothDevice device) {
		saveDevice(device, "last_connected_mac", "last_connected_name", 12);
	}

	/** Saves the device in "serta330_config" under those keys and sets the result code. */
	protected void saveDevice(BluetoothDevice device, String addressKey, String nameKey,
			int resultCode) {
		getSharedPreferences("serta330_config", MODE_PRIVATE).edit()
				.putString(addressKey, device.getAddress())
				.putString(nameKey, device.getName()).commit();
		setResult(resultCode);
	}

	protected void addDevice(BluetoothDevice device) {
		if (!mDevices.contains(device)) {
			mDevices.add(device);
			mDeviceAdapter.add(device.getName() + "\n" + device.getAddress());
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		endSearch();
		saveDevice(mDevices.get(position));
		finish();
	}

	@Override
	protected void onDestroy() {
		endSearch();
		super.onDestroy();
	}

	private void endSearch() {
		if (mSearching) {
			mSearching = false;
			stopSearch();
		}
	}
}
