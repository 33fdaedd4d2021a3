package org.ixnelix.broadcast.dvb.si;

/** This interface lists the values of Service Category. Possible values are :
 *	- SERVICE_CATEGORY_RESERVED
 *	- SERVICE_CATEGORY_AV
 */
public interface SIServiceCategory {
	/**
	 * getServiceCategory() returns int, and these short constants widen to int for comparison.
	 */
	public final short SERVICE_CATEGORY_RESERVED = 0x00;
	public final short SERVICE_CATEGORY_AV = 0x01;
};
