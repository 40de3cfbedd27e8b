/*
 * Gives the cache tests one way in: AdManager started on the Robolectric application, and ad JSON
 * shaped as the ads service proxy serves it. The helpers also read back where a cached image ended
 * up and which beacon was sent last.
 */
package com.beltetor.sdk.data.cache;

import android.net.Uri;

import com.beltetor.sdk.comm.BeaconManager;
import com.beltetor.sdk.comm.BeaconMessage;
import com.beltetor.sdk.comm.CommContext;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Starts AdManager on the test's application and builds what the tests put on the stand-in services. */
final class AdsTesting {

	static AdManager start() {
		AdManager.initialize(new CommContext(RuntimeEnvironment.getApplication()));
		return AdManager.getInstance();
	}

	/** An ad of package "pkg.<id>", its images given as id, type, width, height. */
	static JSONObject ad(String inventoryId, long ttl, Object... images) throws JSONException {
		JSONArray array = new JSONArray();

		// Images come in groups of four values; a count that isn't a multiple of four makes
		// images[i + 1..3] run past the end and throw.
		for (int i = 0; i < images.length; i += 4) {
			array.put(new JSONObject().put("id", images[i]).put("type", images[i + 1])
					.put("width", images[i + 2]).put("height", images[i + 3]));
		}
		// The package name is always "pkg." plus the id, so "a2" is triggered as "pkg.a2".
		return new JSONObject().put("inventory_id", inventoryId).put("package_name", "pkg." + inventoryId)
				.put("ttl", ttl).put("images", array);
	}

	static JSONObject image(Ad ad, int index) throws JSONException {
		return ad.getAdJson().getJSONArray("images").getJSONObject(index);
	}

	static File imageFile(Ad ad, int index) throws JSONException {
		// The image's "url" is a URI; getPath strips the scheme and leaves the local file path.
		return new File(Uri.parse(image(ad, index).getString("url")).getPath());
	}

	static BeaconMessage lastBeacon() {
		List<BeaconMessage> beacons = BeaconManager.getInstance(null).getBeacons();

		// Throws when no beacon has been sent yet; otherwise returns the last one added.
		return beacons.get(beacons.size() - 1);
	}
}
