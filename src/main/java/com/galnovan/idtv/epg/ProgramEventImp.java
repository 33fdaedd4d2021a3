/*
 * Presents a RawEvent through the toolkit's ProgramEvent interface and reads title, description,
 * times, duration, nibbles and the CA flag straight from it. The language code is always empty and
 * the user nibble is always null. getDvbLocator builds the locator from the event's network,
 * stream, service and event IDs on first call and caches it. If construction throws, it returns
 * null and tries again on the next call.
 */
package com.galnovan.idtv.epg;

import java.util.Date;

import org.davic.net.dvb.DvbLocator;
import org.ixnelix.toolkit.epg.ProgramEvent;
import org.ixnelix.toolkit.epg.ProgramService;

public class ProgramEventImp implements ProgramEvent {
	ProgramServiceImp progsrv;
	RawEvent rawevent;
	DvbLocator locator;
	
	public ProgramEventImp(ProgramServiceImp progsrv, RawEvent rawevent) {
		this.progsrv = progsrv;
		this.rawevent = rawevent;
	}
	@Override
	public String getTitle() {
		return rawevent.title;
	}
	@Override
	public String getShortDescription() {
		return rawevent.description;
	}
	@Override
	public Date getBeginDate() {
		return rawevent.start.getTime();
	}
	@Override
	public long getDuration() {
		return rawevent.duration;
	}
	@Override
	public Date getEndDate() {
		return rawevent.end.getTime();
	}
	@Override
	public String getLanguageCode() {
		return "";
	}
	@Override
	public byte[] getNibbles() {
		return rawevent.nibbles;
	}
	@Override
	public byte[] getUserNibble() {		
		return null;
	}
	@Override
	public boolean getCALockMode() {
	
		return rawevent.free_ca;
	}
	@Override
	public DvbLocator getDvbLocator() {
		if (locator == null) {
			try {
				locator = new DvbLocator(rawevent.onid,rawevent.ts_id,rawevent.service_id,rawevent.event_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return locator;
	}
	@Override
	public ProgramService getProgramService() {
		return progsrv;
	}
}
