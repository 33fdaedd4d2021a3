package org.davic.net.dvb;

import org.davic.net.InvalidLocatorException;
import org.davic.net.TransportDependentLocator;

/**
 * 绑定到某个网络(network_id)的DVB定位器.
Modifier and Type 方法和说明
1.
int 
getNetworkId()
返回 network_id,目前总是返回0
 */
public class DvbNetworkBoundLocator extends DvbLocator implements TransportDependentLocator{

	/**
	 * 构造器,目前忽略参数,以onid=1,tsid=1构造
	 * @param unboundLocator
	 * @param networkId
	 */
	public DvbNetworkBoundLocator(DvbLocator unboundLocator, int networkId)
	throws InvalidLocatorException{
		super(1,1);
	}

	public int getNetworkId(){
		return 0;
	};

}
