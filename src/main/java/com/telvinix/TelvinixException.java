package com.telvinix;

/**
 * Thrown when a tool, the settings or the resource download cannot be set up.
 */
public class TelvinixException extends Exception {

	private static final long serialVersionUID = 1L;

	public TelvinixException() {
	}
}
