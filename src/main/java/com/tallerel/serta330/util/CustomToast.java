/*
 * Shows a LENGTH_LONG toast and cancels it from the main looper after the given milliseconds; a
 * delay longer than the long duration cannot lengthen it.
 */
package com.tallerel.serta330.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** A toast that shows for a given number of milliseconds. */
public class CustomToast {

	public static void showToast(Context context, int resId, int milliseconds) {
		final Toast toast = Toast.makeText(context, resId, Toast.LENGTH_LONG);
		toast.show();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				toast.cancel();
			}
		}, milliseconds);
	}
}
