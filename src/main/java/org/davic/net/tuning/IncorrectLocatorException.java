package org.davic.net.tuning;

/**
 * Thrown when a locator does not identify a transport stream.
 */
public class IncorrectLocatorException extends NetworkInterfaceException {
	public IncorrectLocatorException() {
	}

	public IncorrectLocatorException(String reason) {
		super(reason);
	}
}
