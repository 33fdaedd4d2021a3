package org.davic.net.tuning;

/**
 * The NetworkInterface Events are posted by NetworkInterface implementations for all NIStatusListeners whenever one of the followingchanges arise:<br>
 *    * tuning operation succeeds	  *  tuning operations fails. 

 *
 *
 */
public class NetworkInterfaceEvent {
	Object networkInterface;
	public NetworkInterfaceEvent(Object ni){
		// The source must not be null. It is kept as given and returned by getSource.
		if(ni==null)throw new NullPointerException();
		this.networkInterface=ni;
	}
	public Object getSource(){
		return networkInterface;
	}
}
