package org.ixnelix.broadcast.dvb.si;

/**
 * Hears the result of an asynchronous SI retrieval.
 */
public interface SIRetrieveListener {
	public void postEvent(SIRetrieveEvent event);
}
