/*
 * Holds a service's transport stream and service id (-1 when unset); the elementary-stream lookups
 * here return null and are overridden in DvbService.
 */
package org.davic.mpeg;

public class Service {
	protected TransportStream ts = null;

	protected int serviceId = -1;

	protected Service() {
	}

	protected Service(TransportStream ts, int serviceId) {
		this.ts = ts;
		this.serviceId = serviceId;
	}

	public TransportStream getTransportStream() {
		return ts;
	}

	public int getServiceId() {
		return serviceId;
	}

	public ElementaryStream retrieveElementaryStream(int pid) {
		return null;
	}

	public ElementaryStream[] retrieveElementaryStreams() {
		return null;
	}
}
