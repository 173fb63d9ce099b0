package com.tallerel.serta330.classicbt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * The classic Bluetooth (RFCOMM, serial port profile) link to the bed. setPeer chooses the bed,
 * or closes the link with null; BluetoothIO opens it when first used, off the UI thread.
 */
public class BluetoothConnection {

	public static final String TAG = BluetoothConnection.class.getSimpleName();

	private static final UUID SERIAL_PORT_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter mAdapter;
	private volatile String mPeer;
	private volatile BluetoothSocket mSocket;

	public BluetoothConnection(Context context) {
		mAdapter = ((BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** Chooses the bed by its MAC address; null closes the link. */
	public void setPeer(String mac) {
		mPeer = mac;
		BluetoothSocket socket = mSocket;
		mSocket = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/** The connected socket, or null. */
	public BluetoothSocket getSocket() {
		return mSocket;
	}

	/** Opens the link to the peer. It blocks, so it must not run on the UI thread. */
	BluetoothSocket connect() throws IOException {
		String peer = mPeer;
		if (peer == null) {
			throw new IOException("no peer");
		}
		BluetoothSocket socket = mAdapter.getRemoteDevice(peer)
				.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
		mAdapter.cancelDiscovery();
		socket.connect();
		mSocket = socket;
		if (mPeer == null) {
			// the link was closed while it connected
			setPeer(null);
			throw new IOException("closed");
		}
		return socket;
	}
}
