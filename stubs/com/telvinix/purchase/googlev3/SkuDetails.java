// Stand-in for SkuDetails of Google's in-app billing helper (sample code, served by no registry):
// a product as the stand-in store in IabHelper lists it.
package com.telvinix.purchase.googlev3;

/**
 * A product: SKU, price text, price in micros (as text) and currency code.
 */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;
	private final String mPriceAmount;
	private final String mCurrencyCode;

	SkuDetails(String sku, String price, long priceMicros, String currencyCode) {
		mSku = sku;
		mPrice = price;
		mPriceAmount = Long.toString(priceMicros);
		mCurrencyCode = currencyCode;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	/**
	 * The price in micros: 1990000 for 1.99.
	 */
	public String getPriceAmount() {
		return mPriceAmount;
	}

	public String getPriceCurrencyCode() {
		return mCurrencyCode;
	}
}
