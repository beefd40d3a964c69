package com.telvinix;

/**
 * Raised when a module or the settings can't be loaded.
 */
public class TelvinixException extends Exception {
	private static final long serialVersionUID = 1L;
}
