package org.davic.net.tuning;

/**
 * Base of the exceptions of the network interface API.
 */
public class NetworkInterfaceException extends Exception {
	public NetworkInterfaceException() {
	}

	public NetworkInterfaceException(String reason) {
		super(reason);
	}
}
