package org.ixnelix.broadcast.dvb.si;

import org.davic.net.dvb.DvbLocator;

/**
 * This class represents a Network. The Network is comprised of a collection of Transport Streams,
 * each of which may contain multiple Services. The Network is specified through
 * signaling on another Transport Stream (through the NIT table). This class
 * provides information on the logical name of the network and provides locators
 * to the services in the network.
 *
 */
public interface SINetwork extends SICommonInformation {
	public int getNetworkID();
	public String getNetworkName();
	public String getShortNetworkName();
	/**
	 * Asynchronous: the result reaches receiver, while listTransportStreams() returns its streams
	 * directly.
	 */
	public SIRequest retrieveTransportStreams(Object appData, SIRetrieveListener receiver, short [] someDescriptorTags) throws IllegalArgumentException;
	public SIService getService(DvbLocator locator);
	/**
	 * Locators from this list can be passed to getService above.
	 */
	public DvbLocator[] getServicesLocators();
	public SITransportStream[] listTransportStreams();
};
