/*
 * Picks one billing provider by name and forwards the lifecycle calls to it while it is set. init
 * stores the activity and post callback in AndroidPurchase's shared fields before choosing, so
 * result delivery and parameter lookups have them; only "googlev3" selects a provider, and any
 * other name leaves billing off.
 */
package com.telvinix.purchase.manager;

import android.app.Activity;
import android.content.Intent;

import com.telvinix.PostCallback;
import com.telvinix.diag.Log;
import com.telvinix.purchase.googlev3.GoogleV3Purchase;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point for billing, with the provider chosen by the name in {@code <billing name>}. Calls
 * made before init, or after init with an unknown name, do nothing.
 */
public final class PurchaseManager {
	private static final String TAG = "PurchaseManager";
	private static final String GOOGLE_V3 = "googlev3";

	private static AndroidPurchase sPurchase;

	/**
	 * Receives the billing results on the game thread.
	 */
	public interface PurchaseListener {
		void onPurchaseSucceeded(String purchaseId, Map<String, String> extras);

		void onAlreadyPurchased(String purchaseId, Map<String, String> extras);

		void onPurchaseFailed(String purchaseId, int errorCode, Map<String, String> extras);

		void onProductInfo(String purchaseId, Map<String, String> productInfo);
	}

	private PurchaseManager() {
	}

	public static void init(Activity activity, PostCallback callback, String name, HashMap<String, String> params) {
		AndroidPurchase.sActivity = activity;
		AndroidPurchase.sPostCallback = callback;

		// Calling equals on the constant keeps a null name on the off branch instead of throwing.
		if (GOOGLE_V3.equals(name)) {
			sPurchase = GoogleV3Purchase.instance;
		} else {
			Log.w(TAG, "No billing provider named \"" + name + "\", billing is off.");
			// Clearing it turns resume, dispose and handleActivityResult into no-ops after an
			// earlier successful init.
			sPurchase = null;
			return;
		}
		sPurchase.init(params);
	}

	public static void toggleDebugPurchase(boolean debug) {
		AndroidPurchase.sIsDebug = debug;
	}

	public static void setListener(PurchaseListener listener) {
		// The listener is read when each result runs on the game thread, so one set after init
		// still receives later results.
		AndroidPurchase.sListener = listener;
	}

	public static void resume() {
		if (sPurchase != null) {
			sPurchase.resume();
		}
	}

	public static void dispose() {
		if (sPurchase != null) {
			sPurchase.dispose();
			sPurchase = null;
		}
	}

	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (sPurchase != null) {
			sPurchase.handleActivityResult(requestCode, resultCode, data);
		}
	}
}
