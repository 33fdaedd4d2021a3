package org.davic.net.tuning;

/**
 * Thrown when no network interface can reach the wanted transport stream.
 */
public class StreamNotFoundException extends NetworkInterfaceException {
	public StreamNotFoundException() {
	}
}
