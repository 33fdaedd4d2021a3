/*
 * Callback delivering a CA descriptor together with a network interface.
 */
package org.ixnelix.net.cas.module;

import org.davic.net.tuning.NetworkInterface;

public interface CATListener {
	/**
	 * call-back method for CATListener 
	 */
	void catUpdate(CADescriptor cad, NetworkInterface nwif);
}
