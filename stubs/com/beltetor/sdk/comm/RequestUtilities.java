// Part of the ads SDK that no registry serves, written from its caller (AdManager).
package com.beltetor.sdk.comm;

import java.io.IOException;

public final class RequestUtilities {

	private RequestUtilities() {
	}

	/**
	 * Whether the exception, or one of its causes, is an I/O failure of the connection.
	 */
	public static boolean isNetworkException(Exception exception) {
		for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
			if (cause instanceof IOException) {
				return true;
			}
		}

		return false;
	}

}
