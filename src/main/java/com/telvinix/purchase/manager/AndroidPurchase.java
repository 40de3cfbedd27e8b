package com.telvinix.purchase.manager;

import android.app.Activity;
import android.content.Intent;

import com.telvinix.PostCallback;
import com.telvinix.Utils;
import com.telvinix.diag.Log;

import java.util.Map;

/**
 * Base of the billing providers. PurchaseManager sets the activity, the post callback and the
 * debug flag; the results a provider reports are handed to the game's listener on the game thread.
 */
public abstract class AndroidPurchase {
	private static final String TAG = "AndroidPurchase";

	protected static boolean sIsDebug = false;
	protected static Activity sActivity;
	protected static PostCallback sPostCallback;

	static volatile PurchaseManager.PurchaseListener sListener;

	public abstract void unlock(Map<String, String> purchaseParameters);

	public abstract void purchaseCurrency(Map<String, String> purchaseParameters);

	public abstract boolean isPurchased(String productId);

	public abstract void consume(String purchaseId);

	public abstract void queryPurchaseInfo(String purchaseId);

	public abstract void init(Map<String, String> libraryParameters);

	public abstract void resume();

	public abstract void pause();

	public abstract void dispose();

	public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

	/**
	 * The value given in the parameters, else the string resource of that name, else "".
	 */
	protected static String findParameter(Map<String, String> parameters, String name) {
		String value = parameters != null ? parameters.get(name) : null;
		if (value == null) {
			value = Utils.getStringResource(sActivity, name);
		}
		return value != null ? value : "";
	}

	protected void onSuccessfull(final String purchaseId, final Map<String, String> extras) {
		deliver("success", purchaseId, listener -> listener.onPurchaseSucceeded(purchaseId, extras));
	}

	protected void onAlreadyPurchased(final String purchaseId, final Map<String, String> extras) {
		deliver("already purchased", purchaseId, listener -> listener.onAlreadyPurchased(purchaseId, extras));
	}

	protected void onFail(final String purchaseId, final int errorCode, final Map<String, String> extras) {
		deliver("failure " + errorCode, purchaseId, listener -> listener.onPurchaseFailed(purchaseId, errorCode, extras));
	}

	protected void responseProductInfo(final String purchaseId, final Map<String, String> productInfo) {
		deliver("product info", purchaseId, listener -> listener.onProductInfo(purchaseId, productInfo));
	}

	/** One result kind, as a listener call. */
	private interface Delivery {
		void to(PurchaseManager.PurchaseListener listener);
	}

	/**
	 * Hands the result to the game's listener on the game thread; a result with none set is only
	 * logged.
	 */
	private static void deliver(final String result, final String purchaseId, final Delivery call) {
		sPostCallback.postToGameThread(new Runnable() {
			@Override
			public void run() {
				PurchaseManager.PurchaseListener listener = sListener;
				if (listener == null) {
					Log.w(TAG, "No purchase listener set, dropped " + result + " for \"" + purchaseId + "\".");
				} else {
					call.to(listener);
				}
			}
		});
	}
}
