package com.telvinix.offers.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telvinix.PostCallback;
import com.telvinix.diag.Log;

import java.util.HashMap;

/**
 * Entry point for offers providers, chosen by the name in {@code <offers name>}. This build holds
 * no provider, so init() only logs and the lifecycle calls have nothing to forward to.
 */
public final class OffersManager {
	private static final String TAG = "OffersManager";

	private static boolean sDebug = false;

	private OffersManager() {
	}

	public static void init(Activity activity, PostCallback callback, String name, HashMap<String, String> params) {
		Log.w(TAG, "No offers provider named \"" + name + "\"" + (sDebug ? " (debug)" : "") + ", offers are off.");
	}

	public static void toggleDebugOffers(boolean debug) {
		sDebug = debug;
	}

	public static void onCreate(Bundle savedInstanceState) {
	}

	public static void onStart() {
	}

	public static void onResume() {
	}

	public static void onPause() {
	}

	public static void onStop() {
	}

	public static void onRestart() {
	}

	public static void onDestroy() {
	}

	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
