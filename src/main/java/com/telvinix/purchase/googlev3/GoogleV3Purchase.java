/*
 * Adapts Google in-app billing, through IabHelper, to the AndroidPurchase interface. init creates
 * the helper; once setup succeeds it queries owned items and reports each one as a success. A
 * purchase marks its SKU PENDING in SharedPreferences and launches the purchase flow; results come
 * back through handleActivityResult to the static listeners, which update the stored state and
 * call the base class callbacks. Price requests are queued in sQueryList and sent in batches of at
 * most 20. All state is static and shared through the single instance, so init must create sHelper
 * before purchases, consumption or activity results are handled.
 */
package com.telvinix.purchase.googlev3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telvinix.diag.Log;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Singleton: the constructor is private, and callers use the instance field, which the static
 * listeners also call back into.
 */
public final class GoogleV3Purchase extends AndroidPurchase {
	private static final String TEST_SKU = "android.test.purchased";
	private static final String TAG = "StargazeBillingV3Wrapper";
	/**
	 * Milliseconds to wait before retrying a price query while the helper has another async
	 * operation running.
	 */
	private static final int REQUEST_WAIT_TIME = 5000;

	/**
	 * Ordinals are what SharedPreferences stores (AVAILABLE=0, PENDING=1, PURCHASED=2), so
	 * reordering these constants changes the meaning of saved values.
	 */
	private enum PurchaseStates {
		AVAILABLE, PENDING, PURCHASED
	}

	/**
	 * doTry runs at once on the caller's thread; doCatch runs about 3 seconds later on the main
	 * thread, and only if doTry threw.
	 */
	private static interface BillingAsyncOperation {
		void doTry();

		void doCatch();
	}

	/**
	 * Name of the preferences file that maps each SKU to a PurchaseStates ordinal.
	 */
	private static final String PURCHASING_STATES = "PurchasingStates";
	private static final int MAX_SKUS_FOR_INFO_REQUEST = 20;
	private static final String PARAMETER_PUBLIC_KEY = "public_key";

	static final int RC_REQUEST = 12379;
	private static String sPublicKey;

	private static IabHelper sHelper;

	public static final GoogleV3Purchase instance = new GoogleV3Purchase();

	/**
	 * Latest Purchase per SKU; consume can act only on SKUs found here. A successful inventory
	 * query replaces it, and each successful purchase adds to it.
	 */
	private static Map<String, Purchase> sPurchases = new HashMap<String, Purchase>();

	/**
	 * Pending price-info requests, guarded by its own monitor; while it is non-empty a request
	 * chain is assumed to be running.
	 */
	private static Queue<String> sQueryList = new LinkedList<String>();
	/**
	 * Debug mode only: real product ids in the order startPurchase saw them, polled FIFO when an
	 * outcome is reported.
	 */
	private static LinkedList<String> sSkus = new LinkedList<String>();

	private static IabHelper.QueryInventoryFinishedListener sGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// On failure the previous contents of sPurchases are kept.
			if (result == null || inventory == null || result.isFailure()) {
				Log.e(TAG, "Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
			sPurchases.clear();
			sPurchases.putAll(inventory.mPurchaseMap);

			// Only SKUs in mSkuMap that are also owned are reported, each through
			// purchaseSuccessfull, which stores PURCHASED and notifies the base class.
			Set<String> keys = inventory.mSkuMap.keySet();
			for (String key : keys) {
				if (inventory.hasPurchase(key)) {
					Purchase p = sPurchases.get(key);
					if (p != null) {
						instance.purchaseSuccessfull(key, p.getOriginalJson(), p.getSignature());
					}
				}
			}

			Log.d(TAG, "Initial inventory query finished.");
		}
	};

	private static IabHelper.OnIabPurchaseFinishedListener sPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// No SKU is known on failure, so an empty id is passed; in debug mode purchaseFailed
			// still reports the real id from sSkus.
			if (result.isFailure()) {
				Log.e(TAG, "Error purchasing: " + result);
				instance.purchaseFailed("");
				return;
			} else if (result.isSuccess()) {
				Log.d(TAG, "Purchase successful.");
				String sku = purchase.getSku();
				sPurchases.put(sku, purchase);
				instance.purchaseSuccessfull(sku, purchase.getOriginalJson(), purchase.getSignature());
			}
		}
	};

	@Override
	public void unlock(Map<String, String> purchaseParameters) {
		if (purchaseParameters != null) {
			String purchaseId = purchaseParameters.get("purchaseId");
			startPurchase(purchaseId);
		}
	}

	@Override
	public void purchaseCurrency(Map<String, String> purchaseParameters) {
		unlock(purchaseParameters);
	}

	@Override
	public boolean isPurchased(String productId) {
		// In debug mode every product shares the test SKU's state, whatever productId is given.
		if (sIsDebug) {
			return readPurchaseState(TEST_SKU) == PurchaseStates.PURCHASED.ordinal();
		} else {
			return readPurchaseState(productId) == PurchaseStates.PURCHASED.ordinal();
		}
	}

	@Override
	public void consume(final String purchaseId) {
		String retrySku;
		if (sIsDebug) {
			retrySku = TEST_SKU;
		} else {
			retrySku = purchaseId;
		}

		final Purchase purchase = sPurchases.get(retrySku);
		// Consumption needs both a cached Purchase and a stored PURCHASED state; otherwise the
		// call does nothing.
		final boolean isPaid = purchase != null && readPurchaseState(retrySku) == PurchaseStates.PURCHASED.ordinal();
		final String retryId = retrySku;
		if (isPaid) {
			startBillingAsyncOperation(new BillingAsyncOperation() {
				@Override
				public void doTry() {
					sHelper.consumeAsync(purchase, sConsumeFinishedListener);
				}

				@Override
				public void doCatch() {
					// The retry goes through consume again, so state is re-checked, and a retry
					// that throws schedules another one.
					consume(retryId);
				}
			});
		}
	}

	private static IabHelper.OnConsumeFinishedListener sConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// Resetting to AVAILABLE lets the item be bought again; the sPurchases entry is left
			// in place.
			if (result.isSuccess()) {
				instance.changePurchaseState(purchase.getSku(), PurchaseStates.AVAILABLE.ordinal());
			}

			Log.d(TAG, "End consumption flow.");
		}
	};

	/**
	 * Builds one info map per SKU and passes it to responseProductInfo. Holding the sQueryList
	 * lock keeps this from running alongside queue edits.
	 */
	private void processResponsePurchaseInfo(IabResult result, final Inventory inv) {
		synchronized (sQueryList) {
			Log.d(TAG, "Result: " + result.toString());

			if (inv == null) {
				Log.d(TAG, "Inventory is null!");
			} else {
				List<SkuDetails> goods = inv.getAllSkus();
				for (SkuDetails details : goods) {
					if (details != null) {
						String purchaseId = details.getSku();
						String price = details.getPrice();

						// Keeps the first numeric run and then drops anything other than digits,
						// dots and commas. Examples: "$0.99" gives "0.99", and "1 234,50 €" gives
						// "1234,50".
						Pattern p = Pattern.compile("([^0-9]*)([0-9\\s]+[\\.,]*[0-9\\s]*)(.*)");
						price = p.matcher(price).replaceAll("$2").replaceAll("[^0-9.,]", "");

						Double priceAmountValue = 0.0;
						try {
							// getPriceAmount is in micros: "2500000" gives 2.5, so priceAmount is
							// "2.5EUR" and priceCents is "250.0". A parse failure leaves 0.0.
							priceAmountValue = Double.parseDouble(details.getPriceAmount()) / 1000000;
						} catch (Exception ex) {
						}

						String priceAmount = priceAmountValue.toString() + details.getPriceCurrencyCode();

						Map<String, String> productInfo = new HashMap<String, String>();
						productInfo.put("purchaseId", purchaseId);
						productInfo.put("price", price);

						try {
							byte[] bytes = details.getPrice().getBytes("UTF-8");
							// Each UTF-8 byte becomes one character, so a three-byte symbol such
							// as "€" appears as three characters; if encoding fails, the stripped
							// price is used instead.
							String pricePropertyValue = new String(bytes, "ISO-8859-1"); // Save UTF-8 as an ISO-8859-1
							productInfo.put("priceRounded", pricePropertyValue);
						} catch (Exception ex) {
							productInfo.put("priceRounded", price);
						}

						productInfo.put("priceAmount", priceAmount);
						productInfo.put("priceCents", Double.valueOf(priceAmountValue * 100).toString());
						productInfo.put("currencyCode", details.getPriceCurrencyCode());

						responseProductInfo(purchaseId, productInfo);
					}
				}
			}
		}
	}

	private void asyncRequestPurchaseInfo() {
		// Nothing is sent if the queue is empty or setup has not finished.
		if (sQueryList.size() == 0) {
			return;
		}

		if (!sHelper.mSetupDone) {
			return;
		}

		if (sHelper.mAsyncInProgress) {
			Log.d(TAG, "sHelper is busy or broken, wait for a while ");
			// While the helper is busy, a background thread sleeps REQUEST_WAIT_TIME and then
			// posts the retry to the main thread, where the helper is used.
			new Thread(new Runnable() {
				public void run() {
					try {
						Log.d(TAG, "sHelper is busy, time to try again ");
						Thread.sleep(REQUEST_WAIT_TIME);
						sPostCallback.postToMainThread(new Runnable() {
							@Override
							public void run() {
								asyncRequestPurchaseInfo();
							}
						});
					} catch (InterruptedException e) {
						Log.d(TAG, "Can't repeat async request!");
						e.printStackTrace();
					}

				}
			}).start();
		} else {
			Log.d(TAG, "sHelper is free, try to make request");
			final List<String> skus;
			synchronized (sQueryList) {
				// Snapshot taken under the lock, so later queryPurchaseInfo calls can keep adding
				// to the queue while this batch is in flight.
				skus = new ArrayList<String>(sQueryList);
			}

			// Keeps the oldest 20 in queue order; with 25 queued, the last 5 are trimmed here and
			// sent by the follow-up call.
			if (skus.size() > MAX_SKUS_FOR_INFO_REQUEST) {
				int removeCount = skus.size() - MAX_SKUS_FOR_INFO_REQUEST;
				for (int i = 0; i < removeCount; ++i) {
					skus.remove(skus.size() - 1);
				}
			}
			startBillingAsyncOperation(new BillingAsyncOperation() {
				@Override
				public void doTry() {
					sHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							processResponsePurchaseInfo(result, inv);
							int size;
							synchronized (sQueryList) {
								// Only this batch's ids are removed, so ids added during the
								// request start the next round.
								for (String purchaseId : skus) {
									sQueryList.remove(purchaseId);
								}
								size = sQueryList.size();
							}
							if (size > 0) {
								asyncRequestPurchaseInfo();
							}

						}
					});
				}

				@Override
				public void doCatch() {
				}
			});

		}
	}

	@Override
	public void queryPurchaseInfo(String purchaseId) {
		boolean isEmpty = false;
		Log.d(TAG, "New purchase info request: " + purchaseId);
		synchronized (sQueryList) {
			// Duplicate requests are dropped. Only the call that finds the queue empty starts a
			// request; later calls rely on the running chain to pick up their ids.
			if (sQueryList.contains(purchaseId)) {
				return;
			}
			isEmpty = sQueryList.isEmpty();
			sQueryList.add(purchaseId);
		}

		if (!isEmpty) {
			return;
		}

		Log.d(TAG, "Start async request.");
		asyncRequestPurchaseInfo();
	}

	@Override
	public void init(Map<String, String> libraryParameters) {
		if (libraryParameters != null) {
			// The public key comes from the library parameters; the activity is whatever the base
			// class already holds in sActivity.
			init(sActivity, findParameter(libraryParameters, PARAMETER_PUBLIC_KEY));
		}
	}

	@Override
	public void resume() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void dispose() {
		if (sHelper != null)
			sHelper.dispose();
		sHelper = null;
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards every result to the helper, which needs this to finish a flow started with
		// RC_REQUEST.
		sHelper.handleActivityResult(requestCode, resultCode, data);
	}

	private GoogleV3Purchase() {
	}

	private void init(Activity activity, final String publicKey) {
		sActivity = activity;
		sPublicKey = publicKey;

		// Create the helper, passing it our context and the public key to verify signatures with
		sHelper = new IabHelper(sActivity, sPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		sHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					Log.e(TAG, "Problem setting up in-app billing: " + result);
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				// doCatch repeats the same inventory query once, after the 3-second delay.
				startBillingAsyncOperation(new BillingAsyncOperation() {
					@Override
					public void doTry() {
						sHelper.queryInventoryAsync(sGotInventoryListener);
					}

					@Override
					public void doCatch() {
						sHelper.queryInventoryAsync(sGotInventoryListener);
					}
				});
			}
		});

	}

	private void startPurchase(String purchaseId) {
		String sku = purchaseId;
		if (sIsDebug) {
			sku = TEST_SKU;
		}

		// PENDING is written before the flow starts, so a later failure resets it and a success
		// overwrites it.
		changePurchaseState(sku, PurchaseStates.PENDING.ordinal());

		if (sIsDebug) {
			// The real id is remembered so the outcome callbacks can poll it back in the same
			// order.
			sSkus.addLast(purchaseId);
		}
		sHelper.launchPurchaseFlow(sActivity, sku, RC_REQUEST, sPurchaseFinishedListener);
	}

	private void changePurchaseState(String purchaseId, int state) {
		SharedPreferences settings = sActivity.getSharedPreferences(PURCHASING_STATES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(purchaseId, state);
		// commit writes synchronously, so readPurchaseState right after sees the new value.
		editor.commit();
	}

	private int readPurchaseState(String purchaseId) {
		SharedPreferences settings = sActivity.getSharedPreferences(PURCHASING_STATES, Context.MODE_PRIVATE);
		// SKUs with no stored value count as AVAILABLE.
		return settings.getInt(purchaseId, PurchaseStates.AVAILABLE.ordinal());
	}

	/**
	 * In debug mode the polled real id is only logged; the base class receives purchaseId as
	 * passed, which the listener takes from the Purchase itself.
	 */
	void purchaseSuccessfull(String purchaseId, String purchaseData, String purchaseSignature) {
		String sku = purchaseId;
		if (sIsDebug) {
			sku = TEST_SKU;
		}

		if (sIsDebug) {
			String realSku = sSkus.poll();
			Log.d(TAG, "[Debug mode] Real sku is: " + realSku);
		}

		changePurchaseState(sku, PurchaseStates.PURCHASED.ordinal());
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("purchaseData", purchaseData);
		extras.put("purchaseSignature", purchaseSignature);
		super.onSuccessfull(purchaseId, extras);
	}

	/**
	 * Same state update as purchaseSuccessfull, but reported through onAlreadyPurchased.
	 */
	void alreadyPurchased(String purchaseId, String purchaseData, String purchaseSignature) {
		String sku = purchaseId;
		if (sIsDebug) {
			sku = TEST_SKU;
		}
		if (sIsDebug) {
			String realSku = sSkus.poll();
			Log.d(TAG, "[Debug mode] Real sku is: " + realSku);
		}
		changePurchaseState(sku, PurchaseStates.PURCHASED.ordinal());
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("purchaseData", purchaseData);
		extras.put("purchaseSignature", purchaseSignature);
		super.onAlreadyPurchased(purchaseId, extras);
	}

	void purchaseFailed(String purchaseId) {
		String sku = purchaseId;
		if (sIsDebug) {
			sku = TEST_SKU;
		}
		changePurchaseState(sku, PurchaseStates.AVAILABLE.ordinal());
		// In debug mode the base class gets the oldest real id from sSkus (null if the queue is
		// empty) together with error code -1.
		super.onFail(sIsDebug ? sSkus.poll() : sku, -1, new HashMap<String, String>());
	}

	/**
	 * Runs doTry synchronously and swallows any exception. After a failure, doCatch gets one
	 * delayed attempt on the main thread, and its exceptions are swallowed too.
	 */
	private void startBillingAsyncOperation(final BillingAsyncOperation billingOperation) {
		boolean isError = false;
		try {
			billingOperation.doTry();
		} catch (Exception ex) {
			isError = true;
		}

		if (isError) {
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}

					sPostCallback.postToMainThread(new Runnable() {
						@Override
						public void run() {
							try {
								billingOperation.doCatch();
							} catch (Exception ex) {
							}
						}
					});
				}
			}).start();
		}

	}
}
