/*
 * Tests ShareToFacebook as the real activity loads it from a facebook element. The Facebook SDK's
 * Session is set up by hand where a login is needed. launch keeps the ActivityController in mRun,
 * which the helpers and tearDown rely on, so every test must call launch first. record routes
 * callback events into mEvents, and started, loginPermissions and answered read what the wrapper
 * started or logged. tearDown clears the active session after each test.
 */
package com.telvinix.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.telvinix.sf.GameRun;
import com.telvinix.tools.TelvinixTools;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The facebook element loaded by the real activity. Facebook's servers can't be reached: requests
 * fail and login goes no further than LoginActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToFacebookTest {
	private ActivityController<com.telvinix.game.MainActivity> mRun;
	/**
	 * Each event is one string: the callback's arguments joined to its tools id. In these runs the
	 * tools id is empty, so a login with no user data reads "login {}".
	 */
	private final List<String> mEvents = new ArrayList<String>();

	private ShareToFacebook launch(String attrs) throws Exception {
		mRun = GameRun.launch(GameRun.settings("<facebook " + attrs + " link=\"https://example.com/page\"/>"));
		TelvinixTools tools = ReflectionHelpers.callInstanceMethod(mRun.get(), "getTelvinixTools");
		return tools.getWrapperInstance(ShareToFacebook.class);
	}

	/** Sets a callback that records the events. */
	private void record(ShareToFacebook fb) {
		fb.setFacebookCallback(new FacebookCallback() {
			@Override
			public void onLoginSuccessful(Map<String, String> user, String toolsId) {
				mEvents.add("login " + user + toolsId);
			}

			@Override
			public void onMessageShared(int id, String toolsId) {
				mEvents.add("shared " + id + toolsId);
			}

			@Override
			public void onRequestsSent(Object[] to, String tag, String toolsId) {
				mEvents.add("sent " + Arrays.toString(to) + tag + toolsId);
			}
		});
	}

	private Intent started() {
		// Robolectric removes the intent it returns, so each call sees the next started activity,
		// or null when none was started.
		return shadowOf(mRun.get()).getNextStartedActivity();
	}

	/** Permissions asked for by the LoginActivity started next. */
	private Object loginPermissions() {
		Intent intent = started();
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		// The request extra is the SDK's serialized login request, and its permissions field is
		// read by reflection.
		return ReflectionHelpers.getField(intent.getSerializableExtra("request"), "permissions");
	}

	private void openWithToken(String... permissions) {
		// Opens the active session from a made-up token with the given permissions, so no login
		// screen is needed.
		Session.openActiveSessionWithAccessToken(mRun.get(),
				AccessToken.createFromExistingAccessToken("token", null, null, null, Arrays.asList(permissions)), null);
	}

	/** Waits until n requests have been answered, then runs what they posted. */
	private void answered(int n) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, about 10 s, for n "Response:" lines, then idles so
		// that what the responses posted runs.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("facebook").stream()
				.filter(item -> item.msg.startsWith("Response:")).count() < n; i++) {
			Thread.sleep(100);
		}
		GameRun.idle(mRun.get());
	}

	private boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("facebook")) {
			if (item.msg.startsWith(text)) {
				return true;
			}
		}
		return false;
	}

	@After
	public void tearDown() {
		// The activity is paused before the session it was using is closed.
		mRun.pause();
		// The SDK keeps the active session and its token cache across tests.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		Session.setActiveSession(null);
	}

	@Test
	public void withoutSenderEveryCallDoesNothing() throws Exception {
		// sender="yes" is not read as turned on, and every later call then does nothing: no
		// activity started, no session, empty results and no events.
		ShareToFacebook fb = launch("sender=\"yes\"");
		record(fb);
		// A pause, resume and state save also open no session.
		mRun.pause().resume().saveInstanceState(new Bundle());
		fb.login();
		fb.share("hi", 1);
		fb.sendRequests("t", "m", "tag", new String[] {"1"});
		GameRun.idle(mRun.get());
		assertNull(started());
		assertNull(Session.getActiveSession());
		assertTrue(fb.getUserInfo().isEmpty());
		assertEquals(0, fb.getFriends().length);
		assertTrue(mEvents.isEmpty());
	}

	@Test
	public void openPageOpensTheLink() throws Exception {
		// The link attribute becomes the data of the intent that OpenPage starts.
		launch("").OpenPage();
		assertEquals("https://example.com/page", started().getDataString());
	}

	@Test
	public void shareOpensForReadUnlessPostingIsStopped() throws Exception {
		ShareToFacebook fb = launch("sender=\"true\"");
		// With posting stopped, share starts nothing; once it is allowed again, share opens a
		// login for read with no permissions.
		fb.allowPosting(false);
		fb.share("hi", 1);
		GameRun.idle(mRun.get());
		assertNull(started());
		fb.allowPosting(true);
		fb.share("hi", 1);
		GameRun.idle(mRun.get());
		assertEquals(Arrays.asList(), loginPermissions());
	}

	@Test
	public void loginOnTheMainThreadLogoutOnlyWhenOpen() throws Exception {
		ShareToFacebook fb = launch("sender=\"true\"");
		Session session = Session.getActiveSession();
		fb.logout();
		GameRun.idle(mRun.get());
		// The session isn't open, so logout leaves the very same session object in place.
		assertSame(session, Session.getActiveSession());
		fb.login();
		// login posts its work to the main thread, so nothing has started until that thread idles.
		assertNull(started());
		GameRun.idle(mRun.get());
		assertEquals(Arrays.asList("publish_actions", "user_friends"), loginPermissions());
	}

	@Test
	public void defaultCallbackLogsOnTheGameThread() throws Exception {
		ShareToFacebook fb = launch("sender=\"true\"");
		// The latch holds the game thread busy, so the login callback queued behind it can't run
		// when only the main looper idles.
		final CountDownLatch gate = new CountDownLatch(1);
		GameRun.gameThread(mRun.get()).post(new Runnable() {
			@Override
			public void run() {
				try {
					gate.await();
				}
				catch (InterruptedException e) {
				}
			}
		});
		openWithToken();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(logged("Login successful"));
		gate.countDown();
		GameRun.idle(mRun.get());
		// Once the game thread is released, the default callback logs the login with empty user
		// data.
		assertTrue(logged("Login successful: {}"));
		// already logged in: login opens nothing
		fb.login();
		GameRun.idle(mRun.get());
		assertNull(started());
		fb.logout();
		GameRun.idle(mRun.get());
		assertNull(Session.getActiveSession());
		assertTrue(logged("Logout successful"));
	}

	@Test
	public void failedRequestsGiveEmptyResults() throws Exception {
		ShareToFacebook fb = launch("sender=\"true\"");
		assertEquals("{id=42}", fb.getUserInfo("42").toString());
		assertTrue(fb.getUserInfo().isEmpty());
		assertEquals(0, fb.getFriends().length);
	}

	/**
	 * The wall post and the photo upload wait for the network off the main thread; a failed one is
	 * not reported as shared.
	 */
	@Test
	public void failedPostsAreNotSharedAndDoNotBlockTheMainThread() throws Exception {
		ShareToFacebook fb = launch("sender=\"true\"");
		record(fb);
		openWithToken("publish_actions");
		// a proxy that answers nothing until it is closed, at the latest after 5 s
		final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		String port = System.getProperty("https.proxyPort");
		// HTTPS traffic is pointed at that socket, and the old port is put back in the finally
		// block.
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					proxy.close();
				}
				catch (IOException e) {
				}
			}
		}, 5000);
		try {
			fb.share("hi", 7);
			GameRun.idle(mRun.get());
			assertTrue(logged("Try to post on the wall"));
			// share has returned and the main thread has idled while the post is still waiting, so
			// no response has been logged yet.
			assertFalse(logged("Response:"));
		}
		finally {
			// Closing the socket makes the waiting post fail.
			proxy.close();
			System.setProperty("https.proxyPort", port);
		}
		answered(1);
		File image = new File(mRun.get().getFilesDir(), "photo.png");
		Files.write(image.toPath(), new byte[] {1, 2, 3});
		fb.shareImage(image.getPath(), "hi", 8);
		GameRun.idle(mRun.get());
		answered(2);
		// Only the login appears: neither the failed wall post nor the failed photo upload is
		// reported as shared.
		assertEquals(Arrays.asList("login {}"), mEvents);
	}

	@Test
	public void requestsDialogReportsRecipients() throws Exception {
		ShareToFacebook fb = launch("sender=\"true\"");
		openWithToken();
		record(fb);
		fb.sendRequests("t", "m", "tag", new String[] {"1", "2"});
		GameRun.idle(mRun.get());
		Object dialog = ShadowDialog.getLatestDialog();
		// The suggested recipients travel in the dialog's URL; it is URL-decoded first because the
		// commas arrive encoded.
		assertTrue(URLDecoder.decode(ReflectionHelpers.getField(dialog, "url"), "UTF-8").contains("suggestions=1,2"));
		WebView view = ReflectionHelpers.getField(dialog, "webView");
		// Acts out the dialog's success redirect with recipients to[0]=11 and to[1]=12 (%5B and
		// %5D are the brackets).
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "fbconnect://success?request=9&to%5B0%5D=11&to%5B1%5D=12");
		fb.sendRequests("t", "m", "tag2", new String[0]);
		GameRun.idle(mRun.get());
		// With no recipients suggested, cancelling the dialog still reports "tag2", with an empty
		// recipient list.
		ShadowDialog.getLatestDialog().cancel();
		GameRun.idle(mRun.get());
		assertEquals(Arrays.asList("login {}", "sent [11, 12]tag", "sent []tag2"), mEvents);
	}
}
