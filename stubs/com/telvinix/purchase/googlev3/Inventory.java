// Stand-in for Inventory of Google's in-app billing helper (sample code, served by no registry):
// the answer of an inventory query to the stand-in store in IabHelper.
package com.telvinix.purchase.googlev3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases and product details, both by SKU.
 */
public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public List<SkuDetails> getAllSkus() {
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}
}
