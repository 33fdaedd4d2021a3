package org.davic.net.tuning;

import org.davic.resources.ResourceStatusEvent;

/**
 * NetworkInterfaceReservedEvent: Indicates the network interface has been reserved.
 *
 * @see org.davic.net.tuning.NetworkInterfaceReleasedEvent
 */
public class NetworkInterfaceReservedEvent extends ResourceStatusEvent {
	public NetworkInterfaceReservedEvent(Object ni){
		super(ni);
	}
	/**
	 * Always returns null, whatever object was passed to the constructor.
	 */
	@Override
	public Object getSource(){
		return null;
	}
}
