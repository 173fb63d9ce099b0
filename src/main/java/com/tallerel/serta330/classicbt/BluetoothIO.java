package com.tallerel.serta330.classicbt;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/** Reads and writes bytes over the BluetoothConnection's socket, opening it when first used. */
public class BluetoothIO {

	private final BluetoothConnection mConnection;

	public BluetoothIO(BluetoothConnection connection) {
		mConnection = connection;
	}

	/** The open socket; the first caller connects it, a second one waits for that. */
	public synchronized BluetoothSocket open() throws IOException {
		BluetoothSocket socket = mConnection.getSocket();
		return socket != null ? socket : mConnection.connect();
	}

	public void write(byte[] data) throws IOException {
		open().getOutputStream().write(data);
	}

	/** Reads up to length bytes; -1 once the bed has closed the link. */
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return open().getInputStream().read(buffer, offset, length);
	}
}
