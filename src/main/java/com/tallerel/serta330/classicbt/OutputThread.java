package com.tallerel.serta330.classicbt;

import android.util.Log;

import java.io.IOException;

/**
 * Opens the classic link, then sends the held keys: their key frame every 100 ms while any is
 * held, and one 0 frame on release. MainActivity interrupts the thread after each change of keys.
 */
public class OutputThread implements Runnable {

	public static final String TAG = OutputThread.class.getSimpleName();

	private final BluetoothIO mIO;
	private final FurniBusProtocol mProtocol;
	private int mKeyBuffer = 0;
	private boolean mRunning = true;

	public OutputThread(BluetoothIO io, FurniBusProtocol protocol) {
		mIO = io;
		mProtocol = protocol;
	}

	/** Adds a held key. */
	public synchronized void addKey(int key) {
		mKeyBuffer |= key;
	}

	/** Sets the held keys; 0 releases them all. */
	public synchronized void changeKeybuffer(int keys) {
		mKeyBuffer = keys;
	}

	public synchronized void stopThread() {
		mRunning = false;
		notifyAll();
	}

	@Override
	public void run() {
		try {
			mIO.open();
			boolean held = false;
			synchronized (this) {
				while (mRunning) {
					if (mKeyBuffer != 0 || held) {
						mProtocol.sendKeys(mKeyBuffer);
					}
					held = mKeyBuffer != 0;
					try {
						// while released, wait for the next key
						wait(held ? 100 : 0);
					} catch (InterruptedException e) {
						// the keys changed
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
	}
}
