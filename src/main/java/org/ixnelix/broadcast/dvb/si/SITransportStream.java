package org.ixnelix.broadcast.dvb.si;

import org.davic.net.dvb.DvbLocator;
import org.ixnelix.broadcast.dvb.tuning.TuningParameters;

/** This interface represents a transport stream.
 * The TS is a collection of services.
 *
 */

public interface SITransportStream extends SICommonInformation {
	/**
	 * Returns the bouquet ID from the BAT (may be null).
	 *
	 * @return An array of bouquet IDs.
	 */
	public int [] getBouquetID();

	/**
	 * The getDvbLocator method returns the DvbLocator associated with the current transport stream.
	 *
	 * @return the locator
	 */
	public DvbLocator getDvbLocator();

	/**
	 * Retrieve the Original Network ID of the transport stream.
	 *
	 * @return The original network ID of the transport stream.
	 */
	public int getOriginalNetworkID();

	/**
	 * Retrieve the ID of the transport stream.
	 *
	 * @return The TS ID.
	 */
	public int getTransportStreamID();

	/**
	 * Retrieve all the services that are carried on the TS.  This list includes
	 * all those services that are not currently running
	 *
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @param someDescriptorTags Optional list of tags indicating the specific
	 *        descriptors to be searched for when issdding the request. If null, no
	 *        restriction will be made based on descriptor tags, and all
	 *        descriptors should be included when data is returned.
	 * @return An SIRequest for this request
	 *
	 */
	public SIRequest retrieveServices(Object appData, SIRetrieveListener receiver, short [] someDescriptorTags) throws IllegalArgumentException;

	/**
	 * Retrieve all services that are currently running on the TS.
	 *
	 * @return A list of SiService's
	 */
	public SIService [] listServices();

	/**
	 * Retrieves the tuning information of the transport stream.
	 *
	 * @return The tuning parameters.
	 *
	 */
	public TuningParameters getTuningParameters();
};
