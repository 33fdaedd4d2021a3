package org.ixnelix.broadcast.dvb.si;

import java.util.Date;

import org.davic.net.dvb.DvbLocator;

/**
 *
 * This class represents a program event. This class is used to search information
 * relative to a single broadcasted program. It is used to look up a service's
 * future and present event times as well as the scheduled events.
 */

public interface SIEvent extends SICommonInformation {

	/**
	 * Identifies the service that carries this event. The original network, TS and service ids
	 * below are also available one by one.
	 */
	public DvbLocator getDvbLocator();

	/**
	 * Retrieve the original network ID field from EIT PF of the event.
	 *
	 * @return The event original network ID.
	 */
	public int getOriginalNetworkID();

	/**
	 * Retrieve the TS ID field from EIT PF of the event.
	 *
	 * @return The event TS ID.
	 */
	public int getTransportStreamID();

	/**
	 * Retrieve the service ID field from EIT PF of the event.
	 *
	 * @return The event service ID.
	 */
	public int getServiceID();

	/**
	 * Retrieve the event ID field from EIT PF of the event.
	 *
	 * @return The event's event ID.
	 */
	public int getEventID();

	/**
	 * Retrieve the Start Time field from EIT PF of the event.
	 *
	 * @return The event's Start Time field.
	 */
	public Date getStartTime();

	/**
	 * Get the duration of the event.
	 * @return The event duration.
	 */
	public long getDuration();

	/**
	 * Located the end time of this event.
	 * @return The end time of this event.
	 */
	public Date getEndTime();

	/**
	 * Retrieve the RunningStatus field from EIT PF of the event.
	 *
	 * @return The event's RunningStatus field.
	 */
	public byte getRunningStatus();
	
	/**
	 * Retrieve the FreeCAMode field from EIT PF of the event.
	 *
	 * @return The event's FreeCAMode field.
	 *
	 */
	public boolean getFreeCAMode();

	/**
	 * This method gets the name of the event.
	 * @return The name of the EIT PF event.
	 */
	public String getEventName();

	/**
	 * This method gets the abbreviated name of the event.
	 * @return The abbreviated name of the EIT PF event.
	 */
	public String getShortEventName();

	/**
	 * This method gets the description of the event.
	 * @return The description of the EIT PF event.
	 */
	public String getEventDescription();

	/**
	 * This method returns the bytes which represent the content categories and user categories of the
	 * event.
	 * 
	 * @return an array containing the bytes of the content categories and user categories.
	 */
	public byte[] getNibbles();
};
