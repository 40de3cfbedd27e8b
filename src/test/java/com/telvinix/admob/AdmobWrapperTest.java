/*
 * Tests AdmobWrapper loaded from an admob element with the given attributes. Each admob call
 * launches a fresh game and keeps its activity in game. Results are read from the game view's
 * children, from Robolectric's toasts, and from log lines counted by tag, priority and message
 * prefix.
 */
package com.telvinix.admob;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.telvinix.game.MainActivity;
import com.telvinix.game.R;
import com.telvinix.sf.GameRun;
import com.telvinix.tools.TelvinixTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdmobWrapperTest {
	private MainActivity game;

	private AdmobWrapper admob(String attributes) throws Exception {
		game = GameRun.launch(GameRun.settings("<admob " + attributes + "/>")).get();
		return TelvinixTools.getTelvinixToolsInstance().getWrapperInstance(AdmobWrapper.class);
	}

	/**
	 * Counts instead of a yes/no, so a test can show that a line was logged exactly once or not at
	 * all.
	 */
	private static long logged(String tag, int type, String text) {
		return ShadowLog.getLogsForTag(tag).stream().filter(i -> i.type == type && i.msg.startsWith(text)).count();
	}

	/**
	 * showBanner puts the ad of the size in a full-size layout with the position's gravity, one a
	 * location; hideBanner removes it and leaves a location with no banner alone.
	 */
	@Test
	public void bannerByLocation() throws Exception {
		AdmobWrapper admob = admob("");
		ViewGroup view = (ViewGroup) game.getView();
		int before = view.getChildCount();
		admob.showBanner("admob_banner", "banner", "top");
		// Each location holds one banner, so the second call replaces the first: one layout is
		// added in all, holding the leaderboard at the bottom.
		admob.showBanner("admob_banner", "leaderboard", "bottom");
		GameRun.idle(game);
		assertEquals(before + 1, view.getChildCount());
		LinearLayout layout = (LinearLayout) view.getChildAt(before);
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, layout.getGravity());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getLayoutParams().height);
		AdView ad = (AdView) layout.getChildAt(0);
		assertEquals(AdSize.LEADERBOARD, ad.getAdSize());
		assertEquals(game.getString(R.string.admob_banner), ad.getAdUnitId());
		// "admob_interstitial" has no banner showing, so nothing is removed.
		admob.hideBanner("admob_interstitial");
		assertEquals(before + 1, view.getChildCount());
		admob.hideBanner("admob_banner");
		assertEquals(before, view.getChildCount());
	}

	private AdListener bannerListener(AdmobWrapper admob) {
		admob.showBanner("admob_banner", "banner", "top");
		ViewGroup view = (ViewGroup) game.getView();
		// The newest child of the game view is the layout just added, and its first child is the
		// AdView whose listener is returned.
		return ((AdView) ((ViewGroup) view.getChildAt(view.getChildCount() - 1)).getChildAt(0)).getAdListener();
	}

	/**
	 * showInterstitial needs a cached interstitial, else it logs the error. A failed load toasts
	 * its reason only with show_toasts="true".
	 */
	@Test
	public void interstitialAndToasts() throws Exception {
		// Without show_toasts, even a failed load with code 3 shows no toast.
		bannerListener(admob("")).onAdFailedToLoad(3);
		GameRun.idle(game);
		assertEquals(0, ShadowToast.shownToastCount());

		AdmobWrapper admob = admob("show_toasts=\"true\"");
		admob.showInterstitial("admob_interstitial");
		// Asking to show before caching logs an error whose message begins "Use
		// cacheInterstitial".
		assertEquals(1L, logged("TelvinixAdmobWrapper", Log.ERROR, "Use cacheInterstitial"));
		admob.cacheInterstitial("admob_interstitial");
		GameRun.idle(game);
		admob.showInterstitial("admob_interstitial");
		GameRun.idle(game);
		// After cacheInterstitial the wrapper logs no second error; the SDK itself warns that the
		// interstitial hasn't loaded yet.
		assertEquals(1L, logged("TelvinixAdmobWrapper", Log.ERROR, "Use cacheInterstitial"));
		assertEquals(1L, logged("Ads", Log.WARN, "The interstitial has not loaded."));
		// With no ad server the SDK fails the load with code 0 after about 10 s.
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
			Thread.sleep(200);
			GameRun.idle(game);
		}
		assertEquals("onAdFailedToLoad(Internal error)", ShadowToast.getTextOfLatestToast());
		AdListener listener = bannerListener(admob);
		// Codes 0 to 3 map to these reasons; code 4 has none, so its toast reads
		// "onAdFailedToLoad()".
		String[] reasons = {"Internal error", "Invalid request", "Network Error", "No fill", ""};
		for (int code = 0; code < reasons.length; code++) {
			listener.onAdFailedToLoad(code);
			GameRun.idle(game);
			assertEquals("onAdFailedToLoad(" + reasons[code] + ")", ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * In debug mode requests name this device a test device, so the SDK gives no hint to add it.
	 */
	@Test
	public void debugAddsTestDevices() throws Exception {
		// A fixed ANDROID_ID gives the device a known id for the test-device check.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		for (String debug : new String[] {"false", "true"}) {
			// The log is cleared each round so the first launch's lines aren't counted again.
			ShadowLog.clear();
			admob("debug=\"" + debug + "\"").showBanner("admob_banner", "banner", "top");
			GameRun.idle(game);
			// The SDK prints its hint to add a test device only when debug is "false".
			assertEquals(debug.equals("false") ? 1L : 0L, logged("Ads", Log.INFO, "Use AdRequest.Builder.addTestDevice"));
		}
	}
}
