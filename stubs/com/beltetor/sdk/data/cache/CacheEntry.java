// Part of the ads SDK that no registry serves, written from its callers (AdManager, BasicCache, FileStorage, Ad).
package com.beltetor.sdk.data.cache;

/**
 * One name/value entry of a cache, as read from it.
 */
public class CacheEntry {

	private final String _name;
	private final String _value;
	/** When the entry's TTL runs out (System.currentTimeMillis()). */
	final long expiresAt;

	CacheEntry(String name, String value, long expiresAt) {
		_name = name;
		_value = value;
		this.expiresAt = expiresAt;
	}

	public String getName() {
		return _name;
	}

	public String getValue() {
		return _value;
	}

	public boolean hasTtlExpired() {
		return System.currentTimeMillis() >= expiresAt;
	}

}
