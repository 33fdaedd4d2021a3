package org.davic.net;

/**
 * Thrown when a locator does not point to a valid entity.
 */
public class InvalidLocatorException extends Exception {
	public InvalidLocatorException() {
	}

	public InvalidLocatorException(String reason) {
		super(reason);
	}
}
