// Stand-in for IabHelper of Google's in-app billing helper (sample code, served by no registry) and for
// Play's billing service behind it (a host that can't be had here). The store lives in this process:
// it knows no products and owns nothing, so every purchase ends unpaid, until a test's own call
// adds a product or lets a SKU be bought. No billing key is made, so the signature is a plain
// digest of the purchase data and no signature is checked.
package com.telvinix.purchase.googlev3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Billing helper over the stand-in store. One call at a time: async calls set mAsyncInProgress
 * while they run and report on the main thread; a purchase stays pending until its activity result.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;

	/** The store's purchase screen. */
	private static final String ACTION_PURCHASE = "com.telvinix.purchase.googlev3.PURCHASE";
	private static final String EXTRA_SKU = "productId";
	/** The store details at most this many SKUs in one query. */
	private static final int MAX_SKUS_PER_QUERY = 20;

	// The store, shared by every helper: products, SKUs that may be bought, owned purchases.
	private static final Map<String, SkuDetails> sProducts = new HashMap<String, SkuDetails>();
	private static final Set<String> sBuyable = new HashSet<String>();
	private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();
	private static int sOrders = 0;

	boolean mSetupDone = false;
	boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	private boolean mDisposed = false;
	private boolean mDebugLog = false;

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private int mRequestCode;
	private String mPurchasingSku;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		if (mSetupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		logDebug("Starting in-app billing setup.");
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDisposed) {
					return;
				}
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	/**
	 * Lists the owned purchases and, with querySkuDetails, the details of the owned SKUs and of
	 * moreSkus that the store knows.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		final List<String> asked = moreSkus != null ? new ArrayList<String>(moreSkus) : new ArrayList<String>();
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				Inventory inv = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				synchronized (IabHelper.class) {
					inv.mPurchaseMap.putAll(sOwned);
					if (querySkuDetails) {
						Set<String> skus = new LinkedHashSet<String>(sOwned.keySet());
						skus.addAll(asked);
						if (skus.size() > MAX_SKUS_PER_QUERY) {
							result = new IabResult(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR,
									"Error refreshing inventory (querying prices of " + skus.size() + " items).");
							inv = null;
						} else {
							for (String sku : skus) {
								SkuDetails details = sProducts.get(sku);
								if (details != null) {
									inv.mSkuMap.put(sku, details);
								}
							}
						}
					}
				}
				flagEndAsync();
				if (!mDisposed) {
					listener.onQueryInventoryFinished(result, inv);
				}
			}
		});
	}

	/**
	 * Starts the store's purchase screen for a result with requestCode; handleActivityResult
	 * finishes the purchase. An owned SKU is reported as already purchased instead.
	 */
	public void launchPurchaseFlow(Activity act, final String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");

		final Purchase owned;
		synchronized (IabHelper.class) {
			owned = sOwned.get(sku);
		}
		if (owned != null) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					flagEndAsync();
					if (!mDisposed) {
						GoogleV3Purchase.instance.alreadyPurchased(sku, owned.getOriginalJson(), owned.getSignature());
					}
				}
			});
			return;
		}

		mRequestCode = requestCode;
		mPurchasingSku = sku;
		mPurchaseListener = listener;
		Intent intent = new Intent(ACTION_PURCHASE);
		intent.putExtra(EXTRA_SKU, sku);
		try {
			logDebug("Launching purchase screen for " + sku + ", request code " + requestCode);
			act.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			mPurchaseListener = null;
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/**
	 * Finishes the pending purchase when requestCode is its own: paid only on RESULT_OK for a SKU
	 * the store lets be bought. Returns false for other results.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		String sku = mPurchasingSku;
		mPurchaseListener = null;
		mPurchasingSku = null;
		flagEndAsync();

		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		Purchase purchase = buy(sku);
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Not paid: " + sku), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		return true;
	}

	/**
	 * Drops the ownership of the purchase.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean consumed;
				synchronized (IabHelper.class) {
					Purchase owned = sOwned.get(purchase.getSku());
					consumed = owned != null && owned.getOriginalJson().equals(purchase.getOriginalJson());
					if (consumed) {
						sOwned.remove(purchase.getSku());
					}
				}
				flagEndAsync();
				if (!mDisposed) {
					listener.onConsumeFinished(purchase, consumed
							? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
							: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku()));
				}
			}
		});
	}

	public void dispose() {
		logDebug("Disposing.");
		mSetupDone = false;
		mDisposed = true;
		mPurchaseListener = null;
	}

	/**
	 * Test-only (no app code calls it): the store lists this product.
	 */
	public static synchronized void testAddProduct(String sku, String price, long priceMicros, String currencyCode) {
		sProducts.put(sku, new SkuDetails(sku, price, priceMicros, currencyCode));
	}

	/**
	 * Test-only (no app code calls it): a purchase of this SKU is paid from now on.
	 */
	public static synchronized void testLetBuy(String sku) {
		sBuyable.add(sku);
	}

	/**
	 * Test-only (no app code calls it): the store forgets its products, payable SKUs and purchases.
	 */
	public static synchronized void testReset() {
		sProducts.clear();
		sBuyable.clear();
		sOwned.clear();
	}

	/**
	 * Records a paid purchase of the SKU, or returns null when the store doesn't let it be bought.
	 */
	private Purchase buy(String sku) {
		synchronized (IabHelper.class) {
			if (!sBuyable.contains(sku)) {
				return null;
			}
			String json;
			try {
				JSONObject data = new JSONObject();
				data.put("orderId", "order." + (++sOrders));
				data.put("packageName", mContext.getPackageName());
				data.put("productId", sku);
				data.put("purchaseTime", System.currentTimeMillis());
				data.put("purchaseState", 0);
				data.put("purchaseToken", UUID.randomUUID().toString());
				json = data.toString();
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			Purchase purchase = new Purchase(sku, json, digest(json));
			sOwned.put(sku, purchase);
			return purchase;
		}
	}

	private static String digest(String data) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
			return Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	private void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	private void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			android.util.Log.d(TAG, msg);
		}
	}
}
