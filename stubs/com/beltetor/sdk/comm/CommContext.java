// Part of the ads SDK that no registry serves, written from its callers (AdManager and the service proxies).
package com.beltetor.sdk.comm;

import android.content.Context;

/**
 * The application context the SDK's requests run in.
 */
public class CommContext {

	private final Context _applicationContext;

	public CommContext(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("'context' can not be NULL");
		}

		_applicationContext = context.getApplicationContext();
	}

	public Context getApplicationContext() {
		return _applicationContext;
	}

}
