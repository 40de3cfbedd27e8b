/*
 * Tests TelvinixTools through full launches. It covers the log level from the debug attribute, the
 * wrapper each of fourteen elements loads, a failing load aborting the scan, and the cloud load at
 * start and cloud callbacks. It also covers the instance registry by key and the URL, market page,
 * connectivity and installed-app checks. CloudGame registers a CloudSave in its constructor whose
 * answers follow the static sOk. NoStrings reports a package with no resources.
 */
package com.telvinix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.telvinix.alawarservices.AlawarFrameworkWrapper;
import com.telvinix.amazon.AmazonGameCircleWrapper;
import com.telvinix.analytics.Analytics;
import com.telvinix.applovin.AppLovinWrapper;
import com.telvinix.appsflyer.AppsFlyerWrapper;
import com.telvinix.chartboost.ChartboostWrapper;
import com.telvinix.diag.Log;
import com.telvinix.game.MainActivity;
import com.telvinix.helpshift.HelpshiftWrapper;
import com.telvinix.newsletter.NewsletterWrapper;
import com.telvinix.notifications.NotificationsWrapper;
import com.telvinix.playservices.PlayServicesWrapper;
import com.telvinix.pushwoosh.PushWooshWrapper;
import com.telvinix.ratemyapp.RateMyApp;
import com.telvinix.sf.GameRun;
import com.telvinix.tellafriend.TellAFriendWrapper;
import com.telvinix.twitter.TwitterWrapper;
import com.telvinix.vungle.VungleWrapper;
import com.telvinix.zeerabbit.ZeeRabbitWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TelvinixToolsTest {
	/**
	 * Tag of the tools' own log, searched for load messages.
	 */
	private static final String TAG = "TelvinixMarketingTools";

	/** The game as a build with a cloud save provider would have it: one answering every operation alike. */
	public static class CloudGame extends MainActivity {
		/**
		 * Static because the runner creates the activity by reflection; it is set before building
		 * the activity.
		 */
		static boolean sOk;
		/**
		 * Names handed to initCloudSaves, relative to the saves folder.
		 */
		static List<String> sFiles;

		public CloudGame() {
			// Registered in the constructor, before create(), so it is in place for the cloud load
			// done at start.
			getTelvinixTools().registerCloudSave(new CloudSave() {
				@Override public void initCloudSaves(List<String> names) { sFiles = names; }
				// Answers at once, with the same result for load and save.
				@Override public void cloudLoad() { getTelvinixTools().cloudOperationResult(TelvinixTools.CloudOperations.Load, sOk); }
				@Override public void cloudSave() { getTelvinixTools().cloudOperationResult(TelvinixTools.CloudOperations.Save, sOk); }
			});
		}
	}

	/** Stands for a resources lookup that finds nothing, so a wrapper needing strings can't load. */
	public static class NoStrings extends MainActivity {
		@Override public String getPackageName() { return "no.such.package"; }
	}

	/**
	 * True if any message under TAG contains "has been loaded"; ShadowLog keeps messages across
	 * launches within one test.
	 */
	private static boolean verboseLoadLogged() {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
			if (item.msg.contains("has been loaded")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void logLevelComesFromSettingsDebug() throws Exception {
		// The level is set to INFO first, and debug="0" must be checked before debug="1", since
		// the later messages stay in ShadowLog and would make the first check pass.
		Log.setLogLevel(android.util.Log.INFO);
		GameRun.launch("<settings debug=\"0\"><download enabled=\"false\"/><zeerabbit/></settings>");
		assertFalse(verboseLoadLogged());
		GameRun.launch("<settings debug=\"1\"><download enabled=\"false\"/><zeerabbit/></settings>");
		assertTrue(verboseLoadLogged());
	}

	@Test
	public void eachOfTheFourteenElementsLoadsItsWrapper() throws Exception {
		// Fourteen elements, compared as a set, so each loads exactly its own wrapper and nothing
		// else.
		MainActivity activity = GameRun.launch(GameRun.settings("<chartboost/><apps_flyer/><push_woosh/><rate_my_app/>"
				+ "<alawar_framework/><newsletter/><tell_a_friend/><vungle/><twitter/><game_circle/><applovin/>"
				+ "<analytics/><notifications/><playservices/>")).get();
		assertEquals(new HashSet<Class<?>>(Arrays.<Class<?>>asList(ChartboostWrapper.class, AppsFlyerWrapper.class,
				PushWooshWrapper.class, RateMyApp.class, AlawarFrameworkWrapper.class, NewsletterWrapper.class,
				TellAFriendWrapper.class, VungleWrapper.class, TwitterWrapper.class, AmazonGameCircleWrapper.class,
				AppLovinWrapper.class, Analytics.class, NotificationsWrapper.class, PlayServicesWrapper.class)),
				TelvinixTools.getTelvinixToolsInstance().getWrappersMap().keySet());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aWrapperThatFailsToLoadStopsTheScan() throws Exception {
		// Order matters here: zeerabbit loads, helpshift fails for lack of strings, and chartboost
		// is never reached.
		GameRun.useGameXml(GameRun.settings("<zeerabbit/><helpshift/><chartboost/>"));
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> Robolectric.buildActivity(NoStrings.class).create());
		// The message ends with the failing class's toString, e.g. "class
		// com.telvinix.helpshift.HelpshiftWrapper".
		assertTrue(e.getMessage().endsWith(HelpshiftWrapper.class.toString()));
		TelvinixTools tools = TelvinixTools.getTelvinixToolsInstance();
		assertNotNull(tools.getWrapperInstance(ZeeRabbitWrapper.class));
		assertNull(tools.getWrapperInstance(HelpshiftWrapper.class));
		assertNull(tools.getWrapperInstance(ChartboostWrapper.class));
	}

	@Test
	public void cloudLoadAtStartDecidesWhetherTheGameStarts() throws Exception {
		// Creates one save file under files/saves; it reaches initCloudSaves as "slot/1.sav".
		File saves = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saves/slot");
		saves.mkdirs();
		new File(saves, "1.sav").createNewFile();
		GameRun.useGameXml(GameRun.settings(""));
		// A failed cloud load at start finishes the activity before any game thread exists.
		CloudGame.sOk = false;
		CloudGame failed = Robolectric.buildActivity(CloudGame.class).create().start().resume().get();
		assertEquals(Arrays.asList("slot/1.sav"), CloudGame.sFiles);
		assertTrue(failed.isFinishing());
		assertNull(GameRun.gameThread(failed));
		CloudGame.sOk = true;
		CloudGame started = Robolectric.buildActivity(CloudGame.class).create().start().resume().get();
		assertFalse(started.isFinishing());
		assertNotNull(GameRun.gameThread(started));
	}

	@Test
	public void cloudResultsReachTheCallbackWithAndWithoutACloudSave() throws Exception {
		GameRun.launch(GameRun.settings(""));
		final TelvinixTools tools = TelvinixTools.getTelvinixToolsInstance();
		final List<String> results = new ArrayList<String>();
		tools.setCloudCallback(new CloudCallback() {
			@Override public void cloudLoadSuccessful() { results.add("load ok"); }
			@Override public void cloudLoadFailed() { results.add("load failed"); }
			@Override public void cloudSaveSuccessful() { results.add("save ok"); }
			@Override public void cloudSaveFailed() { results.add("save failed"); }
		});
		// With no CloudSave registered yet, both operations report success straight away.
		tools.cloudLoad();
		tools.cloudSave();
		final boolean[] ok = {false};
		tools.registerCloudSave(new CloudSave() {
			@Override public void initCloudSaves(List<String> names) {}
			@Override public void cloudLoad() { tools.cloudOperationResult(TelvinixTools.CloudOperations.Load, ok[0]); }
			@Override public void cloudSave() { tools.cloudOperationResult(TelvinixTools.CloudOperations.Save, ok[0]); }
		});
		// Now the registered save answers with ok[0]: false for the next two calls, then true for
		// the last save.
		tools.cloudLoad();
		tools.cloudSave();
		ok[0] = true;
		tools.cloudSave();
		assertEquals(Arrays.asList("load ok", "save ok", "load failed", "save failed", "save ok"), results);
	}

	@Test
	public void aReplacedInstanceCollectedLaterLeavesTheNewOneRegistered() throws Exception {
		MainActivity activity = GameRun.launch(GameRun.settings("")).get();
		// Two instances are made under key "x"; finalizing the older one must not remove the newer
		// registration.
		TelvinixTools replaced = new TelvinixTools(activity, "x");
		TelvinixTools live = new TelvinixTools(activity, "x");
		ReflectionHelpers.callInstanceMethod(replaced, "finalize");
		assertSame(live, TelvinixTools.getTelvinixToolsInstance("x"));
	}

	@Test
	public void urlsMarketPageConnectivityAndInstalledApps() throws Exception {
		MainActivity activity = GameRun.launch(GameRun.settings("")).get();
		TelvinixTools tools = TelvinixTools.getTelvinixToolsInstance();
		String url = "https://example.org/page";
		// Nothing resolves the view intent yet, and a null url is refused.
		assertFalse(tools.canOpenURL(url));
		assertFalse(tools.canOpenURL(null));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "org.browser";
		browser.activityInfo.name = "Browser";
		// Once a browser resolves this exact intent, the url can be opened.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
		assertTrue(tools.canOpenURL(url));

		tools.openURL(url);
		// openURL starts a view intent carrying the url.
		assertEquals(Uri.parse(url), shadowOf(activity).getNextStartedActivity().getData());
		tools.openMarketPage();
		// The market page is the store listing for the game's package id.
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.telvinix.game"),
				shadowOf(activity).getNextStartedActivity().getData());

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network reads as not connected.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(tools.isConnected());
		// A mobile network still in the connecting state already counts as connected.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTING));
		assertTrue(tools.isConnected());
		// isWifiConnected follows the wifi entry's state, even while the active network is mobile.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(tools.isWifiConnected());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(tools.isWifiConnected());

		// The game's own package counts as installed; another package counts only after
		// installPackage.
		assertTrue(tools.isApplicationInstalled("com.telvinix.game"));
		assertFalse(tools.isApplicationInstalled("org.other.app"));
		PackageInfo other = new PackageInfo();
		other.packageName = "org.other.app";
		shadowOf(activity.getPackageManager()).installPackage(other);
		assertTrue(tools.isApplicationInstalled("org.other.app"));
	}
}
