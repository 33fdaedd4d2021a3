package org.ixnelix.net.cas.module;

/**
 * Registration is keyed by system id and listener, so unregister with the same pair that was
 * registered.
 */
public interface CATNotifier {
	/**
	 * registers a listener to the CAS system id.
	 * @param systemId CaSystemID to be notified
	 * @param l CATListener
	 */
	void registerCATListener(int systemId, CATListener l);
	
	/**
	 * unregisters the CATListener with the CAS system id.
	 * @param systemId CaSystemID to be removed
	 * @param l CATListener to be removed
	 */
	void unregisterCATListener(int systemId, CATListener l);
}
