package com.tallerel.serta330.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Conversions between the pulse counts that the bed's motors report and the angles shown on the
 * Angle page, and a check of the activity on top.
 */
public class Constants {

	// Motor pulses a degree; 60° of head and 45° of foot stay below 0x8000, the "don't move" value.
	private static final int HEAD_PULSES_PER_DEGREE = 300;
	private static final int FOOT_PULSES_PER_DEGREE = 400;

	/**
	 * Unsigned value of the bytes. With littleEndian false the first byte is the highest, e.g.
	 * {0x12, 0x34} gives 0x1234; with true it is the lowest.
	 */
	public static int getInt(byte[] bytes, boolean littleEndian) {
		int value = 0;
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[littleEndian ? bytes.length - 1 - i : i] & 0xFF;
			value = (value << 8) | b;
		}
		return value;
	}

	public static int headAngleAccordingToPulse(int pulse) {
		return Math.round((float) pulse / HEAD_PULSES_PER_DEGREE);
	}

	public static int footAngleAccordingToPulse(int pulse) {
		return Math.round((float) pulse / FOOT_PULSES_PER_DEGREE);
	}

	public static long headPulseAccordingToAngle(int angle) {
		return (long) angle * HEAD_PULSES_PER_DEGREE;
	}

	public static long footPulseAccordingToAngle(int angle) {
		return (long) angle * FOOT_PULSES_PER_DEGREE;
	}

	/** Whether the activity on top of the running task is the one of that class name. */
	public static boolean isTopActivity(Context context, String className) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& className.equals(tasks.get(0).topActivity.getClassName());
	}
}
