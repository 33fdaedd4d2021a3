package org.ixnelix.broadcast.dvb.si;

/**
 * An asynchronous SI request; it can be cancelled until its listener was called.
 */
public interface SIRequest {
	public void cancelRequest();
}
