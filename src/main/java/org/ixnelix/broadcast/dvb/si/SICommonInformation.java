package org.ixnelix.broadcast.dvb.si;

/** This interface is the parent interface of all SI information access interfaces.
 * It contains short description of the SI information as well as
 * constants used to parameterize SI requests and access the SI descriptors.
 *
 */
public interface SICommonInformation {
	/**
	 * Interface fields are implicitly static and final. These three are short so they can be
	 * passed straight to the short dataSource parameter of SIService.retrieveScheduledEvents.
	 */
	public final short FROM_CACHE_ONLY = 0;
	public final short FROM_CACHE_OR_STREAM = 1;
	public final short FROM_STREAM_ONLY = 2;

	/**
	 * The values getType() returns. Each SI kind has its own value from 0 to 6, so they can be
	 * compared or switched on directly.
	 */
	public final int SI_BOUQUET = 0;
	public final int SI_NETWORK = 1;
	public final int SI_SERVICE = 2;
	public final int SI_TS = 3;
	public final int SI_ES = 4;
	public final int SI_EVENT = 5;
	public final int SI_TIME = 6;

	/**
	 * Get the type of SI information
	 * @return The type of SI information
	 */
	public int getType();

	/**
	 * Retrieve all the descriptors linked to an object.
	 *
	 * @return An array containing all the descriptors parsed from the SI tables
	 */
	public SIDescriptor [] getDescriptors();

	/**
	 * Retrieve the SIDatabase instance linked to this object.
	 *
	 * @return The SIDatabase instance linked to this object.
	 */
	public SIDatabase getSIDatabase();

};
