package com.tallerel.serta330.classicbt;

import com.tallerel.serta330.activity.MainActivity;

import java.io.EOFException;
import java.io.IOException;

/**
 * The frames on the classic link. The bed box is the one that the BLE path talks to: it takes
 * MainActivity's key frame and sends the 16-byte status frame, the timer LED in byte 14.
 */
public class FurniBusProtocol {

	public static final int STATUS_FRAME_LENGTH = 16;

	private final BluetoothIO mIO;

	public FurniBusProtocol(BluetoothIO io) {
		mIO = io;
	}

	/** Sends the key frame of the held keys, 0 for none. */
	public void sendKeys(int keys) throws IOException {
		mIO.write(MainActivity.buildBluetoothPackage(keys));
	}

	/** Waits for the next status frame; EOFException once the bed has closed the link. */
	public byte[] readStatus() throws IOException {
		byte[] frame = new byte[STATUS_FRAME_LENGTH];
		int count = 0;
		while (count < STATUS_FRAME_LENGTH) {
			int read = mIO.read(frame, count, STATUS_FRAME_LENGTH - count);
			if (read < 0) {
				throw new EOFException();
			}
			count += read;
		}
		return frame;
	}
}
