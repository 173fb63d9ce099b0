package com.tallerel.serta330.classicbt;

import com.tallerel.serta330.R;
import com.tallerel.serta330.activity.MainActivity;

import java.io.IOException;

/**
 * Reads the bed's status frames and hands the timer LED (byte 14) to MainActivity. When the link
 * drops, it says so on the Remote page and ends.
 */
public class InputThread implements Runnable {

	private final FurniBusProtocol mProtocol;
	private final MainActivity mActivity;
	private volatile boolean mRunning = true;

	public InputThread(FurniBusProtocol protocol, MainActivity activity) {
		mProtocol = protocol;
		mActivity = activity;
	}

	public void stopThread() {
		mRunning = false;
	}

	@Override
	public void run() {
		try {
			while (mRunning) {
				mActivity.updateLedStatus(mProtocol.readStatus()[14]);
			}
		} catch (IOException e) {
			if (mRunning) {
				mActivity.showRemoteMessage(R.string.bt_link_lost);
			}
		}
	}
}
