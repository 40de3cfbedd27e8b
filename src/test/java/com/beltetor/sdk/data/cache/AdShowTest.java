package com.beltetor.sdk.data.cache;

import static com.beltetor.sdk.data.cache.AdsTesting.*;
import static org.junit.Assert.*;

import com.beltetor.sdk.comm.AdsServiceProxy;
import com.beltetor.sdk.comm.GetJarConfig;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdShowTest {

	@Test
	public void getAdShowsEachAdOnceAndTriggeredAdsAreKeptByPackage() throws Exception {
		GetJarConfig.setDirectiveValue("ads.cache.ad_count", "20");
		AdManager ads = start();
		JSONObject[] served = new JSONObject[12];

		for (int i = 0; i < served.length; ++i) {
			served[i] = ad("a" + i, 60000);
		}
		AdsServiceProxy.addAds("gold", "INCENTIVIZED", "Gold", served);
		ads.fetchAds("gold").get();
		// a5 cached for "none" as well: triggering it takes it out of both caches
		AdsServiceProxy.addAds("none", "NONE", "None", served[5]);
		ads.fetchAds("none").get();

		Ad first = ads.getAd("menu", "gold");
		assertEquals("a0", first.getAdInventoryId());
		assertEquals(Ad.State.SHOWN, first.getState());
		assertEquals(Ad.State.SHOWN, ads.getSpecificAd("a0").getState());
		assertEquals("menu", ads.getSpecificAd("a0").getAdJson().getString("placement_tag"));
		assertEquals("a1", ads.getAd(null, "gold").getAdInventoryId());
		assertNull(ads.getSpecificAd("unknown"));

		// an entry whose JSON can't be read is passed over
		new BasicCache(RuntimeEnvironment.getApplication(), "incentivized_ads", 1, true).updateCache("bad", "{", 60000, null, null);

		// triggered ads leave the display cache for the triggered one, which keeps the last 10
		for (int i = 1; i < served.length; ++i) {
			ads.updateAdState("a" + i, Ad.State.TRIGGERED, AdManager.AdType.CUSTOM);
		}
		assertNull(ads.getSpecificAd("a2"));
		Ad triggered = ads.getTriggeredAd("pkg.a2");
		assertEquals("a2", triggered.getAdInventoryId());
		assertEquals("CUSTOM", triggered.getAdJson().getString("ad_type"));
		assertNotNull(ads.getTriggeredAd("pkg.a11"));
		assertNull(ads.getTriggeredAd("pkg.a1"));

		// nothing left to show: an AD_NOT_SHOWN beacon with the failure code
		assertNull(ads.getAd("end", "gold"));
		Map<String, String> report = lastBeacon().getMetadata();
		assertEquals("ad_definitions_unavailable", report.get("ad.show_failure_code"));
		assertEquals("end", report.get("ads.placement"));
	}
}
