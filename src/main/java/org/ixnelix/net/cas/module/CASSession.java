package org.ixnelix.net.cas.module;

import org.davic.net.tuning.NetworkInterface;

/**
 * A CA session used for descrambling.
 */
public interface CASSession
{
	/**
	 * CASSession type value 1, for live presentation (display).
	 */
	static final int	TYPE_PRESENTATION	= 1;

	/**
	 * CASSession type value 2, for recording.
	 */
	static final int	TYPE_RECORDING		= 2;

	/**
	 * CASSession type value 4, for buffered presentation.
	 */
	static final int TYPE_BUFFERING        = 4;
	  
	/**
	 * In TXCasSession this is the interface given at construction, which CASModuleProxy always
	 * sets to null. Type values are 1, 2 and 4.
	 */
	NetworkInterface getNetworkInterface();
	/**
	 * Returns the CASSession type, one of the constants
	 * TYPE_PRESENTATION, TYPE_RECORDING, TYPE_BUFFERING.
	 * 
	 */
	int getType();

	/**
	 * Returns the ServiceContext associated with the CASSession instance.
	 */
	Object getServiceContext();

	/**
	 * Returns the service associated with the CASSession.
	 */
	Object getAssociatedService();
}
