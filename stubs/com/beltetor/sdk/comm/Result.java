// Part of the ads SDK that no registry serves, written from its callers (AdManager, the service proxies).
package com.beltetor.sdk.comm;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service's answer: HTTP status, headers (names in any case) and body. An error body is
 * {"error": {"subcode": ..., "message": ...}}.
 */
public class Result {

	private final int _statusCode;
	private final Map<String, List<String>> _headers;
	private final byte[] _responseBytes;

	public Result(int statusCode, Map<String, List<String>> headers, byte[] responseBytes) {
		_statusCode = statusCode;
		_headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
		if (headers != null) {
			_headers.putAll(headers);
		}
		_responseBytes = responseBytes;
	}

	public boolean isSuccessfulResponse() {
		return (_statusCode >= 200) && (_statusCode < 300);
	}

	/**
	 * The body as JSON, or null when there is none.
	 */
	public JSONObject getResponseJson() throws JSONException {
		if ((_responseBytes == null) || (_responseBytes.length == 0)) {
			return null;
		}

		return new JSONObject(new String(_responseBytes, StandardCharsets.UTF_8));
	}

	/**
	 * The error's subcode, or null for a success or a body without one.
	 */
	public String getErrorResponseSubcode() {
		if (this.isSuccessfulResponse()) {
			return null;
		}

		try {
			JSONObject body = this.getResponseJson();
			JSONObject error = (body == null) ? null : body.optJSONObject("error");

			return (error == null) ? null : error.optString("subcode", null);
		} catch (JSONException e) {
			return null;
		}
	}

	public Map<String, List<String>> getHeaders() {
		return _headers;
	}

	public byte[] getResponseBytes() {
		return _responseBytes;
	}

}
