// Part of the ads SDK that no registry serves, written from its caller (AdManager.fetchAds).
package com.beltetor.sdk;

/**
 * Hears once per fetch whether an ad is ready to show.
 */
public interface OnAdAvailableListener {

	void onAdAvailable(boolean isAdAvailable);

}
