// Part of the ads SDK that no registry serves, written from its caller (AdManager.requestAds).
package com.beltetor.sdk.exceptions;

import com.beltetor.sdk.GetjarException;

/**
 * A request to a service failed or answered with something unreadable.
 */
public class CommunicationException extends GetjarException {

	public CommunicationException(Throwable cause) {
		super(cause);
	}

	public CommunicationException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

}
