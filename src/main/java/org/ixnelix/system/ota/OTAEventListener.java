package org.ixnelix.system.ota;

/**
 * Hears the over-the-air upgrade notices.
 */
public interface OTAEventListener {
	public void processEvent(OTAEvent event);
}
