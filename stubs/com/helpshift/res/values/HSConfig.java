// Stand-in for the Helpshift support SDK's configuration values (the served Helpshift 4.9.1 has
// another API, and its support service can't be reached here).
package com.helpshift.res.values;

import java.util.HashMap;
import java.util.Map;

/**
 * Configuration the support screens follow: Boolean "rne" (name and email required) and "pfe"
 * (the form shown first), both false until changed.
 */
public final class HSConfig {

	public static Map<String, Object> configData = new HashMap<String, Object>();

	static {
		putDefaults();
	}

	private HSConfig() {
	}

	/**
	 * Puts the default for each value that is missing; values already set are kept.
	 */
	public static void putDefaults() {
		configData.putIfAbsent("rne", Boolean.FALSE);
		configData.putIfAbsent("pfe", Boolean.FALSE);
	}
}
