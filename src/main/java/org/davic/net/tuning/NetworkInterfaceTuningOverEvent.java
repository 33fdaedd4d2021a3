package org.davic.net.tuning;

/**
 * Sent when a network interface has finished tuning: status 0 when it succeeded, 1 when it failed.
 */
public class NetworkInterfaceTuningOverEvent extends NetworkInterfaceEvent {
	int status;

	public NetworkInterfaceTuningOverEvent(NetworkInterface ni, int status) {
		super(ni);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
