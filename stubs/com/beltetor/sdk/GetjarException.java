// Part of the ads SDK that no registry serves, written from its callers (AdManager, UnauthorizedException,
// CommunicationException): the SDK's base exception, unchecked since it leaves methods without a throws clause.
package com.beltetor.sdk;

/**
 * Base of every exception the ads SDK throws.
 */
public class GetjarException extends RuntimeException {

	public GetjarException() {
	}

	public GetjarException(String detailMessage) {
		super(detailMessage);
	}

	public GetjarException(Throwable cause) {
		super(cause);
	}

	public GetjarException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

}
