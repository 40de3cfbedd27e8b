// Stand-in for the ads SDK's config service (no registry serves the SDK, and its servers can't be reached):
// directives a caller sets, plus the icon size that AdManager's constructor needs.
package com.beltetor.sdk.comm;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's directives by name. Only "ads.asset.icon.size" ("width,height") has a value unless a
 * caller sets one.
 */
public class GetJarConfig {

	private static final GetJarConfig _Instance = new GetJarConfig();

	private final Map<String, String> _directives = new ConcurrentHashMap<String, String>();

	private GetJarConfig() {
		_directives.put("ads.asset.icon.size", "64,64");
	}

	/**
	 * @param refresh whether the service is asked for the current directives first; this
	 *		stand-in holds them locally
	 */
	public static GetJarConfig getInstance(CommContext commContext, boolean refresh) {
		return _Instance;
	}

	/**
	 * Sets a directive, as the service would send it; null removes it.
	 */
	public static void setDirectiveValue(String name, String value) {
		if (value == null) {
			_Instance._directives.remove(name);
		} else {
			_Instance._directives.put(name, value);
		}
	}

	public String getDirectiveValue(String name) {
		return _directives.get(name);
	}

	/**
	 * The directive as "true" or "false" (any case), else the default.
	 */
	public boolean getBooleanValue(String name, boolean defaultValue) {
		String value = _directives.get(name);

		if ("true".equalsIgnoreCase(value)) {
			return true;
		} else if ("false".equalsIgnoreCase(value)) {
			return false;
		}

		return defaultValue;
	}

	/**
	 * The directive as an integer, else the default.
	 */
	public int getIntegerValue(String name, int defaultValue) {
		String value = _directives.get(name);

		try {
			return (value == null) ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
