/*
 * Wraps a ServiceImp as a toolkit ProgramService, passing through its name, logical number, type,
 * CA mode and locator. The network ID is always -1, and the present and following lookups return
 * null. Event lists come from the manager's toolkit EPG, which is looked up by the service's
 * locator.
 */
package com.galnovan.idtv.epg;

import com.galnovan.idtv.si.ServiceImp;

import java.util.ArrayList;

import org.davic.net.Locator;
import org.ixnelix.toolkit.epg.EPGManager;
import org.ixnelix.toolkit.epg.ProgramEvent;
import org.ixnelix.toolkit.epg.ProgramEventFilter;
import org.ixnelix.toolkit.epg.ProgramService;

public class ProgramServiceImp implements ProgramService {
	ServiceImp imp;
	EPGManager em;
	public ProgramServiceImp(EPGManager em, ServiceImp imp) {
		this.em = em;
		this.imp = imp;
	}
	@Override
	public Locator getDvbLocator() {
		return imp.getDvbLocator();
	}

	@Override
	public int getNetworkID() {
		return -1;
	}

	@Override
	public String getServiceName() {
		return imp.getServiceName();
	}

	@Override
	public int getServiceLogicNumber() {
		return imp.getChannelNumber();
	}

	@Override
	public int getServiceType() {
		return imp.getServiceType();
	}

	@Override
	public boolean getCAFreeMode() {
		return imp.getFreeCAMode();
	}

	@Override
	public ProgramEvent getPresentProgramEvent() {		
		return null;
	}

	@Override
	public ProgramEvent getFollowingProgramEvent() {
		return null;
	}

	/**
	 * Each RawEvent is wrapped in a ProgramEventImp that points back to this service, and order is
	 * kept. Null is returned when there are no raw events or when the filter accepts none, never
	 * an empty array.
	 */
	@Override
	public ProgramEvent[] getProgramEvents(ProgramEventFilter filter) {	
		RawEvent [] raws = em.getToolkitEPG().getEventsByLocator(imp.getDvbLocator());
		if (raws == null) {
			return null;
		}
		if (filter == null) {
			ProgramEvent [] pe = new ProgramEvent[raws.length];
			for (int i = 0; i < pe.length; i++) {
				pe[i] = new ProgramEventImp(this,raws[i]);
			}
			return pe;
		}
		
		ArrayList<ProgramEvent> list = new ArrayList<ProgramEvent>();
		for (int i = 0; i < raws.length; i++) {
			ProgramEvent e = new ProgramEventImp(this,raws[i]);
			if (filter.accept(e)) {
				list.add(e);
			}
		}
		if (list.size() == 0) {
			return null;
		}
		return list.toArray(new ProgramEvent[0]);		
	}

	@Override
	public EPGManager getEPGManager() {
		return em;
	}

	protected ServiceImp getServiceImp() {
		return imp;
	}
}
