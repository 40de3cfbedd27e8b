/*
 * Tests the download of files listed under <download> before the game starts. The server is a
 * local HttpServer on a free loopback port. It answers 200 with DATA only for
 * /res/Phone/levels/a.dat, answers 404 otherwise, and records every request path. awaitDownload
 * runs the main looper until a game thread exists or the activity finishes. The tests check that
 * present files are skipped, missing ones are fetched, a missing remote file stops the game, a
 * disabled element skips the step and an absent element stops the game.
 */
package com.telvinix.resourcesmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telvinix.game.MainActivity;
import com.telvinix.sf.GameRun;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesManagerTest {
	private static final byte[] DATA = "level data".getBytes(StandardCharsets.UTF_8);

	private HttpServer mServer;
	/**
	 * Guarded by itself because the server handles requests on its own threads.
	 */
	private final List<String> mRequests = new ArrayList<String>();

	@Before
	public void serve() throws Exception {
		// Port 0 picks any free port; download() reads it back.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			synchronized (mRequests) {
				mRequests.add(path);
			}
			boolean known = path.equals("/res/Phone/levels/a.dat");
			// Length -1 sends no body for the 404.
			exchange.sendResponseHeaders(known ? 200 : 404, known ? DATA.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (known) {
					out.write(DATA);
				}
			}
		});
		mServer.start();
	}

	@After
	public void stop() {
		mServer.stop(0);
	}

	private String settings(String download) {
		// Unlike GameRun.settings, this adds no disabled download element, so an empty argument
		// means no download element at all.
		return "<settings debug=\"1\">" + download + "<zeerabbit/></settings>";
	}

	private String download(String files) {
		// The base url ends in /res/; a file named levels/a.dat is then requested as
		// /res/Phone/levels/a.dat.
		return "<download enabled=\"true\" url=\"http://" + mServer.getAddress().getAddress().getHostAddress() + ":"
				+ mServer.getAddress().getPort() + "/res/\">" + files + "</download>";
	}

	/** Runs the main looper until the background download has reported. */
	private static void awaitDownload(MainActivity activity) throws InterruptedException {
		// Waits up to 1000 × 10 ms.
		for (int i = 0; i < 1000 && GameRun.gameThread(activity) == null && !activity.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void missingFilesAreDownloadedThenTheGameStarts() throws Exception {
		// Already present, so it must not be requested; only a.dat appears in mRequests.
		File kept = new File(GameRun.filesDir(), "kept.dat");
		Files.write(kept.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		MainActivity activity = GameRun.launch(settings(download("<file name=\"kept.dat\"/><file name=\"levels/a.dat\"/>"))).get();
		awaitDownload(activity);
		assertNotNull(GameRun.gameThread(activity));
		assertFalse(activity.isFinishing());
		assertArrayEquals(DATA, Files.readAllBytes(new File(GameRun.filesDir(), "levels/a.dat").toPath()));
		assertEquals(List.of("/res/Phone/levels/a.dat"), mRequests);
	}

	@Test
	public void aMissingFileStopsTheGame() throws Exception {
		MainActivity activity = GameRun.launch(settings(download("<file name=\"gone.dat\"/>"))).get();
		awaitDownload(activity);
		assertTrue(activity.isFinishing());
		assertNull(GameRun.gameThread(activity));
		assertFalse(new File(GameRun.filesDir(), "gone.dat").exists());
	}

	@Test
	public void disabledOrMissingDownloadElement() throws Exception {
		// The same list with enabled="false", so the game starts and the server sees no request.
		MainActivity skipped = GameRun.launch(settings(download("<file name=\"gone.dat\"/>").replace("\"true\"", "\"false\""))).get();
		assertNotNull(GameRun.gameThread(skipped));
		assertTrue(mRequests.isEmpty());
		MainActivity stopped = GameRun.launch(settings("")).get();
		assertTrue(stopped.isFinishing());
		assertNull(GameRun.gameThread(stopped));
	}
}
