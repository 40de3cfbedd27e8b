// Part of the ads SDK that no registry serves, written from its callers (AdManager, Logger).
package com.beltetor.sdk.logging;

/**
 * The part of the SDK a log line comes from. Each value is its own bit, so areas can be OR-ed.
 */
public enum Area {
	STORAGE(1),
	AUTH(2),
	COMM(4),
	CONFIG(8);

	private final int _value;

	Area(int value) {
		_value = value;
	}

	public int value() {
		return _value;
	}
}
