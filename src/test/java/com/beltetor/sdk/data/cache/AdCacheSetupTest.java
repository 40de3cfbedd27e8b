/*
 * Checks that the ad caches follow the signed-in account and that expired ads and their unshared
 * images are removed. Two currencies are fetched, "gold" holding an ad whose ttl runs out almost
 * at once. The account is switched away and back, with a trigger in between. The test then looks
 * at the caches and at the image files on disk.
 */
package com.beltetor.sdk.data.cache;

import static com.beltetor.sdk.data.cache.AdsTesting.*;
import static org.junit.Assert.*;

import com.beltetor.sdk.comm.AdsServiceProxy;
import com.beltetor.sdk.comm.ImageServiceProxy;
import com.beltetor.sdk.comm.auth.AuthManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdCacheSetupTest {

	@Test
	public void cachesFollowTheAccountAndDropExpiredAdsWhenSetUp() throws Exception {
		AdManager ads = start();
		String account = AuthManager.getInstance().getUserAccessId();
		ImageServiceProxy.addImage("old", "image/png", new byte[] {1});
		ImageServiceProxy.addImage("shared", "image/png", new byte[] {2});
		AdsServiceProxy.addAds("none", "NONE", "None", ad("keep", 60000, "shared", "BANNER", 1, 1));
		// "old" has a ttl of 1 and two images, and its second image is "shared", the one "keep"
		// also uses, so the two ads point at one file.
		AdsServiceProxy.addAds("gold", "INCENTIVIZED", "Gold", ad("old", 1, "old", "BANNER", 1, 1, "shared", "BANNER", 1, 1));
		ads.fetchAds("none").get();
		ads.fetchAds("gold").get();
		File oldImage = imageFile(ads.getSpecificAd("old"), 0);
		File sharedImage = imageFile(ads.getSpecificAd("keep"), 0);
		// The 5 ms sleep lets the ttl of 1 on "old" run out before getAd looks at the "gold"
		// cache.
		Thread.sleep(5);

		// With its only ad expired, "gold" has nothing to show, so getAd returns null and the
		// beacon carries the failure code.
		assertNull(ads.getAd(null, "gold"));
		assertEquals("ads_expired", lastBeacon().getMetadata().get("ad.show_failure_code"));

		AuthManager.getInstance().switchAccount("another");
		// Under the other account the first account's cached "keep" can't be seen.
		assertNull(ads.getSpecificAd("keep"));
		// this account's trigger deletes its own copy of the shared image, not the first account's
		ads.fetchAds("none").get();
		ads.updateAdState("keep", Ad.State.TRIGGERED, AdManager.AdType.INTERSTITIAL);

		// back on the first account: the expired ad and its own image are gone, the shared one stays
		AuthManager.getInstance().switchAccount(account);
		ads.fetchAds("none").get();
		assertNotNull(ads.getSpecificAd("keep"));
		assertNull(ads.getSpecificAd("old"));
		// The incentivized cache is opened directly to show that it holds no entry at all, not
		// even the expired one.
		assertTrue(new BasicCache(RuntimeEnvironment.getApplication(), "incentivized_ads", 1, true).getAllCacheEntries().isEmpty());
		assertFalse(oldImage.exists());
		// "shared" survives because "keep" still uses it, while the file only "old" used is gone.
		assertTrue(sharedImage.exists());
	}
}
