/*
 * Adapts calls arriving through the ICASModule Binder stub into calls on a wrapped CASModule.
 * startDescrambling creates a fresh session and builds one component info per TXDesInfo entry. It
 * requests the descrambler resource for each entry and only then hands the session and infos to
 * the module. updateDescrambling rebuilds both with service id 0 and requests no resources.
 * stopDescrambling stops the module's session, releases resources for the infos from the latest
 * start or update, and clears both fields, so calling it before any start does nothing.
 */
package org.ixnelix.net.cas.module;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.ixnelix.net.cas.controller.DescramblerContext;
import org.ixnelix.net.cas.controller.TXDescramblerContext;
import org.ixnelix.net.cas.module.interfaces.ICASModule;
import org.ixnelix.net.cas.module.interfaces.TXDesInfo;

public class CASModuleProxy extends ICASModule.Stub
{
	private static final String	TAG		= "CASModuleProxy";
	/**
	 * Module every descrambling call is forwarded to; it is set only in the constructor.
	 */
	CASModule data;
	int systemId;
	int priority;
	/**
	 * session and casci are set by start and update and cleared by stop; a null session tells
	 * stopDescrambling there is nothing to stop.
	 */
	CASSession session;
	CAServiceComponentInfo[] casci;
	private int id;

	/**
	 * Builds one info per entry, in input order: a descriptor from systemid plus the entry's ECM
	 * PID and private data, a descrambler context keyed by the entry's PID, and a one-element
	 * service-id array. Stream PIDs and types are left null. For example, two entries with service
	 * 7 give two infos, each with service ids {7}.
	 */
	private CAServiceComponentInfo[] getCAServiceComponentInfos(
		int systemid, TXDesInfo[] desInfo, int serviceId)
	{
		int i;
		int size = 0;

		DescramblerContext[] descramblerContexts = new DescramblerContext[desInfo.length];
		CAServiceComponentInfo caserviceComponentInfo = null;
		List<CAServiceComponentInfo> caserviceComponentInfos = new ArrayList<CAServiceComponentInfo>();
		for (i = 0; i < desInfo.length; i++)
		{
			int serviceIdentifiers[] = new int[1];
			serviceIdentifiers[0] = serviceId;
			desInfo[i].dump();
			CADescriptor caDescriptor = new TXCADescriptor(systemid,
				desInfo[i].getEcmPid(), desInfo[i].getPrivData());
			descramblerContexts[i] = new TXDescramblerContext(desInfo[i]
				.getPid());
			caserviceComponentInfo = new TXCAServiceComponentInfo(
				descramblerContexts[i], caDescriptor, null, null,
				serviceIdentifiers);
			caserviceComponentInfos.add(caserviceComponentInfo);
			size++;
		}
		int listSize = caserviceComponentInfos.size();
		// The list is empty only when desInfo has length 0, and then null is returned instead of
		// an empty array.
		if (listSize == 0)
		{
			System.out.println("[DCAS]====get CADescriptor failed");
			return null;
		}
		CAServiceComponentInfo[] caserviceComponentInfoArray = new CAServiceComponentInfo[size];
		for (i = 0; i < listSize; i++)
		{
			caserviceComponentInfoArray[i] = caserviceComponentInfos.get(i);
		}

		return caserviceComponentInfoArray;
	}

	private CASSession getCASSession()
	{
		// Every call returns a new session with no network interface and type 0, which matches
		// none of CASSession's type constants.
		return new TXCasSession(null, 0);
	}

	public CASModuleProxy(CASModule ss, int systemid, int priority)
	{
		this.data = ss;
		this.systemId = systemid;
		this.priority = priority;
		session = null;
		Log.d(TAG, "a new module is coming");
		Log.d(TAG, "systemId is " + systemid);
		Log.d(TAG, "priority is " + priority);
	}

	@Override
	public void startDescrambling(TXDesInfo[] desInfo, int serviceId)
	{
		session = getCASSession();
		desInfo[0].dump();
		casci = getCAServiceComponentInfos(systemId, desInfo, serviceId);
		// Resources are requested before the module starts, so every context already holds its
		// resource when descrambling begins.
		for (int i = 0; i < casci.length; i++)
		{
			((TXDescramblerContext) casci[i].getDescramblerContext()).requestDesResource();
		}
		Log.d(TAG, "I need to startDescrambling");
		data.startDescrambling(session, casci);
	}

	@Override
	public void updateDescrambling(TXDesInfo[] desInfo)
	{
		session = getCASSession();
		casci = getCAServiceComponentInfos(systemId, desInfo, 0);
		Log.d(TAG, "I need to updateDescrambling");
		data.updateDescrambling(session, casci);
	}

	@Override
	public void stopDescrambling()
	{
		if (session == null)
		{
			return;
		}
		Log.d(TAG, "I need to stopDescrambling");
		// The module is stopped before the contexts release their resources.
		data.stopDescrambling(session);
		Log.d(TAG, "casci.length is " + casci.length);
		for (int i = 0; i < casci.length; i++)
		{
			((TXDescramblerContext) casci[i].getDescramblerContext()).releaseDesResource();
		}

		Log.d(TAG, "I have called stopDescrambling");
		casci = null;
		session = null;
	}

	public CASModule getData()
	{
		return data;
	}

	public int getSystemId()
	{
		return systemId;
	}

	public int getpPriority()
	{
		return priority;
	}

	public void setSystemId(int systemID)
	{
		systemId = systemID;
	}

	/**
	 * The id is only stored and returned here; nothing in this class reads it.
	 */
	@Override
	public int getId()
	{
		return id;
	}

	@Override
	public void setId(int id)
	{
		this.id = id;
	}

}
