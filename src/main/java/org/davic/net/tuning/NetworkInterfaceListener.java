package org.davic.net.tuning;

/**
 * Hears the tuning events of a network interface.
 */
public interface NetworkInterfaceListener {
	public void receiveNIEvent(NetworkInterfaceEvent evt);
}
