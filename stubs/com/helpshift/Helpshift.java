// Stand-in for the Helpshift support SDK (the served Helpshift 4.9.1 has another API: install
// throws a checked exception, HSConfig and HSStorage moved). The support and push services can't
// be reached here, so the calls keep and log what they were given and which screen would open.
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.helpshift.res.values.HSConfig;

/**
 * Support screens: FAQs and a conversation, for the current user identifier.
 */
public final class Helpshift {
	private static final String TAG = "Helpshift";

	private static String sApiKey;
	private static String sDomain;
	private static String sAppId;
	private static String sUserIdentifier;

	private Helpshift() {
	}

	/**
	 * Keeps the keys and fills HSConfig with its defaults.
	 */
	public static void install(Application application, String apiKey, String domain, String appId) {
		sApiKey = apiKey;
		sDomain = domain;
		sAppId = appId;
		HSConfig.putDefaults();
		Log.i(TAG, "install: api key " + apiKey + ", domain " + domain + ", app id " + appId);
	}

	public static void registerDeviceToken(Context context, String deviceToken) {
		Log.i(TAG, "device token: \"" + deviceToken + "\"");
	}

	public static void setUserIdentifier(String userIdentifier) {
		sUserIdentifier = userIdentifier;
		Log.i(TAG, "user identifier: " + userIdentifier);
	}

	public static void setNameAndEmail(String name, String email) {
		Log.i(TAG, "name and email: " + name + ", " + email);
	}

	public static void showFAQs(Activity activity) {
		Log.i(TAG, "FAQs open on " + thread() + " for user " + sUserIdentifier);
	}

	/**
	 * The project's IdentityFilter decides whether the name and email form comes first, and whether
	 * it asks for the email.
	 */
	public static void showConversation(Activity activity) {
		String screen = "conversation";
		if (IdentityFilter.showNameEmailForm()) {
			boolean email = IdentityFilter.requireEmail(new HSStorage(activity));
			screen = "name and email form (email " + (email ? "required" : "optional") + ")";
		}
		Log.i(TAG, screen + " opens on " + thread() + " for user " + sUserIdentifier);
	}

	private static String thread() {
		return Looper.myLooper() == Looper.getMainLooper() ? "UI thread" : "thread " + Thread.currentThread().getName();
	}
}
