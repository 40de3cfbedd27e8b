// Part of the ads SDK that no registry serves, written from its callers (AdManager, FileStorage): the SDK's
// persistent name/value cache, kept in SharedPreferences.
package com.beltetor.sdk.data.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.beltetor.sdk.comm.auth.AuthManager;
import com.beltetor.sdk.utilities.StringUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A persistent name/value store with a TTL per entry. A per-user cache is kept apart for each user
 * access ID (the signed-in account when it is made); a cache made with another version than the
 * stored one starts empty.
 */
public class BasicCache {

	private static final String KEY_VERSION = "version";
	/** Counts inserts and uses: an entry's "seq" orders the entries, its "used" ranks them for trimming. */
	private static final String KEY_CLOCK = "clock";
	private static final String ENTRY_PREFIX = "entry:";

	private final SharedPreferences _prefs;
	/** Whether this cache started empty because the stored version differed (or there was none). */
	final boolean wasReset;

	public BasicCache(Context context, String name, int version, boolean perUser) {
		if (StringUtility.isNullOrEmpty(name)) {
			throw new IllegalArgumentException("'name' can not be NULL or empty");
		}

		String prefsName = "cache_" + name;

		if (perUser) {
			String userAccessId = AuthManager.getInstance().getUserAccessId();

			if (StringUtility.isNullOrEmpty(userAccessId)) {
				throw new IllegalStateException("A per-user cache needs a signed-in user");
			}
			prefsName += "_" + Uri.encode(userAccessId);
		}

		_prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

		synchronized (_prefs) {
			wasReset = (_prefs.getInt(KEY_VERSION, -1) != version);

			if (wasReset) {
				_prefs.edit().clear().putInt(KEY_VERSION, version).commit();
			}
		}
	}

	/**
	 * The entry, expired or not, or null; reading it counts as a use.
	 */
	public CacheEntry getCacheEntry(String name) {
		synchronized (_prefs) {
			JSONObject stored = read(ENTRY_PREFIX + name);

			if (stored == null) {
				return null;
			}

			long clock = _prefs.getLong(KEY_CLOCK, 0) + 1;
			put(stored, "used", clock);
			_prefs.edit().putString(ENTRY_PREFIX + name, stored.toString()).putLong(KEY_CLOCK, clock).apply();

			return toEntry(name, stored);
		}
	}

	/**
	 * Every entry, expired or not, in the order they were first stored.
	 */
	public ArrayList<CacheEntry> getAllCacheEntries() {
		synchronized (_prefs) {
			List<JSONObject> stored = this.readAll();
			ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>(stored.size());

			Collections.sort(stored, byField("seq"));

			for (JSONObject entry : stored) {
				entries.add(toEntry(entry.optString("name"), entry));
			}

			return entries;
		}
	}

	/**
	 * Stores the value for ttl milliseconds, counted from createdAt (null: now). An entry stored again
	 * keeps its place in the order. With maxEntries set, the least recently used entries beyond it
	 * are dropped afterwards.
	 * @return whether the value was stored
	 */
	public boolean updateCache(String name, String value, long ttl, Long createdAt, Integer maxEntries) {
		if (StringUtility.isNullOrEmpty(name)) {
			throw new IllegalArgumentException("'name' can not be NULL or empty");
		} else if (value == null) {
			throw new IllegalArgumentException("'value' can not be NULL");
		}

		boolean stored;

		synchronized (_prefs) {
			JSONObject previous = read(ENTRY_PREFIX + name);
			long clock = _prefs.getLong(KEY_CLOCK, 0) + 1;
			JSONObject entry = new JSONObject();

			put(entry, "value", value);
			put(entry, "expires", ((createdAt != null) ? createdAt : System.currentTimeMillis()) + ttl);
			put(entry, "seq", (previous != null) ? previous.optLong("seq") : clock);
			put(entry, "used", clock);

			stored = _prefs.edit().putString(ENTRY_PREFIX + name, entry.toString()).putLong(KEY_CLOCK, clock).commit();
		}

		if (stored && (maxEntries != null)) {
			this.trimLruEntries(maxEntries);
		}

		return stored;
	}

	/**
	 * @return the removed entry, or null when there was none
	 */
	public CacheEntry removeCacheEntry(String name) {
		synchronized (_prefs) {
			JSONObject stored = read(ENTRY_PREFIX + name);

			if (stored == null) {
				return null;
			}

			_prefs.edit().remove(ENTRY_PREFIX + name).commit();
			return toEntry(name, stored);
		}
	}

	/**
	 * Keeps the max most recently used (stored or read) entries and drops the rest.
	 * @return the dropped entries
	 */
	public List<CacheEntry> trimLruEntries(int max) {
		List<CacheEntry> dropped = new ArrayList<CacheEntry>();

		synchronized (_prefs) {
			List<JSONObject> stored = this.readAll();

			if (stored.size() <= max) {
				return dropped;
			}

			Collections.sort(stored, Collections.reverseOrder(byField("used")));

			SharedPreferences.Editor editor = _prefs.edit();

			for (JSONObject entry : stored.subList(Math.max(max, 0), stored.size())) {
				editor.remove(ENTRY_PREFIX + entry.optString("name"));
				dropped.add(toEntry(entry.optString("name"), entry));
			}

			editor.commit();
		}

		return dropped;
	}

	/**
	 * Every stored entry, with its name put in.
	 */
	private List<JSONObject> readAll() {
		List<JSONObject> stored = new ArrayList<JSONObject>();

		for (String key : _prefs.getAll().keySet()) {
			if (key.startsWith(ENTRY_PREFIX)) {
				JSONObject entry = read(key);

				put(entry, "name", key.substring(ENTRY_PREFIX.length()));
				stored.add(entry);
			}
		}

		return stored;
	}

	private static CacheEntry toEntry(String name, JSONObject stored) {
		return new CacheEntry(name, stored.optString("value"), stored.optLong("expires"));
	}

	private JSONObject read(String key) {
		String stored = _prefs.getString(key, null);

		try {
			return (stored == null) ? null : new JSONObject(stored);
		} catch (JSONException e) {
			throw new IllegalStateException("Unreadable cache entry " + key, e);
		}
	}

	private static void put(JSONObject entry, String field, Object value) {
		try {
			entry.put(field, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Comparator<JSONObject> byField(final String field) {
		return new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject lhs, JSONObject rhs) {
				return Long.compare(lhs.optLong(field), rhs.optLong(field));
			}
		};
	}
}
