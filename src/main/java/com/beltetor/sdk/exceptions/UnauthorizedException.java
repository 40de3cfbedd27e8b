/*
 * A GetjarException subtype that can be built with or without a detail message.
 */
package com.beltetor.sdk.exceptions;

import com.beltetor.sdk.GetjarException;

public class UnauthorizedException extends GetjarException {

	public UnauthorizedException() {
	}

	public UnauthorizedException(String detailMessage) {
		super(detailMessage);
	}

}
