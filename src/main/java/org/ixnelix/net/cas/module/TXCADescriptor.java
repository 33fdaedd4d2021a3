/*
 * Holds a CA system id, a PID and private bytes fixed at construction; the array is stored and
 * returned as given, not copied.
 */
package org.ixnelix.net.cas.module;

public class TXCADescriptor implements CADescriptor
{
	private int mCASystemId;
	private int mPid;
	private byte[] mPrivateData;

	public TXCADescriptor(int caSystemId, int pid, byte[] privateData)
	{
		mCASystemId = caSystemId;
		mPid = pid;
		mPrivateData = privateData;
	}

	public int getCASystemId()
	{
		return mCASystemId;
	}

	public int getPid()
	{
		return mPid;
	}

	public byte[] getPrivateData()
	{
		return mPrivateData;
	}
}
