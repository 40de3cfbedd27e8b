/*
 * Launches the game's MainActivity through GameRun and checks it from the outside. It checks which
 * wrappers the shipped game.xml registers, that billing reports setup, and the immersive system UI
 * flags. It checks that lifecycle, intent, result and back-key calls reach the wrappers, and it
 * checks the client version and unique id. For the forwarding tests the activity starts with empty
 * settings, and then a recording Probe is put straight into the tools' wrapper map, so the probe
 * sees only calls made after that point. The probe's back answer is a field, so one test can try
 * both outcomes.
 */
package com.telvinix.integrationactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.telvinix.TelvinixException;
import com.telvinix.admob.AdmobWrapper;
import com.telvinix.facebook.ShareToFacebook;
import com.telvinix.game.MainActivity;
import com.telvinix.helpshift.HelpshiftWrapper;
import com.telvinix.heyzap.HeyZap;
import com.telvinix.mocean.MoceanWrapper;
import com.telvinix.mopub.MopubWrapper;
import com.telvinix.sf.GameRun;
import com.telvinix.tools.TelvinixTools;
import com.telvinix.tools.TelvinixWrapper;
import com.telvinix.zeerabbit.ZeeRabbitWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.w3c.dom.Node;

@RunWith(RobolectricTestRunner.class)
public class IntegrationActivityTest {

	/** Records the calls it gets; answers the back key with {@code consumeBack}. */
	static class Probe extends TelvinixWrapper {
		/**
		 * Callback names in arrival order; results carry both codes, so onActivityResult(7, -1,
		 * ...) is stored as "result 7 -1".
		 */
		final List<String> calls = new ArrayList<String>();
		/**
		 * Returned from onBackPressed: true keeps the activity open, false lets it finish, as the
		 * back-key test checks.
		 */
		boolean consumeBack;

		Probe(MainActivity activity) {
			// Takes the activity's own tools object, the same one that probe() adds it to.
			super(activity, activity.getTelvinixTools());
		}

		/**
		 * load and init do nothing because the probe is placed in the map by hand instead of being
		 * read from game.xml.
		 */
		@Override public void load() throws TelvinixException {}
		@Override public void init(Node node) throws TelvinixException {}
		@Override public void onStart() { calls.add("start"); }
		@Override public void onResume() { calls.add("resume"); }
		@Override public void onPause() { calls.add("pause"); }
		@Override public void onStop() { calls.add("stop"); }
		@Override public void onRestart() { calls.add("restart"); }
		@Override public void onSaveInstanceState(Bundle b) { calls.add("save"); }
		@Override public void onNewIntent(Intent i) { calls.add("intent"); }
		@Override public void handleActivityResult(int req, int res, Intent i) { calls.add("result " + req + " " + res); }
		@Override public boolean onBackPressed() { calls.add("back"); return consumeBack; }
	}

	/**
	 * Must run after launch, since the tools object comes from the launched activity; registering
	 * under Probe.class adds the probe alongside any wrappers already loaded.
	 */
	private static Probe probe(MainActivity activity) {
		Probe probe = new Probe(activity);
		activity.getTelvinixTools().getWrappersMap().put(Probe.class, probe);
		return probe;
	}

	@Test
	public void shippedGameXmlStartsTheGameWithWrappersAndBilling() throws Exception {
		MainActivity activity = GameRun.launch(null).get();
		assertFalse(activity.isFinishing());
		assertNotNull(GameRun.gameThread(activity));
		TelvinixTools tools = activity.getTelvinixTools();
		// Compared as sets, so exactly these seven classes, none more or fewer, come from the
		// shipped game.xml.
		assertEquals(new HashSet<Class<?>>(Arrays.<Class<?>>asList(AdmobWrapper.class, MopubWrapper.class,
				MoceanWrapper.class, HeyZap.class, HelpshiftWrapper.class, ShareToFacebook.class, ZeeRabbitWrapper.class)),
				tools.getWrappersMap().keySet());
		assertEquals("googlev3", tools.getBillingName());
		boolean billingSetUp = false;
		// The |= makes one matching message from the billing wrapper enough.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StargazeBillingV3Wrapper")) {
			billingSetUp |= item.msg.startsWith("Setup successful");
		}
		assertTrue(billingSetUp);
		int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		assertEquals(flags, activity.getView().getSystemUiVisibility());
		// Clearing the flags and then regaining focus must put all six back.
		activity.getView().setSystemUiVisibility(0);
		activity.onWindowFocusChanged(true);
		assertEquals(flags, activity.getView().getSystemUiVisibility());
	}

	@Test
	public void lifecycleIntentsAndResultsReachTheWrappers() throws Exception {
		ActivityController<MainActivity> controller = GameRun.launch(GameRun.settings(""));
		Probe probe = probe(controller.get());
		// restart() brings both onRestart and onStart, which is why "start" follows "restart"
		// though start() is never called.
		controller.pause().stop().restart().resume().saveInstanceState(new Bundle()).newIntent(new Intent());
		// Called directly on the activity; -1 is Activity.RESULT_OK.
		controller.get().onActivityResult(7, -1, null);
		assertEquals(Arrays.asList("pause", "stop", "restart", "start", "resume", "save", "intent", "result 7 -1"), probe.calls);
	}

	@Test
	public void backKeyIsConsumedByAWrapperOrPassedOn() throws Exception {
		MainActivity activity = GameRun.launch(GameRun.settings("")).get();
		Probe probe = probe(activity);
		// First press is consumed, so the probe is asked once and the activity stays open; the
		// second press is passed on and finishes it.
		probe.consumeBack = true;
		pressBack(activity);
		assertEquals(Arrays.asList("back"), probe.calls);
		assertFalse(activity.isFinishing());
		probe.consumeBack = false;
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Down and up share one DispatcherState, so the up event completes a tracked press, which is
	 * what reaches the activity's back handling.
	 */
	private static void pressBack(MainActivity activity) {
		KeyEvent.DispatcherState state = new KeyEvent.DispatcherState();
		new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
		new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(activity, state, activity);
	}

	@Test
	public void clientVersionAndUniqueId() throws Exception {
		MainActivity activity = GameRun.launch(GameRun.settings("")).get();
		assertEquals("1.0", MainActivity.getClientVersion());
		// Set after launch yet still reflected, so the id is not fixed at start; the result is the
		// device serial plus ":a1b2".
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		assertEquals(Build.SERIAL + ":a1b2", MainActivity.getUniqueId());
	}
}
