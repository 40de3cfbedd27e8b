// Part of the ads SDK that no registry serves, written from its caller (AdManager): one ad, read from and
// written back into its JSON as the ads service sends it.
package com.beltetor.sdk.data.cache;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad over its JSON: "inventory_id", "package_name", "ttl" (milliseconds it may stay cached),
 * "images" (objects with "id", "type", "width", "height" and, once cached, "url"), the
 * "virtual_currency_key" it was fetched for, and the "state", "placement_tag" and "ad_type" set on
 * it. Every change is written into the JSON.
 */
public class Ad {

	public enum State {
		SHOWN,
		TRIGGERED
	}

	private final JSONObject _adJson;
	private final CacheEntry _cacheEntry;

	/**
	 * @param cacheEntry the entry the ad was read from, or null for an ad not cached yet
	 */
	public Ad(JSONObject adJson, CacheEntry cacheEntry) {
		if (adJson == null) {
			throw new IllegalArgumentException("'adJson' can not be NULL");
		}

		_adJson = adJson;
		_cacheEntry = cacheEntry;
	}

	public JSONObject getAdJson() {
		return _adJson;
	}

	public String getAdInventoryId() {
		return _adJson.optString("inventory_id", null);
	}

	/**
	 * One key per inventory, the same in every cache that holds it.
	 */
	public String getCacheKey() {
		return this.getAdInventoryId();
	}

	/**
	 * For a cached ad the time its entry has left, so storing it again keeps its expiry.
	 */
	public long getCacheTTL() {
		if (_cacheEntry != null) {
			return Math.max(0, _cacheEntry.expiresAt - System.currentTimeMillis());
		}

		return _adJson.optLong("ttl", 0);
	}

	public String getPackageName() {
		return _adJson.optString("package_name", null);
	}

	/**
	 * Null for an ad neither shown nor triggered.
	 */
	public State getState() {
		String state = _adJson.optString("state", null);

		return (state == null) ? null : State.valueOf(state);
	}

	public void setState(State state) {
		put("state", (state == null) ? null : state.name());
	}

	public void setPlacementTag(String placementTag) {
		put("placement_tag", placementTag);
	}

	public void setType(AdManager.AdType type) {
		put("ad_type", (type == null) ? null : type.name());
	}

	public List<String> getImageIds() {
		List<String> imageIds = new ArrayList<String>();
		JSONArray images = _adJson.optJSONArray("images");

		for (int i = 0; (images != null) && (i < images.length()); ++i) {
			JSONObject image = images.optJSONObject(i);

			if ((image != null) && image.has("id")) {
				imageIds.add(image.optString("id"));
			}
		}

		return imageIds;
	}

	public boolean hasImageType(String imageType) {
		JSONArray images = _adJson.optJSONArray("images");

		for (int i = 0; (images != null) && (i < images.length()); ++i) {
			JSONObject image = images.optJSONObject(i);

			if ((image != null) && imageType.equalsIgnoreCase(image.optString("type"))) {
				return true;
			}
		}

		return false;
	}

	public void setImages(JSONArray images) {
		put("images", images);
	}

	public void setImages(List<JSONObject> images) {
		put("images", new JSONArray(images));
	}

	/**
	 * A null value removes the field.
	 */
	private void put(String field, Object value) {
		try {
			_adJson.put(field, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
