/*
 * Stand-in for the HeyZap SDK, whose service and library can't be had here. It only logs each
 * call with its arguments.
 */
package com.heyzap.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Loads the HeyZap library and checks the player in; each call is logged.
 */
public class HeyzapLib {
	private static final String TAG = "HeyzapLib";

	public static void load(Context context) {
		Log.i(TAG, "load(" + context + ")");
	}

	public static void load(Context context, boolean promptOverlay) {
		Log.i(TAG, "load(" + context + ", promptOverlay=" + promptOverlay + ")");
	}

	public static void checkin(Context context) {
		Log.i(TAG, "checkin(" + context + ")");
	}

	public static void checkin(Context context, String tag) {
		Log.i(TAG, "checkin(" + context + ", tag=" + tag + ")");
	}
}
