// Stand-in for the ads SDK's beacon service (no registry serves the SDK, and its servers can't be reached):
// it keeps and logs each beacon instead of sending it.
package com.beltetor.sdk.comm;

import android.content.Context;

import com.beltetor.sdk.logging.Area;
import com.beltetor.sdk.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes the SDK's reports; the beacons it took can be read back.
 */
public class BeaconManager {

	private static BeaconManager _Instance = null;

	private final List<BeaconMessage> _beacons = new CopyOnWriteArrayList<BeaconMessage>();

	private BeaconManager() {
	}

	public static synchronized BeaconManager getInstance(Context context) {
		if (_Instance == null) {
			_Instance = new BeaconManager();
		}

		return _Instance;
	}

	public void initiateBeaconMessage(CommContext commContext, BeaconMessage.BeaconType type, Map<String, String> metadata) {
		BeaconMessage beacon = new BeaconMessage(type, metadata);

		_beacons.add(beacon);
		Logger.d(Area.COMM.value(), "BeaconManager: beacon %1$s", beacon);
	}

	/**
	 * The beacons taken so far, oldest first.
	 */
	public List<BeaconMessage> getBeacons() {
		return new ArrayList<BeaconMessage>(_beacons);
	}
}
