package org.davic.net.tuning;

/**
 * Sent when a network interface starts tuning.
 */
public class NetworkInterfaceTuningEvent extends NetworkInterfaceEvent {
	public NetworkInterfaceTuningEvent(NetworkInterface ni) {
		super(ni);
	}
}
