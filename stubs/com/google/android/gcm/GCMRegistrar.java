// Stand-in for Google's GCM client library (not served), and its push service can't be reached
// here, so nothing registers: only a stored registration id is read.
package com.google.android.gcm;

import android.content.Context;

/**
 * Reads the registration id kept in the app's preferences.
 */
public final class GCMRegistrar {
	private static final String PREFS = "com.google.android.gcm";
	private static final String REGISTRATION_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * The stored registration id, "" when none.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(REGISTRATION_ID, "");
	}
}
