/*
 * Each test launches the game with a <billing> element and then drives purchases. unlock asks for
 * one and takes the started purchase screen, and answer feeds a result code back to that screen.
 * IabHelper's static test hooks decide which ids may be bought and which products exist. The
 * listener set before each test records "thread: result" lines and stores each callback's map
 * under the result text. Purchase state per sku is read from the "PurchasingStates" preferences,
 * where -1 means no entry.
 */
package com.telvinix.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.telvinix.game.MainActivity;
import com.telvinix.purchase.googlev3.GoogleV3Purchase;
import com.telvinix.purchase.googlev3.IabHelper;
import com.telvinix.purchase.manager.PurchaseManager;
import com.telvinix.sf.GameRun;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Billing through GoogleV3Purchase as PurchaseManager starts it from game.xml; results are recorded
 * with the thread they reach the game on.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * One static instance shared by every launch, so a later start() acts on the same billing
	 * object.
	 */
	private static final GoogleV3Purchase BILLING = GoogleV3Purchase.instance;
	/**
	 * Synchronized because callbacks are recorded from whichever thread calls them.
	 */
	private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Keyed by result text, so a repeated identical result keeps only the last map.
	 */
	private final Map<String, Map<String, String>> data = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());

	@Before
	public void setUp() {
		// The IabHelper hooks used below are static, so they are reset before each test.
		IabHelper.testReset();
		PurchaseManager.toggleDebugPurchase(false);
		PurchaseManager.setListener(new PurchaseManager.PurchaseListener() {
			public void onPurchaseSucceeded(String id, Map<String, String> extras) {
				add("ok " + id, extras);
			}

			public void onAlreadyPurchased(String id, Map<String, String> extras) {
				add("owned " + id, extras);
			}

			public void onPurchaseFailed(String id, int code, Map<String, String> extras) {
				add("fail " + id + " " + code, extras);
			}

			public void onProductInfo(String id, Map<String, String> info) {
				add("info " + id, info);
			}
		});
	}

	private void add(String result, Map<String, String> map) {
		// E.g. "game: ok gem" when the success reaches the game thread.
		results.add(Thread.currentThread().getName() + ": " + result);
		data.put(result, map);
	}

	private static MainActivity start(String billing) throws Exception {
		return GameRun.launch(GameRun.settings(billing)).get();
	}

	private static Map<String, String> id(String purchaseId) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("purchaseId", purchaseId);
		return m;
	}

	/** Asks for the purchase and returns the store's purchase screen, waiting for its result. */
	private static Intent unlock(MainActivity a, String purchaseId) {
		BILLING.unlock(id(purchaseId));
		GameRun.idle(a);
		// The purchase screen must have been started for result during idle.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	private static void answer(MainActivity a, Intent screen, int resultCode) {
		shadowOf(a).receiveResult(screen, resultCode, null);
		GameRun.idle(a);
	}

	private static int state(MainActivity a, String sku) {
		return a.getSharedPreferences("PurchasingStates", 0).getInt(sku, -1);
	}

	@Test
	public void purchaseFailsUnpaidSucceedsWhenPaidAndIsOwnedUntilConsumed() throws Exception {
		MainActivity a = start("<billing name=\"googlev3\"/>");
		// No testLetBuy yet, so a paid answer still fails; the id is empty, hence the two spaces,
		// and the code is -1.
		answer(a, unlock(a, "gem"), Activity.RESULT_OK);
		assertEquals(Collections.singletonList("game: fail  -1"), results);

		IabHelper.testLetBuy("gem");
		answer(a, unlock(a, "gem"), Activity.RESULT_OK);
		assertEquals("game: ok gem", results.get(1));
		assertTrue(data.get("ok gem").get("purchaseData").contains("\"productId\":\"gem\""));
		assertFalse(data.get("ok gem").get("purchaseSignature").isEmpty());
		assertTrue(BILLING.isPurchased("gem"));

		// Asking again for an owned id reports it owned without a purchase screen.
		BILLING.unlock(id("gem"));
		GameRun.idle(a);
		assertEquals("game: owned gem", results.get(2));

		// After consuming, the id is no longer owned, and a cancelled screen fails like the first
		// try.
		BILLING.consume("gem");
		GameRun.idle(a);
		assertFalse(BILLING.isPurchased("gem"));
		answer(a, unlock(a, "gem"), Activity.RESULT_CANCELED);
		assertEquals("game: fail  -1", results.get(3));
	}

	@Test
	public void setupReportsOwnedPurchasesAndUnknownNameLeavesBillingOff() throws Exception {
		IabHelper.testAddProduct("gem", "1,99 €", 1990000, "EUR");
		IabHelper.testLetBuy("gem");
		MainActivity a = start("<billing name=\"googlev3\"/>");
		answer(a, unlock(a, "gem"), Activity.RESULT_OK);
		// Setup of the second game reports the owned gem as another success, giving two identical
		// lines.
		MainActivity b = start("<billing name=\"googlev3\"/>");
		assertEquals(Collections.nCopies(2, "game: ok gem"), results);

		Intent screen = unlock(b, "coin");
		// A launch with an unknown billing name leaves billing off, so b's answer produces no
		// callback and coin stays pending at state 1.
		start("<billing name=\"other\"/>");
		answer(b, screen, Activity.RESULT_OK);
		assertEquals(2, results.size());
		assertEquals(1, state(b, "coin"));
	}

	@Test
	public void debugModeKeepsStateUnderTestSkuAndFailsWithRealId() throws Exception {
		MainActivity a = start("<billing name=\"googlev3\" debug=\"true\"/>");
		// In debug mode the pending state is kept under the test sku, never under gem: 1 while the
		// screen is open, 0 after the answer.
		Intent screen = unlock(a, "gem");
		assertEquals(1, state(a, "android.test.purchased"));
		assertEquals(-1, state(a, "gem"));
		answer(a, screen, Activity.RESULT_OK);
		assertEquals(0, state(a, "android.test.purchased"));
		assertEquals(Collections.singletonList("game: fail gem -1"), results);

		IabHelper.testLetBuy("android.test.purchased");
		answer(a, unlock(a, "gem"), Activity.RESULT_OK);
		// With the test sku bought, isPurchased answers true even for coin, which was never asked
		// for.
		assertTrue(BILLING.isPurchased("coin"));
	}

	@Test
	public void productInfoDropsDuplicatesAsksInBatchesAndFormatsPrices() throws Exception {
		MainActivity a = start("<billing name=\"googlev3\"/>");
		// p0 costs 1,99 € (1990000 micros); the others cost $2.00 (2000000 micros).
		for (int i = 0; i < 25; i++) {
			IabHelper.testAddProduct("p" + i, i == 0 ? "1,99 €" : "$2.00", i == 0 ? 1990000 : 2000000, i == 0 ? "EUR" : "USD");
		}
		// Makes 50 queries, but p(i/2) only repeats ids already asked for, so 25 distinct ids
		// remain and each is reported once.
		for (int i = 0; i < 25; i++) {
			BILLING.queryPurchaseInfo("p" + i);
			BILLING.queryPurchaseInfo("p" + (i / 2));
		}
		GameRun.idle(a);
		assertEquals(25, results.size());
		assertEquals(25, data.size());
		// p0's price loses its currency sign; for p7 and p24, 2000000 micros give 2.0, shown as
		// "2.0USD" and as 200.0 cents.
		assertEquals("1,99", data.get("info p0").get("price"));
		assertEquals("2.0USD", data.get("info p7").get("priceAmount"));
		assertEquals("200.0", data.get("info p24").get("priceCents"));
	}
}
