// Part of the ads SDK that no registry serves, written from its callers (AdManager, BeaconManager).
package com.beltetor.sdk.comm;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A report sent to the SDK's beacon service: its type and its metadata.
 */
public class BeaconMessage {

	public enum BeaconType {
		AD_NOT_SHOWN
	}

	private final BeaconType _type;
	private final Map<String, String> _metadata;

	BeaconMessage(BeaconType type, Map<String, String> metadata) {
		_type = type;
		_metadata = Collections.unmodifiableMap(new HashMap<String, String>(metadata));
	}

	public BeaconType getType() {
		return _type;
	}

	public Map<String, String> getMetadata() {
		return _metadata;
	}

	@Override
	public String toString() {
		return _type + " " + _metadata;
	}
}
