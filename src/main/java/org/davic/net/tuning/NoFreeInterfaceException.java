package org.davic.net.tuning;

/**
 * Thrown when no network interface is free to reserve.
 */
public class NoFreeInterfaceException extends NetworkInterfaceException {
	public NoFreeInterfaceException(String reason) {
		super(reason);
	}
}
