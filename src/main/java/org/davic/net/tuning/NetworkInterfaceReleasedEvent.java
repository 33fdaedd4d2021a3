package org.davic.net.tuning;

import org.davic.resources.ResourceStatusEvent;

/**
 * NetworkInterfaceReleasedEvent: Indicates the network interface has released.
 *
 */
public class NetworkInterfaceReleasedEvent extends ResourceStatusEvent{
	public NetworkInterfaceReleasedEvent(Object ni){
		super(ni);
	}
	/**
	 * Always returns null, not the object given to the constructor.
	 */
	@Override
	public Object getSource(){
		return null;
	}
}
