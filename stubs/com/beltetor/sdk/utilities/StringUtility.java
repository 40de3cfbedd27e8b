// Part of the ads SDK that no registry serves, written from its callers (AdManager, the caches).
package com.beltetor.sdk.utilities;

public final class StringUtility {

	private StringUtility() {
	}

	public static boolean isNullOrEmpty(String value) {
		return (value == null) || (value.length() == 0);
	}

}
