/*
 * Checks that fetchAds caches a currency's ads together with their images. It also covers the
 * listener and the future both reporting the outcome, and icons shrinking to the configured size.
 * An ad whose image can't be fetched is left out and reported in a beacon.
 */
package com.beltetor.sdk.data.cache;

import static com.beltetor.sdk.data.cache.AdsTesting.*;
import static org.junit.Assert.*;

import com.beltetor.sdk.comm.AdsServiceProxy;
import com.beltetor.sdk.comm.BeaconMessage;
import com.beltetor.sdk.comm.GetJarConfig;
import com.beltetor.sdk.comm.ImageServiceProxy;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdFetchTest {

	@Test
	public void fetchCachesAdsWithTheirImages() throws Exception {
		// With icons limited to 80 wide, the 128x96 icon of "a" is scaled to 80x60, because 96 *
		// 80 / 128 = 60.
		GetJarConfig.setDirectiveValue("ads.asset.icon.size", "80,80");
		GetJarConfig.setDirectiveValue("ads.cache.ad_count", "3");
		AdManager ads = start();
		// A thread-safe list, so the listener can add to it from whichever thread reports the
		// fetch.
		List<Boolean> heard = new CopyOnWriteArrayList<Boolean>();

		// a currency the service doesn't know: nothing cached, the listener hears false
		assertFalse(ads.fetchAds("silver", heard::add).get());
		// The future's value and the listener's single call agree: false for a currency the
		// service doesn't serve.
		assertEquals(Arrays.asList(false), heard);

		// These bytes are read back from the cached file further down, so the file holds the image
		// exactly as served.
		byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
		ImageServiceProxy.addImage("icon", "image/png", png);
		ImageServiceProxy.addImage("banner", "image/jpeg", new byte[] {1, 2});
		AdsServiceProxy.addAds("gold", "INCENTIVIZED", "Gold",
				ad("broken", 60000, "missing", "BANNER", 300, 50),
				ad("a", 60000, "icon", "ICON", 128, 96, "banner", "BANNER", 300, 50),
				ad("b", 60000, "banner", "BANNER", 300, 50));
		heard.clear();
		assertTrue(ads.fetchAds("gold", heard::add).get());
		assertEquals(Arrays.asList(true), heard);

		// the icon is shrunk to 80 wide, its height scaled; the content type names the file
		Ad a = ads.getSpecificAd("a");
		JSONObject icon = image(a, 0);
		assertEquals(80, icon.getInt("width"));
		assertEquals(60, icon.getInt("height"));
		// The file name joins the image id with the subtype of its content type: "image/png" gives
		// "icon.png".
		assertEquals("icon.png", imageFile(a, 0).getName());
		assertArrayEquals(png, Files.readAllBytes(imageFile(a, 0).toPath()));
		assertEquals("banner.jpeg", imageFile(a, 1).getName());
		// Ads "a" and "b" both use "banner", and both point at the same cached file.
		assertEquals(imageFile(a, 1), imageFile(ads.getSpecificAd("b"), 0));

		// the ad whose image failed is skipped and reported
		assertNull(ads.getSpecificAd("broken"));
		// The newest beacon is the report for "broken", whose image "missing" was never added.
		BeaconMessage beacon = lastBeacon();
		assertEquals(BeaconMessage.BeaconType.AD_NOT_SHOWN, beacon.getType());
		assertEquals("ad_assets_unavailable", beacon.getMetadata().get("ad.show_failure_code"));
	}
}
