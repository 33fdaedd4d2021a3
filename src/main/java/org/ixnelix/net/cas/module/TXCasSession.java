/*
 * Minimal CASSession holding only a network interface and a type fixed at construction; its
 * service context and associated service are always null.
 */
package org.ixnelix.net.cas.module;

import org.davic.net.tuning.NetworkInterface;

public class TXCasSession implements CASSession
{
	private NetworkInterface mNetworkInterface;
	private int mType;

	public TXCasSession(NetworkInterface nwif, int type)
	{
		this.mNetworkInterface = nwif;
		this.mType = type;
	}

	public Object getAssociatedService()
	{
		return null;
	}

	public NetworkInterface getNetworkInterface()
	{
		return mNetworkInterface;
	}

	public int getType()
	{
		return mType;
	}

	public Object getServiceContext()
	{
		return null;
	}

}
