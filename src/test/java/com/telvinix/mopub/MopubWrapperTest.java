/*
 * Tests MopubWrapper loaded from a <mopub> element. It covers banners placed per location and
 * replaced or removed there, the rule that an interstitial must be cached before it is shown, and
 * SDK failure toasts gated by show_toasts. mopub() launches a fresh game each time and keeps it in
 * game, which banner() reads, so banner() only works after mopub().
 */
package com.telvinix.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.telvinix.game.MainActivity;
import com.telvinix.game.R;
import com.telvinix.sf.GameRun;
import com.telvinix.tools.TelvinixTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MopubWrapperTest {
	/**
	 * Set by each mopub() call; banner() and idle use the latest launch.
	 */
	private MainActivity game;

	/**
	 * The attributes go inside the element, e.g. show_toasts="true" gives <mopub
	 * show_toasts="true"/>.
	 */
	private MopubWrapper mopub(String attributes) throws Exception {
		game = GameRun.launch(GameRun.settings("<mopub " + attributes + "/>")).get();
		return TelvinixTools.getTelvinixToolsInstance().getWrapperInstance(MopubWrapper.class);
	}

	/**
	 * Relies on the banner's layout being appended last to the root view, with the ad as its first
	 * child.
	 */
	private MoPubView banner(MopubWrapper mopub, String position) {
		mopub.showBanner("mopub_banner", position);
		ViewGroup view = (ViewGroup) game.getView();
		return (MoPubView) ((ViewGroup) view.getChildAt(view.getChildCount() - 1)).getChildAt(0);
	}

	/**
	 * showBanner puts the ad in a full-size layout with the position's gravity, one a location;
	 * hideBanner removes it and leaves a location with no banner alone. A replaced or hidden banner
	 * is destroyed.
	 */
	@Test
	public void bannerByLocation() throws Exception {
		MopubWrapper mopub = mopub("");
		ViewGroup view = (ViewGroup) game.getView();
		int before = view.getChildCount();
		MoPubView top = banner(mopub, "top");
		MoPubView ad = banner(mopub, "center");
		// The second banner at the same location replaced the first: only one child was added in
		// all, and the old ad is destroyed.
		assertNull(top.getAdUnitId());
		assertEquals(before + 1, view.getChildCount());
		LinearLayout layout = (LinearLayout) ad.getParent();
		assertEquals(Gravity.CENTER, layout.getGravity());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getLayoutParams().width);
		assertEquals(game.getString(R.string.mopub_banner), ad.getAdUnitId());
		// No banner has this location, so nothing changes.
		mopub.hideBanner("mopub_interstitial");
		assertEquals(before + 1, view.getChildCount());
		mopub.hideBanner("mopub_banner");
		assertEquals(before, view.getChildCount());
		assertNull(ad.getAdUnitId());
	}

	/**
	 * showInterstitial needs a cached interstitial, else it logs the error. The SDK's failures toast
	 * only with show_toasts="true".
	 */
	@Test
	public void interstitialAndToasts() throws Exception {
		MoPubView ad = banner(mopub(""), "top");
		// Without show_toasts, a failure delivered straight to the listener shows no toast.
		ad.getBannerAdListener().onBannerFailed(ad, MoPubErrorCode.NO_FILL);
		GameRun.idle(game);
		assertEquals(0, ShadowToast.shownToastCount());

		MopubWrapper mopub = mopub("show_toasts=\"true\"");
		mopub.showInterstitial("mopub_interstitial");
		mopub.cacheInterstitial("mopub_interstitial");
		GameRun.idle(game);
		mopub.showInterstitial("mopub_interstitial");
		// Exactly one error, from the first show before caching; the show after caching logs none.
		assertEquals(1, ShadowLog.getLogsForTag("TelvinixMopubWrapper").stream()
				.filter(item -> item.type == Log.ERROR && item.msg.startsWith("Use cacheInterstitial")).count());
		banner(mopub, "top");
		// Here every load fails at once.
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() < 2; i++) {
			Thread.sleep(100);
			GameRun.idle(game);
		}
		assertTrue(ShadowToast.showedToast("onInterstitialFailed(Unspecified error.)"));
		assertTrue(ShadowToast.showedToast("onBannerFailed(Unspecified error.)"));
	}
}
