/*
 * Tests the HeyZap wrapper through the lines logged under the "HeyzapLib" tag. Loading calls the
 * library once, during the activity's creation. start and checkin queue on the game thread and run
 * in the order called, or are dropped when the game thread doesn't exist.
 */
package com.telvinix.heyzap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvinix.game.MainActivity;
import com.telvinix.sf.GameRun;
import com.telvinix.tools.TelvinixTools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HeyZapTest {

	/**
	 * Keeps the messages in the order they were logged, so the tests compare whole call sequences.
	 */
	private static List<String> heyzapCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HeyzapLib")) {
			calls.add(item.msg);
		}
		return calls;
	}

	/**
	 * The library loads in onCreate without the prompt overlay; start and checkin wait their turn
	 * on the game thread.
	 */
	@Test
	public void loadsThenRunsOnGameThread() throws Exception {
		MainActivity game = GameRun.launch(GameRun.settings("<heyzap/>")).get();
		// The first and only call while loading is load without the prompt overlay.
		assertEquals("[load(" + game + ", promptOverlay=false)]", heyzapCalls().toString());
		ShadowLog.clear();
		HeyZap heyzap = TelvinixTools.getTelvinixToolsInstance().getWrapperInstance(HeyZap.class);
		// Blocking the game thread with the latch shows that start and checkin don't run on the
		// main thread: idling the main looper logs nothing.
		final CountDownLatch busy = new CountDownLatch(1);
		GameRun.gameThread(game).post(new Runnable() {
			public void run() {
				try {
					busy.await();
				} catch (InterruptedException e) {
				}
			}
		});
		heyzap.start();
		// start(true) passes promptOverlay=true to load, while start() calls load with the
		// activity alone.
		heyzap.start(true);
		heyzap.checkin();
		heyzap.checkin("level");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, heyzapCalls().size());
		busy.countDown();
		GameRun.idle(game);
		// After the latch opens, the four calls appear in the order they were made.
		assertEquals("[load(" + game + "), load(" + game + ", promptOverlay=true), checkin(" + game
				+ "), checkin(" + game + ", tag=level)]", heyzapCalls().toString());
	}

	/**
	 * Before the game thread exists (here the download setting is broken, so the game never
	 * starts) start and checkin are dropped.
	 */
	@Test
	public void droppedBeforeGameThread() throws Exception {
		// The broken download setting keeps the game from starting, so no game thread is created.
		MainActivity game = GameRun.launch("<settings><download enabled=\"true\"/><heyzap/></settings>").get();
		assertEquals(null, GameRun.gameThread(game));
		ShadowLog.clear();
		HeyZap heyzap = TelvinixTools.getTelvinixToolsInstance().getWrapperInstance(HeyZap.class);
		heyzap.start();
		heyzap.checkin("level");
		GameRun.idle(game);
		// Nothing was queued, so even after idling no library call is logged.
		assertEquals(0, heyzapCalls().size());
	}
}
