package org.davic.net.tuning;

/**
 * Thrown when the caller does not own the network interface.
 */
public class NotOwnerException extends NetworkInterfaceException {
	public NotOwnerException() {
	}
}
