// Stand-in for Purchase of Google's in-app billing helper (sample code, served by no registry):
// one owned item as the stand-in store in IabHelper records it.
package com.telvinix.purchase.googlev3;

/**
 * An owned item: its SKU, the purchase data (JSON) and the store's signature of it.
 */
public class Purchase {
	private final String mSku;
	private final String mOriginalJson;
	private final String mSignature;

	Purchase(String sku, String originalJson, String signature) {
		mSku = sku;
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
