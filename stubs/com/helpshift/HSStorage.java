// Stand-in for the Helpshift support SDK's stored settings (the served Helpshift 4.9.1 has another
// API, and its support service, which would send these settings, can't be reached here).
package com.helpshift;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in the app's preferences.
 */
public class HSStorage {
	private static final String PREFS = "HSStorage";
	private static final String REQUIRE_EMAIL = "requireEmail";

	private final SharedPreferences mPrefs;

	public HSStorage(Context context) {
		mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Whether the name and email form asks for the email; false until stored.
	 */
	public boolean getRequireEmail() {
		return mPrefs.getBoolean(REQUIRE_EMAIL, false);
	}

	public void setRequireEmail(boolean requireEmail) {
		mPrefs.edit().putBoolean(REQUIRE_EMAIL, requireEmail).commit();
	}
}
