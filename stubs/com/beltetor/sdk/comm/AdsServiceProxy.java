// Stand-in for the ads SDK's ad service (no registry serves the SDK, and its servers can't be reached): it
// answers with the ads a caller put on it for a currency.
package com.beltetor.sdk.comm;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ads service: for a currency it knows it answers
 * {"return": {"virtual_currency": {"type", "key", "name"}, "result": [ads]}}; for any other, an
 * error with subcode "currency_not_associated".
 */
public class AdsServiceProxy {

	private static final AdsServiceProxy _Instance = new AdsServiceProxy();

	/** Currency key to the currency's JSON. */
	private final Map<String, JSONObject> _currencies = new HashMap<String, JSONObject>();
	/** Currency key to its ads, in the order they were added. */
	private final Map<String, List<JSONObject>> _ads = new HashMap<String, List<JSONObject>>();

	private AdsServiceProxy() {
	}

	public static AdsServiceProxy getInstance() {
		return _Instance;
	}

	/**
	 * Puts ads on the service for the currency (key "none" for non-incentivized ads), making the
	 * currency known.
	 */
	public static void addAds(String currencyKey, String currencyType, String currencyName, JSONObject... ads) throws JSONException {
		synchronized (_Instance) {
			JSONObject currency = new JSONObject()
					.put("type", currencyType)
					.put("key", currencyKey)
					.put("name", currencyName);

			_Instance._currencies.put(currencyKey, currency);

			if (!_Instance._ads.containsKey(currencyKey)) {
				_Instance._ads.put(currencyKey, new ArrayList<JSONObject>());
			}

			for (JSONObject ad : ads) {
				_Instance._ads.get(currencyKey).add(new JSONObject(ad.toString()));
			}
		}
	}

	/**
	 * Asks for up to count ads for the currency.
	 * @param retry whether the service's client retries a failed request; nothing fails here
	 */
	public Operation getAds(CommContext commContext, final int count, final String currencyKey, boolean retry) {
		return new Operation(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				JSONObject body;
				int statusCode;

				synchronized (_Instance) {
					JSONObject currency = _currencies.get(currencyKey);

					if (currency == null) {
						statusCode = 400;
						body = new JSONObject().put("error", new JSONObject()
								.put("subcode", "currency_not_associated")
								.put("message", "Currency " + currencyKey + " is not associated with this application"));
					} else {
						JSONArray result = new JSONArray();
						List<JSONObject> ads = _ads.get(currencyKey);

						for (int i = 0; (i < ads.size()) && (i < count); ++i) {
							result.put(new JSONObject(ads.get(i).toString()));
						}

						statusCode = 200;
						body = new JSONObject().put("return", new JSONObject()
								.put("virtual_currency", new JSONObject(currency.toString()))
								.put("result", result));
					}
				}

				return new Result(statusCode, null, body.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
	}
}
