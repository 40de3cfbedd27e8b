package com.beltetor.sdk.data.cache;

import android.text.TextUtils;

import com.beltetor.sdk.OnAdAvailableListener;
import com.beltetor.sdk.comm.AdsServiceProxy;
import com.beltetor.sdk.comm.BeaconManager;
import com.beltetor.sdk.comm.BeaconMessage;
import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.GetJarConfig;
import com.beltetor.sdk.comm.ImageServiceProxy;
import com.beltetor.sdk.comm.Operation;
import com.beltetor.sdk.comm.RequestUtilities;
import com.beltetor.sdk.comm.Result;
import com.beltetor.sdk.comm.auth.AuthManager;
import com.beltetor.sdk.exceptions.CommunicationException;
import com.beltetor.sdk.logging.Area;
import com.beltetor.sdk.logging.Logger;
import com.beltetor.sdk.utilities.StringUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {
	/**
	 * A single thread runs fetches and image deletions strictly in submission order, so a queued
	 * deletion never overlaps a fetch writing the image cache.
	 */
	private static final ExecutorService _ExecutorServiceAdsWork = Executors.newSingleThreadExecutor();
	/**
	 * Static, so it serializes getAd across the whole process, not only per instance.
	 */
	private static final Object _GetAdLock = new Object();
	private static volatile AdManager _Instance = null;

	private final CommContext _commContext;
	private final Map<String, String> _inventoryIdToCacheKey;
	private final AuthManager.AuthListener _authListener;
	private final int _iconImageDefaultWidth;
	private final int _iconImageDefaultHeight;

	private FileStorage _adImageCache;
	private BasicCache _incentivizedCache;
	private BasicCache _nonIncentivizedCache;
	private BasicCache _triggeredCache;

	private boolean _adFailureAsset;
	private boolean _adFailureStorage;
	private boolean _adFailureNetwork;

	public enum AdType {
		INTERSTITIAL,
		CUSTOM
	}

	private AdManager(CommContext commContext) {
		_inventoryIdToCacheKey = Collections.synchronizedMap(new HashMap<String, String>());
		_adFailureAsset = false;
		_adFailureStorage = false;
		_adFailureNetwork = false;

		// Equality, hash and ordering all use a random per-listener UUID, so each AdManager's
		// listener is a distinct registration.
		_authListener = new AuthManager.AuthListener() {
			private final String _id = UUID.randomUUID().toString();

			@Override
			public void notifyAuthCompleted(boolean newAccount) {
				try {
					if (AuthManager.getInstance().isAuthed()) {
						// Caches are rebuilt only on an account change. A repeated auth of the
						// same account keeps them as they are.
						if (newAccount) {
							AdManager.this.setCacheInstances();

							Logger.v(Area.STORAGE.value(), "AdManager: AuthListener: notifyAuthCompleted() account changed, switched ads cache");
						}
					}
				} catch (Exception authException) {
					Logger.e((Area.STORAGE.value() | Area.AUTH.value()), authException, "AdManager: AuthListener: notifyAuthCompleted() failed");
				}
			}

			@Override
			public String getUniqueId() {
				return _id;
			}

			@Override
			public boolean equals(Object that) {
				boolean result = false;

				if ((null != that) && (that instanceof AuthManager.AuthListener)) {
					result = this.getUniqueId().equals(((AuthManager.AuthListener) that).getUniqueId());
				}

				return result;
			}

			@Override
			public int compare(AuthManager.AuthListener lhs, AuthManager.AuthListener rhs) {
				return lhs.getUniqueId().compareTo(rhs.getUniqueId());
			}

			@Override
			public int hashCode() {
				return this.getUniqueId().hashCode();
			}

			@Override
			public String toString() {
				return this.getUniqueId();
			}
		};

		if (null == commContext) {
			throw new IllegalArgumentException("'commContext' can not be NULL");
		} else {
			_commContext = commContext;
		}

		// NOTE: we need to wait for authorization to complete because the cache we're setting up
		//		is based on a user's access ID, which we don't have until they're authorized
		Logger.v(Area.STORAGE.value(), "AdManager: waitOnAuth() START [%1$s]", Logger.getShortStack());

		// Auth must finish before setCacheInstances, which throws when no user access ID exists
		// yet.
		AuthManager.initialize(commContext.getApplicationContext());
		AuthManager.getInstance().waitOnAuth();

		Logger.v(Area.STORAGE.value(), "AdManager: waitOnAuth() DONE");

		// Set the cache instances
		this.setCacheInstances();

		// Register our IAuthListener callbacks
		AuthManager.getInstance().registerCallbacks(_authListener);

		// The default icon size comes from the 'ads.asset.icon.size' directive, formatted as "width,height"
		String widthHeight[] = GetJarConfig
				.getInstance(commContext, true)
				.getDirectiveValue("ads.asset.icon.size")
				.split(",");

		// The directive must be "width,height" with two integers. A missing comma or a non-numeric
		// part throws out of the constructor.
		_iconImageDefaultWidth = Integer.parseInt(widthHeight[0].trim());
		_iconImageDefaultHeight = Integer.parseInt(widthHeight[1].trim());
	}

	/**
	 * Idempotent: once an instance exists, later calls, even with another context, are ignored.
	 */
	public synchronized static void initialize(CommContext commContext) {
		if (null == commContext) {
			throw new IllegalArgumentException("'commContext' can not be NULL");
		} else if (null == _Instance) {
			_Instance = new AdManager(commContext);
		}
	}

	/**
	 * Throws until initialize() has succeeded once.
	 */
	public synchronized static AdManager getInstance() {
		if (null == _Instance) {
			throw new IllegalStateException("initialize() must be called before using AdManager");
		}

		return _Instance;
	}

	/**
	 * Gets ads for the specified currency key and adds them to the cache
	 * @param currencyKey The currency key (or 'none' for a non-incentivized ad) to request
	 * @return Returns a Future<Boolean> object that can be used to block (via Future.get()) until the ad fetch is complete
	 * @throws IllegalArgumentException
	 */
	public Future<Boolean> fetchAds(final String currencyKey) {
		return this.fetchAds(currencyKey, null);
	}

	/**
	 * Gets ads for the specified currency key and adds them to the cache, optionally making a callback to notify the caller that a new ad is available
	 * @param currencyKey The currency key (or 'none' for a non-incentivized ad) to request
	 * @param adAvailableCallback (optional) The callback to make when the ad is available or an ad isn't available after attempting to fetch and cache ads
	 * @return Returns a Future<Boolean> object that can be used to block (via Future.get()) until the ad fetch is complete
	 * @throws IllegalArgumentException
	 */
	public Future<Boolean> fetchAds(final String currencyKey, final OnAdAvailableListener adAvailableCallback) {
		if (StringUtility.isNullOrEmpty(currencyKey)) {
			throw new IllegalArgumentException("'currencyKey' can not be NULL or empty");
		}

		// Validation happens on the caller's thread. The request, image downloads and cache writes
		// happen on the shared worker.
		return _ExecutorServiceAdsWork.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Logger.v(Area.COMM.value(), "AdManager: fetchAds() call() START");

				// Guarantees the caller's listener hears back exactly once per fetch. Either
				// updateAdsCache reports true, or the finally block reports the current
				// availability.
				boolean callbackMade = false;

				try {
					// No network request is made while a usable ad is cached. In that case the
					// finally block reports true right away.
					if (!isAdAvailable(currencyKey)) {
						// Reset these failure flags because we're about to retry the network/storage operations
						_adFailureAsset = false;
						_adFailureNetwork = false;
						_adFailureStorage = false;

						// Request the ads from the ads service
						List<Ad> ads = requestAds(currencyKey);

						Logger.d(Area.COMM.value(), "AdManager: fetchAds() call() recieved %1$d ads for currency key %2$s", ads.size(), currencyKey);

						// If we got one or more ads back, they'll need to be added to the cache
						if (ads.size() > 0) {
							callbackMade = updateAdsCache(ads, currencyKey, adAvailableCallback);

							Logger.d(Area.COMM.value(), "AdManager: fetchAds() call() cached %1$d ads for currency key %2$s", ads.size(), currencyKey);
						}
					}
				} catch (Exception e) {
					Logger.e(Area.COMM.value(), e, "AdManager: fetchAds() call() failed");
				} finally {
					try {
						// Runs even when the request or caching threw, so the listener is still
						// called with the availability that remains.
						if ((null != adAvailableCallback) && (!callbackMade)) {
							boolean isAdAvailable = isAdAvailable(currencyKey);
							Logger.v(Area.COMM.value(), "AdManager: fetchAds() call() making OnAdAvailableListener.onAdAvailable(%1$s) callback", isAdAvailable);
							adAvailableCallback.onAdAvailable(isAdAvailable);
						}
					} catch (Exception outerException) {
						Logger.e(Area.COMM.value(), outerException, "AdManager: fetchAds() call() OnAdAvailableListener.onAdAvailable() failed");
					}

					Logger.v(Area.COMM.value(), "AdManager: fetchAds() call() FINISH");
				}

				// Recomputed after all work, so the Future reflects the cache rather than whether
				// this fetch added anything.
				return isAdAvailable(currencyKey);
			}
		});
	}

	public Ad getAd(String placementTag, final String currencyKey) {
		if (StringUtility.isNullOrEmpty(currencyKey)) {
			throw new IllegalArgumentException("'currencyKey' can not be NULL or empty");
		}

		Ad nextAd;

		// Picking an ad and marking it SHOWN happen under one lock, so two concurrent getAd calls
		// cannot both receive the same unshown ad.
		synchronized (AdManager._GetAdLock) {
			nextAd = this.getAdInternal(currencyKey, null);

			if (nextAd != null) {
				// Mark the ad as shown
				updateAd(nextAd.getAdInventoryId(), Ad.State.SHOWN, placementTag);

				// updateAd works on its own copy loaded from the cache, so the returned instance
				// is updated here as well.
				nextAd.setState(Ad.State.SHOWN);
				nextAd.setPlacementTag(placementTag);

				// If we're instructed to fetch ads when getting them, then lets do it now
				if (GetJarConfig
						.getInstance(_commContext, true)
						.getBooleanValue("ads.cache.prepare_on_get", false)) {
					// Only queues the fetch on the worker thread and does not block while the lock
					// is held.
					this.fetchAds(currencyKey);
				}
			} else {
				// The failure code reflects the flags left by the most recent fetch on the worker
				// thread.
				HashMap<String, String> reportMetadataMap = new HashMap<String, String>(2);
				reportMetadataMap.put("ad.show_failure_code", this.resolveFailureCode(currencyKey));
				reportMetadataMap.put("ads.placement", ((placementTag == null) ? "" : placementTag));

				// Report a beacon message for the ad not show
				BeaconManager
						.getInstance(_commContext.getApplicationContext())
						.initiateBeaconMessage(
								_commContext,
								BeaconMessage.BeaconType.AD_NOT_SHOWN,
								reportMetadataMap);
			}
		}

		return nextAd;
	}

	/**
	 * Only ads whose inventory ID is in the map can be found. The incentivized cache is checked
	 * first, and neither TTL nor state is checked.
	 */
	public Ad getSpecificAd(String inventoryId) {
		if (StringUtility.isNullOrEmpty(inventoryId)) {
			throw new IllegalArgumentException("'inventoryId' can not be NULL or empty");
		}

		Ad ad = null;
		CacheEntry cacheEntry;
		String cacheKey = _inventoryIdToCacheKey.get(inventoryId);

		if (StringUtility.isNullOrEmpty(cacheKey)) {
			Logger.d(Area.STORAGE.value(), "AdManager: getSpecificAd() No cache key found for inventory ID %1$s", inventoryId);
		} else {
			// First check the incentivized cache
			cacheEntry = _incentivizedCache.getCacheEntry(cacheKey);

			if ((cacheEntry == null) || (StringUtility.isNullOrEmpty(cacheEntry.getValue()))) {
				// Check the non-incentivized cache if no ad was found in the incentivized cache
				cacheEntry = _nonIncentivizedCache.getCacheEntry(cacheKey);

				if ((cacheEntry == null) || (StringUtility.isNullOrEmpty(cacheEntry.getValue()))) {
					Logger.d(Area.STORAGE.value(), "AdManager: getSpecificAd() No cache entry found for cache key %1$s", cacheKey);
					return ad;
				}
			}

			// Convert the cache entry into an Ad instance
			ad = loadAdFromCacheEntry(cacheEntry);
		}

		return ad;
	}

	/**
	 * Keyed by package name, with no TTL or state check.
	 */
	public Ad getTriggeredAd(String packageName) {
		if (StringUtility.isNullOrEmpty(packageName)) {
			throw new IllegalArgumentException("'packageName' can not be NULL or empty");
		}

		Ad adTriggered = null;
		CacheEntry cacheEntry = _triggeredCache.getCacheEntry(packageName);

		if (cacheEntry != null) {
			adTriggered = loadAdFromCacheEntry(cacheEntry);
		}

		return adTriggered;
	}

	public void removeTriggeredAd(String packageName) {
		if (StringUtility.isNullOrEmpty(packageName)) {
			throw new IllegalArgumentException("'packageName' can not be NULL or empty");
		}

		_triggeredCache.removeCacheEntry(packageName);
	}

	/**
	 * Checks cache for an ad matching the currency key
	 * @param currencyKey The currency key (or 'none' for a non-incentivized ad)
	 * @return a boolean indicating whether there's an ad ready to show
	 */
	public boolean isAdAvailable(String currencyKey) {
		return (getAdInternal(currencyKey, null) != null);
	}

	/**
	 * Passes a null type, so an ad triggered through this overload is stored with a null type.
	 */
	public void updateAd(String inventoryId, Ad.State newState, String placementTag) {
		this.updateAd(inventoryId, newState, null, placementTag);
	}

	/**
	 * Leaves the placement tag unchanged. The type is used only when newState is TRIGGERED.
	 */
	public void updateAdState(String inventoryId, Ad.State newState, AdType type) {
		this.updateAd(inventoryId, newState, type, null);
	}

	/**
	 * Only inventory IDs present in _inventoryIdToCacheKey can be updated. An unknown ID is logged
	 * and ignored.
	 */
	public void updateAd(String inventoryId, Ad.State newState, AdType type, String placementTag) {
		if (StringUtility.isNullOrEmpty(inventoryId)) {
			throw new IllegalArgumentException("'inventoryId' can not be NULL or empty");
		} else if (newState == null) {
			throw new IllegalArgumentException("'newState' can not be NULL");
		}

		CacheEntry cacheEntry;
		Ad ad;
		Ad triggeredAd = null;
		String cacheKey = _inventoryIdToCacheKey.get(inventoryId);

		if (StringUtility.isNullOrEmpty(cacheKey)) {
			Logger.e(Area.STORAGE.value(), "AdManager: updateAdState() No cache key found for inventory ID %1$s", inventoryId);
		} else {
			// Update the ad incentivized cache entry, if the ad is there
			cacheEntry = _incentivizedCache.getCacheEntry(cacheKey);

			if (cacheEntry != null) {
				ad = loadAdFromCacheEntry(cacheEntry);

				if (ad != null) {
					ad.setState(newState);

					// If placement is set, update the ad
					if (placementTag != null) {
						ad.setPlacementTag(placementTag);
					}

					_incentivizedCache.updateCache(
							ad.getCacheKey(),
							ad.getAdJson().toString(),
							ad.getCacheTTL(),
							null,
							null);

					// If the key is found in both display caches, the non-incentivized copy below
					// wins, because it is assigned last.
					if (inventoryId.equalsIgnoreCase(ad.getAdInventoryId())) {
						// This is the ad we're triggering
						triggeredAd = ad;
					}
				}
			}

			// Update the non-incentivized ad cache entry, if the ad is there
			cacheEntry = _nonIncentivizedCache.getCacheEntry(cacheKey);

			if (cacheEntry != null) {
				ad = loadAdFromCacheEntry(cacheEntry);

				if (ad != null) {
					ad.setState(newState);

					// If placement is set, update the ad
					if (placementTag != null) {
						ad.setPlacementTag(placementTag);
					}

					_nonIncentivizedCache.updateCache(
							ad.getCacheKey(),
							ad.getAdJson().toString(),
							ad.getCacheTTL(),
							null,
							null);

					if (inventoryId.equalsIgnoreCase(ad.getAdInventoryId())) {
						// This is the ad we're triggering
						triggeredAd = ad;
					}
				}
			}

			// The display cache entries written above are removed by removeAd. For TRIGGERED, only
			// the copy saved under the package name survives.
			if (Ad.State.TRIGGERED.equals(newState)) {
				// Trigger the ad, which removes it from display caches and adds it to the Triggered cache
				this.removeAd(inventoryId);

				if (triggeredAd != null) {
					triggeredAd.setType(type);
					String adPackageName = triggeredAd.getPackageName();
					if (TextUtils.isEmpty(adPackageName)) {
						Logger.e(Area.STORAGE.value(), "AdManager: updateAdState() failed to get package name for ad [inventoryId:%1$s]", inventoryId);
					} else {
						_triggeredCache.updateCache(
								adPackageName,
								triggeredAd.getAdJson().toString(),
								triggeredAd.getCacheTTL(),
								null,
								null);

						// Trimming runs after every insert, so the triggered cache is bounded on
						// each trigger.
						_triggeredCache.trimLruEntries(10);
					}
				}
			}
		}
	}

	private Ad getAdInternal(String currencyKey, String imagePreference) {
		if (StringUtility.isNullOrEmpty(currencyKey)) {
			throw new IllegalArgumentException("'currencyKey' can not be NULL or empty");
		}

		int ttledAdCount = 0;
		BasicCache targetCache;

		if ("none".equals(currencyKey)) {
			// We should utilize the non-incentivized cache if currency key is 'none'
			targetCache = _nonIncentivizedCache;
		} else {
			targetCache = _incentivizedCache;
		}

		// Entries are scanned in the order getAllCacheEntries returns them, and the first usable
		// one wins. All callers here pass a null imagePreference.
		List<CacheEntry> cachedAds = targetCache.getAllCacheEntries();

		for (CacheEntry adEntry : cachedAds) {
			// if this entry is NOT expired
			if (!adEntry.hasTtlExpired()) {
				Ad ad = loadAdFromCacheEntry(adEntry);

				// Only ads that were neither shown nor triggered can be used
				if (ad != null && !Ad.State.SHOWN.equals(ad.getState()) && !Ad.State.TRIGGERED.equals(ad.getState())) {
					// If an image type is requested, skip ads that don't have it
					if (!StringUtility.isNullOrEmpty(imagePreference)) {
						if (!ad.hasImageType(imagePreference)) {
							continue;
						}
					}

					Logger.v(Area.COMM.value(), "AdManager: getAdInternal() Cached ad found [currencyKey: %1$s]", currencyKey);

					// The first valid ad we find is the one we use
					return ad;
				}
			}

			// Expired, unreadable, shown and triggered ads are counted as unusable
			ttledAdCount++;
		}

		// The count covers expired, SHOWN and TRIGGERED entries, so "expired" in this message also
		// covers used ads. Zero means the cache held no entries.
		if (ttledAdCount == 0) {
			Logger.v(Area.COMM.value(), "AdManager: getAdInternal() There are no cached ads [currencyKey: %1$s]", currencyKey);
		} else {
			Logger.v(Area.COMM.value(), "AdManager: getAdInternal() All ads have expired [currencyKey: %1$s adCount:%2$d]", currencyKey, ttledAdCount);
		}

		return null;
	}

	private void removeAd(String inventoryId) {
		if (StringUtility.isNullOrEmpty(inventoryId)) {
			throw new IllegalArgumentException("'inventoryId' can not be NULL or empty");
		}

		// The mapping is dropped even when no cache entry is found below, so a second removal of
		// the same ID finds no key.
		String cacheKey = _inventoryIdToCacheKey.get(inventoryId);

		// The ad is about to be removed from the cache, remove it from the map
		_inventoryIdToCacheKey.remove(inventoryId);

		if (StringUtility.isNullOrEmpty(cacheKey)) {
			Logger.e(Area.STORAGE.value(), "AdManager: consumeAd() No cache key found for inventory ID %1$s", inventoryId);
		} else {
			CacheEntry cacheEntry;

			// First check the incentivized cache
			cacheEntry = _incentivizedCache.getCacheEntry(cacheKey);

			if ((cacheEntry == null) || (StringUtility.isNullOrEmpty(cacheEntry.getValue()))) {
				// Check the non-incentivized cache if no ad was found in the incentivized cache
				cacheEntry = _nonIncentivizedCache.getCacheEntry(cacheKey);

				if ((cacheEntry == null) || (StringUtility.isNullOrEmpty(cacheEntry.getValue()))) {
					Logger.e(Area.STORAGE.value(), "AdManager: consumeAd() No cache entry found for cache key %1$s", cacheKey);
					// Return here, because we can't do anything else without a valid cache entry.. 
					return;
				}
			}

			// Remove the ad from the incentivized and non-incentivized caches
			_incentivizedCache.removeCacheEntry(cacheKey);
			// Removed from both caches regardless of which one held the entry.
			_nonIncentivizedCache.removeCacheEntry(cacheKey);

			// Convert the cache entry into an Ad instance
			final Ad ad = loadAdFromCacheEntry(cacheEntry);

			if (null != ad) {
				Ad otherAd;
				// Built only after the removed ad is gone from both display caches, so its own
				// entry cannot shield its images. Any image still listed by a remaining ad in
				// either cache is dropped from this list and kept on disk.
				final List<String> imageIdsToDelete = new ArrayList<String>(ad.getImageIds());
				List<CacheEntry> cachedAds = _incentivizedCache.getAllCacheEntries();

				for (CacheEntry globalCacheEntry : cachedAds) {
					if (null != globalCacheEntry) {
						// Load the ad associated with the global cache entry
						otherAd = loadAdFromCacheEntry(globalCacheEntry);

						// Remove any image IDs that also belong to otherAd
						if (null != otherAd) {
							imageIdsToDelete.removeAll(otherAd.getImageIds());
						}
					}
				}

				cachedAds = _nonIncentivizedCache.getAllCacheEntries();

				for (CacheEntry globalCacheEntry : cachedAds) {
					if (null != globalCacheEntry) {
						otherAd = loadAdFromCacheEntry(globalCacheEntry);

						// Remove any image IDs that also belong to otherAd
						if (null != otherAd) {
							imageIdsToDelete.removeAll(otherAd.getImageIds());
						}
					}
				}

				// Remove any image IDs remaining in imageIdsToDelete
				_ExecutorServiceAdsWork.submit(new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						Logger.v(Area.COMM.value(), "AdManager: consumeAd() call() START");

						try {
							for (String imageId : imageIdsToDelete) {
								// Remove the image in the file storage
								_adImageCache.removeCacheEntry(imageId);
							}
						} catch (Exception e) {
							Logger.e(Area.COMM.value(), e, "AdManager: consumeAd() call() failed");
						} finally {
							Logger.v(Area.COMM.value(), "AdManager: consumeAd() call() FINISH");
						}

						return null;
					}
				});
			}
		}
	}

	/**
	 * Throws on a null or empty entry, and returns null when the stored JSON or its "images" array
	 * cannot be read.
	 */
	private Ad loadAdFromCacheEntry(CacheEntry entry) {
		if ((null == entry) || StringUtility.isNullOrEmpty(entry.getValue())) {
			throw new IllegalArgumentException("'entry' cannot be NULL and must contain a value");
		}

		Ad ad = null;

		try {
			ad = new Ad(new JSONObject(entry.getValue()), entry);

			ad.setImages(ad.getAdJson().getJSONArray("images"));
		} catch (JSONException e) {
			Logger.e(Area.STORAGE.value(), "AdManager: loadAdFromCacheEntry() Cache entry found with bad JSON [cache key: %1$s]", entry.getName());
		}

		return ad;
	}

	/**
	 * Takes a list of Ad objects, grabs all image assets required by the ad, and places them into the appropriate cache.
	 * @param ads
	 * @return whether the ad available callback was made
	 * @throws IllegalArgumentException
	 */
	private boolean updateAdsCache(List<Ad> ads, String currencyKey, OnAdAvailableListener adAvailableCallback) {
		// The target cache is chosen by currencyKey: "none" selects the non-incentivized cache,
		// and anything else the incentivized one.
		if ((ads == null) || (ads.size() <= 0)) {
			throw new IllegalArgumentException("'ads' can not be NULL or empty");
		} else if (StringUtility.isNullOrEmpty(currencyKey)) {
			throw new IllegalArgumentException("'currencyKey' can not be NULL or empty");
		}

		boolean callbackMade = false;
		BasicCache targetCache;

		if ("none".equals(currencyKey)) {
			// We should utilize the non-incentivized cache if currency key is 'none'
			targetCache = _nonIncentivizedCache;
		} else {
			targetCache = _incentivizedCache;
		}

		for (Ad ad : ads) {
			boolean updatedGlobal = false;

			try {
				List<JSONObject> newImageJson = new ArrayList<JSONObject>(2);

				for (String imageId : ad.getImageIds()) {
					boolean isIconImage = false;
					int imageWidth = _iconImageDefaultWidth;
					int imageHeight = _iconImageDefaultHeight;
					JSONArray imageArray = ad.getAdJson().getJSONArray("images");

					for (int i = 0; i < imageArray.length(); ++i) {
						String imageIdFromAd = imageArray.getJSONObject(i).getString("id");

						if (imageId.equalsIgnoreCase(imageIdFromAd)) {
							if ("ICON".equalsIgnoreCase(imageArray.getJSONObject(i).getString("type"))) {
								isIconImage = true;

								// An icon narrower than the default width keeps its source size. A wider icon is
								// shrunk to the default width, and its height is scaled by the same factor.

								int setWidth = imageArray.getJSONObject(i).getInt("width");
								int setHeight = imageArray.getJSONObject(i).getInt("height");

								// Example with a default of 64x64: a 128x96 icon becomes 64 wide
								// and (96/128)*64 = 48 high. A 50x40 icon keeps 50x40, and a 64x80
								// icon keeps 64x80. Heights are truncated toward zero by the int
								// cast.
								if (setWidth < _iconImageDefaultWidth) {
									imageWidth = setWidth;
								} else {
									imageWidth = _iconImageDefaultWidth;
								}

								// The image JSON is rewritten only when the icon was shrunk, so
								// the stored width and height always match the size requested from
								// the image service.
								if (imageWidth == setWidth) {
									// The image didn't get smaller, so it's height is unchanged as well
									imageHeight = setHeight;
								} else {
									// The image got smaller in both dimensions
									imageHeight = (int) (((float) setHeight / (float) setWidth) * imageWidth);

									// Update the image json with new width and height
									imageArray.getJSONObject(i).put("width", imageWidth);
									imageArray.getJSONObject(i).put("height", imageHeight);
								}
							}
						}
					}

					// An image already in the file cache is not downloaded again but is still
					// linked below. This lets ads that share an image reuse one file.
					if (_adImageCache.getCacheEntry(imageId) == null) {
						Operation imageOperation;

						// Get an image, which returns an Operation 
						if (isIconImage) {
							// Icons are requested at the resized dimensions
							imageOperation = ImageServiceProxy.getInstance().getImage(_commContext, imageId, imageWidth, imageHeight, true);
						} else {
							imageOperation = ImageServiceProxy.getInstance().getImage(_commContext, imageId, true);
						}

						// A null operation skips only this image, not the ad. The image is then
						// missing from the ad's rebuilt image list, and the ad is still cached.
						if (null == imageOperation) {
							// If the image operation is null, lets skip this image
							Logger.e(Area.COMM.value(), "AdManager: updateAdsCache() image service request failed for image ID '%1$s', skipping image", imageId);

							continue;
						} else {
							// The network flag is read from the operation before blocking on it.
							// It is OR-ed in, so one network failure stays recorded until the next
							// fetch resets the flags.
							_adFailureNetwork = _adFailureNetwork || RequestUtilities.isNetworkException(imageOperation.getException());
						}

						// Block until the image operation is complete
						Result imageResult = imageOperation.get();

						if (imageResult == null || !imageResult.isSuccessfulResponse()) {
							throw new IllegalStateException(String.format(Locale.US, "Failed to get image for image ID '%1$s'", imageId));
						}

						// Before we can add this AdImage to the cache, we've got to save it out to a file 
						if ((imageResult.getResponseBytes() != null) && (imageResult.getResponseBytes().length > 0)) {
							String fileExtension = null;

							// Let's use the content type header to determine the file extension for this image file
							if (imageResult.getHeaders() != null) {
								// Get the Content-Type headers, look for what type of image this is
								List<String> headerValues = imageResult.getHeaders().get("Content-Type");

								if (headerValues != null) {
									// The first PNG or JPEG Content-Type value decides the
									// extension. Any other image type throws, which causes the ad
									// to be skipped.
									for (String headerValue : headerValues) {
										if (headerValue.toLowerCase(Locale.US).contains("image/png")) {
											fileExtension = ".png";
											break;
										} else if (headerValue.toLowerCase(Locale.US).contains("image/jpeg") ||
												headerValue.toLowerCase(Locale.US).contains("image/jpg")) {
											fileExtension = ".jpeg";
											break;
										}
									}
								}
							}

							if (!StringUtility.isNullOrEmpty(fileExtension)) {
								// We know which extension we should use with the file, so lets generate the correct file name
								String fileName = String.format("%1$s%2$s", imageId, fileExtension);
								boolean wasUpdated = false;

								try {
									// Add the ad image to the image cache
									wasUpdated = _adImageCache.updateCache(
											imageId,
											fileName,
											imageResult.getResponseBytes(),
											ad.getCacheTTL(),
											null,
											null);
								} finally {
									// Set in finally so a storage exception also marks a storage
									// failure. The exception itself still propagates to the outer
									// catch, which then skips the ad.
									_adFailureStorage = _adFailureStorage || (!wasUpdated);
								}
							} else {
								throw new IllegalStateException(String.format(Locale.US, "Unsupported image type returned for image ID '%1$s' [must be PNG or JPEG]", imageId));
							}
						} else {
							throw new IllegalStateException(String.format(Locale.US, "Failed to get image data for image ID '%1$s'", imageId));
						}
					}

					// After all that work, we can finally add the image links to the ad!!
					JSONArray imagesArray = ad.getAdJson().getJSONArray("images");

					for (int i = 0; i < imagesArray.length(); ++i) {
						String imageIdFromAd = imagesArray.getJSONObject(i).getString("id");

						if (imageId.equalsIgnoreCase(imageIdFromAd)) {
							CacheEntry imageCacheEntry;

							// We have to get the cache entry associated with teh image, that contains
							// the URI that points to the actual file on disk.  Then, we have to set the
							// 'url' field to that URI.
							imageCacheEntry = _adImageCache.getCacheEntry(imageId);

							// Set the 'url' field, which is how the UI is going to reference the image files on disk
							imagesArray.getJSONObject(i).putOpt("url", imageCacheEntry.getValue());

							// Finally, add the image json to the new images
							newImageJson.add(imagesArray.getJSONObject(i));
						}
					}
				}

				// Replace the ad's images with the full image JSON objects, including their local 'url'
				ad.setImages(newImageJson);
			} catch (Exception e) {
				// Any exception while fetching, storing or linking one of this ad's images lands
				// here. The whole ad is then left out of the cache, while other ads in the list
				// are still processed.
				Logger.e(Area.COMM.value(), e, "AdManager: updateAdsCache() failed to get an image for ad %1$s, skipping ad", ad.getCacheKey());
				_adFailureAsset = true;

				HashMap<String, String> reportMetadataMap = new HashMap<String, String>(2);
				reportMetadataMap.put("ad.show_failure_code", this.resolveFailureCode(currencyKey));
				reportMetadataMap.put("ads.placement", "");

				// Report a beacon message for the ad not show
				BeaconManager
						.getInstance(_commContext.getApplicationContext())
						.initiateBeaconMessage(
								_commContext,
								BeaconMessage.BeaconType.AD_NOT_SHOWN,
								reportMetadataMap);

				// NOTE: since not all ad images are downloaded, don't write this ad to the cache.
				continue;
			}

			// Add this ad to the appropriate cache
			try {
				// The mapping below is added even if updateCache returns false.
				updatedGlobal = targetCache.updateCache(
						ad.getCacheKey(),
						ad.getAdJson().toString(),
						ad.getCacheTTL(),
						null,
						null);
			} finally {
				// If updateCache throws, updatedGlobal stays false, so the storage flag is set
				// before the exception leaves updateAdsCache and reaches fetchAds' catch.
				_adFailureStorage = _adFailureStorage || (!updatedGlobal);
			}

			// add inventory to key mapping
			_inventoryIdToCacheKey.put(ad.getAdInventoryId(), ad.getCacheKey());

			// If we callback object is defined, use it to get the ad available info to that external caller
			if ((null != adAvailableCallback) && (!callbackMade)) {
				// Fires at most once per fetch and only with true, as soon as one stored ad makes
				// an ad available. A false result is reported by fetchAds' finally block instead.
				try {
					boolean isAdAvailable = this.isAdAvailable(currencyKey);

					if (isAdAvailable) {
						Logger.v(Area.COMM.value(), "AdManager: updateAdsCache() making OnAdAvailableListener.onAdAvailable(%1$s) callback", isAdAvailable);
						adAvailableCallback.onAdAvailable(isAdAvailable);
						callbackMade = true;
					}
				} catch (Exception exception) {
					Logger.e(Area.COMM.value(), exception, "AdManager: updateAdsCache() OnAdAvailableListener.onAdAvailable() failed");
				}
			}
		}

		return callbackMade;
	}

	/**
	 * Performs a network request to retrieve the configured number of ads for `currencyKey`
	 * @param currencyKey The currency key (or 'none' for a non-incentivized ad)
	 * @return a List of Ads, or an empty list in the case of an error or no ads
	 * @throws IllegalArgumentException
	 */
	private List<Ad> requestAds(String currencyKey) {
		if (StringUtility.isNullOrEmpty(currencyKey)) {
			throw new IllegalArgumentException("'currencyKey' can not be NULL or empty");
		}

		List<Ad> ads = new ArrayList<Ad>();

		try {
			// Defaults to one ad when the directive is absent.
			int adCount = GetJarConfig
					.getInstance(_commContext, true)
					.getIntegerValue("ads.cache.ad_count", 1);

			Operation adsOperation;

			try {
				adsOperation = AdsServiceProxy.getInstance().getAds(_commContext, adCount, currencyKey, true);
			} catch (Exception e) {
				// Wrap this exception in a communication exception
				throw new CommunicationException(e);
			}

			if (null != adsOperation) {
				this._adFailureNetwork = this._adFailureNetwork || RequestUtilities.isNetworkException(adsOperation.getException());

				Result adsResult = adsOperation.get();

				if ((null != adsResult)) {
					if (adsResult.isSuccessfulResponse()) {
						// Get the ads json response
						JSONObject adsJson = adsResult.getResponseJson();

						// A response without "return" yields an empty list, which fetchAds treats
						// as nothing to cache.
						if ((null != adsJson) && adsJson.has("return")) {
							// Get the 'return' json
							JSONObject returnJson = adsJson.getJSONObject("return");

							// Get the 'virtual_currency' json
							JSONObject currencyJson = returnJson.getJSONObject("virtual_currency");

							// Get the 'result' json
							JSONArray adsJsonArray = returnJson.getJSONArray("result");

							// Currency fields are copied onto every ad so each cached ad carries
							// its currency. A missing field throws JSONException, which is
							// rethrown as CommunicationException.
							if ((null != adsJsonArray) && (adsJsonArray.length() > 0)) {
								for (int adArrayIndex = 0; adArrayIndex < adsJsonArray.length(); ++adArrayIndex) {
									// Get the ad JSON from the array
									JSONObject adJson = adsJsonArray.getJSONObject(adArrayIndex);

									// Add the currency fields to the ad
									adJson.put("virtual_currency_type", currencyJson.getString("type"));
									adJson.put("virtual_currency_key", currencyJson.getString("key"));
									adJson.put("virtual_currency_name", currencyJson.getString("name"));

									// No cache entry exists yet, so the Ad is built without one.
									Ad ad = new Ad(adJson, null);
									ads.add(ad);
								}
							}
						}
					} else {
						if ((null != adsResult.getErrorResponseSubcode()) && (adsResult.getErrorResponseSubcode().equalsIgnoreCase("currency_not_associated"))) {
							// The error code will be present if the currency was not associated to the app
							Logger.e(Area.CONFIG.value(), "The provided currency key (%1$s) is not associated with this application.", currencyKey);
						}
					}
				}
			}
		} catch (InterruptedException e) {
			// Wrap this exception in a communication exception
			throw new CommunicationException(e);
		} catch (ExecutionException e) {
			// Wrap this exception in a communication exception
			throw new CommunicationException(e);
		} catch (JSONException e) {
			throw new CommunicationException("AdManager: getAds() failed, recieved bad JSON response", e);
		}

		return ads;
	}

	/**
	 * Re-creates every cache and rebuilds the inventory map from unexpired entries. It runs at
	 * construction and again whenever auth reports a new account.
	 */
	private void setCacheInstances() {
		final List<String> imageIdsToDelete, imageIdsToKeep;

		// First lets get the current user's access ID, if there's no ID, we can't create caches
		if (StringUtility.isNullOrEmpty(AuthManager.getInstance().getUserAccessId())) {
			throw new IllegalStateException("User access ID cannot be NULL");
		}

		_adImageCache = new FileStorage(
				_commContext.getApplicationContext(),
				"ad_images",
				1);

		_incentivizedCache = new BasicCache(
				_commContext.getApplicationContext(),
				"incentivized_ads",
				1,
				true);

		_nonIncentivizedCache = new BasicCache(
				_commContext.getApplicationContext(),
				"non_incentivized_ads",
				1,
				true);

		_triggeredCache = new BasicCache(
				_commContext.getApplicationContext(),
				"triggered_ads",
				1,
				true);

		_inventoryIdToCacheKey.clear();
		imageIdsToDelete = new ArrayList<String>();
		imageIdsToKeep = new ArrayList<String>();

		// Lets check the incentivized cache for ads with expired TTLs and 
		// cache ad ids to avoid incorrectly deleting files from file storage
		List<CacheEntry> cachedEntries = _incentivizedCache.getAllCacheEntries();

		for (CacheEntry adEntry : cachedEntries) {
			Ad ad = loadAdFromCacheEntry(adEntry);

			if (ad != null) {
				// Expired ads are removed now, and their images are queued for deletion unless an
				// unexpired ad in either cache still lists them.
				if (adEntry.hasTtlExpired()) {
					// Add all of the images to be deleted
					imageIdsToDelete.addAll(ad.getImageIds());

					// Remove the entry from the cache
					_incentivizedCache.removeCacheEntry(adEntry.getName());
				} else {
					// Add all image ids from this non-expired ad
					imageIdsToKeep.addAll(ad.getImageIds());

					// add inventory to key mapping
					_inventoryIdToCacheKey.put(ad.getAdInventoryId(), ad.getCacheKey());
				}
			}
		}

		// Lets check the non-incentivized cache for ads with expired TTLs and 
		// cache ad ids to avoid incorrectly deleting files from file storage
		cachedEntries = _nonIncentivizedCache.getAllCacheEntries();

		for (CacheEntry adEntry : cachedEntries) {
			Ad ad = loadAdFromCacheEntry(adEntry);

			if (ad != null) {
				if (adEntry.hasTtlExpired()) {
					// Add all of the images to be deleted
					imageIdsToDelete.addAll(ad.getImageIds());

					// Remove the entry from the cache
					_nonIncentivizedCache.removeCacheEntry(adEntry.getName());
				} else {
					// Add all image ids from this non-expired ad
					imageIdsToKeep.addAll(ad.getImageIds());

					// add inventory to key mapping
					_inventoryIdToCacheKey.put(ad.getAdInventoryId(), ad.getCacheKey());
				}
			}
		}

		// Remove all of the images to keep from images to delete.  This ensures
		// that we don't accidentally delete a file that is still used by a
		// different ad
		imageIdsToDelete.removeAll(imageIdsToKeep);

		// File deletion runs on the shared single worker thread, after any ads work already
		// queued.
		_ExecutorServiceAdsWork.submit(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				Logger.v(Area.COMM.value(), "AdManager: setCacheInstances() call() START");

				try {
					for (String imageId : imageIdsToDelete) {
						// Remove the image in the file storage
						_adImageCache.removeCacheEntry(imageId);
					}
				} catch (Exception e) {
					Logger.e(Area.COMM.value(), e, "AdManager: setCacheInstances() call() failed");
				} finally {
					Logger.v(Area.COMM.value(), "AdManager: setCacheInstances() call() FINISH");
				}

				return null;
			}
		});
	}

	private String resolveFailureCode(String currencyKey) {
		String failureCode = null;

		// Failure flags outrank cache inspection. Network failure plus asset failure gives
		// could_not_fetch_ad_asset, and network failure alone gives could_not_fetch_ad_definition.
		// Without a network failure, a storage failure gives could_not_store, and an asset failure
		// alone gives ad_assets_unavailable. Every path assigns a code, so the result is never
		// null.
		if (this._adFailureAsset || this._adFailureNetwork || this._adFailureStorage) {
			if (this._adFailureNetwork) {
				if (this._adFailureAsset) {
					failureCode = "could_not_fetch_ad_asset";
				} else {
					failureCode = "could_not_fetch_ad_definition";
				}
			} else {
				if (this._adFailureStorage) {
					failureCode = "could_not_store";
				} else {
					failureCode = "ad_assets_unavailable";
				}
			}
		} else {
			BasicCache targetCache;

			if ("none".equals(currencyKey)) {
				// We should utilize the non-incentivized cache if currency key is 'none'
				targetCache = this._nonIncentivizedCache;
			} else {
				targetCache = this._incentivizedCache;
			}

			ArrayList<CacheEntry> cachedAds = targetCache.getAllCacheEntries();

			// Reached only when no failure flag is set.
			if (cachedAds.size() <= 0) {
				// There aren't any cached ad definitions
				failureCode = "ad_definitions_unavailable";
			} else {
				int totalExpired = 0;
				CacheEntry entry;

				for (int i = 0; i < cachedAds.size(); ++i) {
					entry = cachedAds.get(i);

					if (entry.hasTtlExpired()) {
						++totalExpired;
					}
				}

				// Reached when some entries are unexpired but none were usable, for example all
				// SHOWN or TRIGGERED. That case is reported the same as an empty cache.
				if (cachedAds.size() == totalExpired) {
					// All of the ad definitions are expired
					failureCode = "ads_expired";
				} else {
					// Some ad definitions haven't expired, but none of them could be used
					failureCode = "ad_definitions_unavailable";
				}
			}
		}

		return failureCode;
	}
}
