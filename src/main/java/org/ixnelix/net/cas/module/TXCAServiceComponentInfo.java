package org.ixnelix.net.cas.module;

import org.ixnelix.net.cas.controller.DescramblerContext;

/**
 * Stores and returns every argument as given, with no copying or null checks. Optional arrays
 * passed as null come back as null, as CASModuleProxy does for stream PIDs and types. Changes to
 * the caller's arrays show through the getters.
 */
public class TXCAServiceComponentInfo implements CAServiceComponentInfo
{

	private DescramblerContext mDescramblerContext;
	private CADescriptor mCADescriptor;
	private int[] mComponentStreamPIDs;
	private int[] mComponentStreamTypes;
	private int[] mServiceIdentifiers;

	/**
	 * Creates a new CAServiceComponentInfo with the given data.
	 * @param descramblerContext The DescramblerContext
	 * @param caDescriptor The CADescriptor
	 * @param componentStreamPIDs The stream PID of elementary stream component, optional
	 * @param componentStreamTypes The stream type of elementary stream component, optional
	 * @param serviceIdentifiers The service identifier element, optional
	 */
	public TXCAServiceComponentInfo(DescramblerContext descramblerContext,
			CADescriptor caDescriptor, int[] componentStreamPIDs,
			int[] componentStreamTypes, int[] serviceIdentifiers)
	{

		mDescramblerContext = descramblerContext;
		mCADescriptor = caDescriptor;
		mComponentStreamPIDs = componentStreamPIDs;
		mComponentStreamTypes = componentStreamTypes;
		mServiceIdentifiers = serviceIdentifiers;
	}

	public CADescriptor getCADescriptor()
	{
		return mCADescriptor;
	}

	public int[] getComponentStreamPIDs()
	{
		return mComponentStreamPIDs;
	}

	public int[] getComponentStreamTypes()
	{
		return mComponentStreamTypes;
	}

	public DescramblerContext getDescramblerContext()
	{
		return mDescramblerContext;
	}

	public int[] getServiceIdentifiers()
	{
		return mServiceIdentifiers;
	}

}
