/*
 * Tests the Helpshift wrapper that the game loads from a helpshift element, judging it only by the
 * lines it logs under the "Helpshift" tag. launch fixes the device serial and ANDROID_ID so that
 * the suffix on every user identifier is known. It then starts the game and takes the wrapper from
 * the activity's tools. The last test drives IdentityFilter directly through the "rne" and "pfe"
 * entries of HSConfig and the require-email flag in HSStorage.
 */
package com.helpshift;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.res.Resources;
import android.provider.Settings;

import com.helpshift.res.values.HSConfig;
import com.telvinix.TelvinixException;
import com.telvinix.game.MainActivity;
import com.telvinix.helpshift.HelpshiftWrapper;
import com.telvinix.sf.GameRun;
import com.telvinix.tools.TelvinixTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLog;

/**
 * The Helpshift wrapper loaded from game.xml, and IdentityFilter deciding the name and email form.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpshiftTest {

	private MainActivity mActivity;

	/**
	 * Serial "S1" and ANDROID_ID "A1" are set before launch, because setUserId appends them, so
	 * "42" becomes "42:S1:A1".
	 */
	private HelpshiftWrapper launch() throws Exception {
		ReflectionHelpers.setStaticField(android.os.Build.class, "SERIAL", "S1");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "A1");
		mActivity = GameRun.launch(GameRun.settings("<helpshift/>")).get();
		return ReflectionHelpers.<TelvinixTools>getField(mActivity, "mTools").getWrapperInstance(HelpshiftWrapper.class);
	}

	private static void logged(String msg) {
		// The expected text is also the assertion message, so a failure names the missing line;
		// matching is by exact equality.
		assertTrue(msg, ShadowLog.getLogsForTag("Helpshift").stream().anyMatch(l -> l.msg.equals(msg)));
	}

	@Test
	public void loadsAndInstallsWithTheKeys() throws Exception {
		assertNotNull(launch());
		logged("install: api key placeholder_api_key, domain placeholder.helpshift.local, app id placeholder_app_id");
		logged("device token: \"\"");
	}

	/** An activity whose helpshift_domain string reads as empty. */
	public static class NoDomain extends Activity {
		/**
		 * Only the helpshift_domain lookup is changed to return "", and every other string id
		 * still resolves normally.
		 */
		@Override
		public Resources getResources() {
			Resources r = super.getResources();
			int domain = r.getIdentifier("helpshift_domain", "string", getPackageName());
			return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public String getString(int id) {
					return id == domain ? "" : super.getString(id);
				}
			};
		}
	}

	@Test(expected = TelvinixException.class)
	public void emptyKeyStopsLoading() throws Exception {
		final Activity noDomain = Robolectric.setupActivity(NoDomain.class);
		// The activity is the only part load gets, with a null callback, view and tools, and load
		// must throw TelvinixException because the domain is empty.
		new HelpshiftWrapper(new com.telvinix.tools.IGameActivity() {
			public Activity getActivity() { return noDomain; }
			public com.telvinix.PostCallback getCallback() { return null; }
			public android.view.View getView() { return null; }
		}, null).load();
	}

	@Test
	public void userIdGetsTheDeviceSuffix() throws Exception {
		launch().setUserId("42");
		logged("user identifier: 42:S1:A1");
		// With serial and ANDROID_ID both null, both suffix parts come out empty, so the
		// identifier is "42::".
		ReflectionHelpers.setStaticField(android.os.Build.class, "SERIAL", null);
		Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		new HelpshiftWrapper(mActivity, null).setUserId("42");
		logged("user identifier: 42::");
	}

	/** The identifier is the current one, and the project's filter puts the form first. */
	@Test
	public void screensOpenOnTheUiThread() throws Exception {
		final HelpshiftWrapper wrapper = launch();
		wrapper.setUserId("7");
		// "rne" set to true makes the form open with email required, as the last test shows.
		HSConfig.configData.put("rne", true);
		// The screens are asked for from the game thread; GameRun.idle runs that work, and the log
		// lines prove both opened on the UI thread.
		GameRun.gameThread(mActivity).post(() -> {
			wrapper.showFAQs();
			wrapper.showConversation();
		});
		GameRun.idle(mActivity);
		logged("FAQs open on UI thread for user 7:S1:A1");
		logged("name and email form (email required) opens on UI thread for user 7:S1:A1");
	}

	@Test
	public void nameAndEmailReachHelpshift() throws Exception {
		launch().setUserNameAndEmail("Ann", "ann@example.com");
		logged("name and email: Ann, ann@example.com");
	}

	@Test
	public void identityFilterDecidesTheForm() {
		HSStorage storage = new HSStorage(RuntimeEnvironment.getApplication());
		HSConfig.configData.put("rne", true);
		// With "rne" on, the form is shown and email is required whatever the storage says.
		assertTrue(IdentityFilter.showNameEmailForm() && IdentityFilter.requireEmail(storage));
		HSConfig.configData.put("rne", false);
		HSConfig.configData.put("pfe", true);
		assertTrue(IdentityFilter.showNameEmailForm());
		// With only "pfe" on, the form is shown, but email is required only once the storage flag
		// is set.
		assertFalse(IdentityFilter.requireEmail(storage));
		storage.setRequireEmail(true);
		assertTrue(IdentityFilter.requireEmail(storage));
		HSConfig.configData.put("pfe", false);
		// With both off, neither holds, even though the storage flag is still true.
		assertFalse(IdentityFilter.showNameEmailForm() || IdentityFilter.requireEmail(storage));
	}
}
