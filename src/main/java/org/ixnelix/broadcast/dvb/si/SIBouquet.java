package org.ixnelix.broadcast.dvb.si;

import org.davic.net.dvb.DvbLocator;

/**
 *
 * This class represents a Bouquet. The Bouquet is comprised of a list of services, which may
 * have multiple instances on different transport streams. The bouquet can be used
 * to look up service information relative to the different TS which have services
 * witht he Bouquet. This class provides information on the name of the bouquet and
 * the list of services (in particular the locators for the services) contained in
 * the Bouquet.
 *
 */
public interface SIBouquet extends SICommonInformation {

	/**
	 * The numeric id of this bouquet. The name getters below give its long and short names.
	 */
	public int getBouquetID();
	public String getBouquetName();
	public String getShortBouquetName();
	/**
	 * Expects a locator of the kind returned by getServiceLocators(). That list is the way to find
	 * which services this bouquet holds.
	 */
	public SIService getService(DvbLocator locator);
	/**
	 * This method will launch a retrieving request for the Transport Streams
	 * which have this bouquet in common (i.e., if the service is present
	 * on those Transport Streams). When the result of the search is available,
	 * the receiver object will be called by a
	 * SISuccessRetrieveEvent or a SIFailureRetrieveEvent.
	 *
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @param someDescriptorTags Optional list of tags indicating the
	 *            specific descriptors to be searched for when issdding
    * the request.  If null, no restriction will be made based on
    * descriptor tags, and all descriptors should be included
    * when data is returned.
 	 *
	 * @return A SIRequest object for this request
	 *
	 */
	public SIRequest retrieveTransportStreams(Object appData, SIRetrieveListener receiver, short[] someDescriptorTags) throws IllegalArgumentException;

	/**
	 * This method will return a list of service locators (as in getService) so
	 * that getService may be invoked from this object.
	 */
	public DvbLocator [] getServiceLocators();

};
