package org.ixnelix.broadcast.dvb.si;

import java.util.Date;

import org.davic.net.dvb.DvbLocator;

/**
 * This interface represents a service. A Service is a collection of events that run concurrently on a TS.
 * At any given time a service corresponds to a single MPEG data stream on a TS.
 *
 */

public interface SIService extends SICommonInformation {

	/**
	 * The getDvbLocator method returns the DvbLocator associated with the current SIService.
	 *
	 * @return the locator
	 */
	public DvbLocator getDvbLocator();

	/**
	 * Retrieve the Original Network ID field from SDT/NIT of the service.
	 *
	 * @return The original network ID of the service.
	 */
	public int getOriginalNetworkID();

	/**
	 * Retrieve the transport stream ID of the service.
	 *
	 * @return The TS ID associated with the service.
	 */
	public int getTransportStreamID();

	/**
	 * Retrieve the Service ID of the service.
	 *
	 * @return The service ID of the service.
	 */
	public int getServiceID();

	/**
	 * Retrieve the Service Type field from SDT of the service.
	 * Value can be one of the following:
	 *  - RESERVED
	 *  - SERVICE_TYPE_DIGITAL_TELEVISION
	 *  - SERVICE_TYPE_DIGITAL_RADIO_SOUND
	 *  - SERVICE_TYPE_TELETEXT
	 *  - SERVICE_TYPE_NVOD_REFERENCE
	 *  - SERVICE_TYPE_NVOD_TIME_SHIFTED
	 *  - SERVICE_TYPE_MOSAIC
	 *  - SERVICE_TYPE_DATA_BROADCAST
	 *  - SERVICE_TYPE_NGB_APPLICATION
	 * @return The service type (from SDT) of the service.
	 */
	public short getServiceType();

	/**
	 * Get the service channel number (from NIT).
	 *
	 * @return the service channel number.
	 */
	public int getChannelNumber();

	/**
	 * Retrieves the Service Name field from SDT of the service.
	 *
	 * @return The service name (from SDT) of the service.
	 */
	public String getServiceName();

	/**
	 * Retrieves the Short Service Name field from SDT of the service.
	 *
	 * @return The service short name (from SDT) of the service.
	 */
	public String getShortServiceName();

	/**
	 * This field retrieves a string specifying the name of Provider.
	 *
	 * @return the provider name of the service.
	 */
	public String getServiceProviderName();

	/**
	 * This field retrieves a string specifying the short name of Provider.
	 *
	 * @return the short provider name of the service.
	 */
	public String getShortServiceProviderName();

	/**
	 * Retrieve the EITScheduleFlag field from SDT of the service.
	 *
	 * @return The services' EITScheduleFlag.
	 */
	public boolean getEITScheduleFlag();

	/**
	 * Retrieve the EITPresentFollowingFlag field from SDT of the service.
	 *
	 * @return The services' EITPresentFollowingFlag.
	 */
	public boolean getEITPresentFollowingFlag();

	/**
	 * Retrieve the RunningStatusflag field from SDT of the service.
	 *
	 * @return The services' RunningStatus.
	 */
	public byte getRunningStatus();

	/**
	 * Retrieve the FreeCAMode field from SDT of the service.
	 *
	 * @return The services' FreeCAMode.
	 */
	public boolean getFreeCAMode();

	/**
	 * Retrieves the PCR PID of the service.
	 *
	 * @return The service's PCR PID.
	 */
	public int getPcrPID();

	/**
	 * Returns the private descriptor data of the service.
	 *
	 * @return the private descriptor data of the service.
	 */
	public Object getPrivDrs();

	/**
	 * Get the service category of the service.
	 * see SIServiceCategory
	 *
	 * @return the service category of the service
	 */
	public int getServiceCategory();

	/**
	 * This method retrieves any PresentEvent for that Service. These allow for the
	 * status shown in a similar fashion to the events shown on an EITs present and
	 * following event for the specific service. Following the call, the returned
	 * SIEvent will contain zero, or one SIEvent objects in the present event
	 * arrays.
	 *
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @param someDescriptorTags Optional list of tags indicating the specific
	 *        descriptors to be searched for when issdding the request. If null, no
	 *        restriction will be made based on descriptor tags, and all
	 *        descriptors should be included when data is returned.
	 * @return An SIRequest for this request.
	 *
	 */
	public SIRequest retrievePresentEvent(Object appData, SIRetrieveListener receiver,
			short [] someDescriptorTags) throws IllegalArgumentException;

	/**
	 * This method retrieves any FollowingEvents for that Service. These allow for
	 * the status shown in a similar fashion to the events shown on an EITs present
	 * and following event for the specific service. Following the call, the
	 * returned SIEvent will contain zero, or one SIEvent objects in the following
	 * event arrays.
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
	public SIRequest retrieveFollowingEvent(Object appData, SIRetrieveListener receiver,
			short [] someDescriptorTags) throws IllegalArgumentException;

	/**
	 * This method retrieves any ScheduledEvents for that Service within the
	 * given time interval.
	 *
	 * @param dataSource The data to be retrieved.
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @param someDescriptorTags Optional list of tags indicating the specific
	 *        descriptors to be searched for when issdding the request. If null, no
	 *        restriction will be made based on descriptor tags, and all
	 *        descriptors should be included when data is returned
	 * @param startTime The start time of the SI time interval for which the
	 *        Events are requested.
	 * @param endTime The end time of the SI time interval for which the Events
	 *        are requested.
	 * @return An SIRequest for this request.
	 *
	 */
	public SIRequest retrieveScheduledEvents(short dataSource, Object appData, SIRetrieveListener receiver, short [] someDescriptorTags, Date startTime, Date endTime)
			throws IllegalArgumentException, InvalidPeriodException;

	/**
	 * Retrieves the elements of a PMT table for this service.
	 *
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @param someDescriptorTags Optional list of tags indicating the specific
	 *        descriptors to be searched for when issdding the request. If null, no
	 *        restriction will be made based on descriptor tags, and all
	 *        descriptors should be included when data is returned.
	 * @return An SIRequest for this request.
	 *
	 */
	public SIRequest retrieveElementaryStreams(Object appData, SIRetrieveListener receiver,
			short [] someDescriptorTags) throws IllegalArgumentException;
};
