/*
 * Represents one time-shifted copy of an NVOD reference service, linked to that reference, and
 * serves schedule requests through the tuner's NvodEPG.
 */
package com.galnovan.idtv.nvod;

import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.RawSrv;
import com.galnovan.idtv.si.ServiceImp;
import com.galnovan.idtv.si.TransportStreamImp;

import java.util.Date;

import org.ixnelix.broadcast.dvb.si.InvalidPeriodException;
import org.ixnelix.broadcast.dvb.si.SIEvent;
import org.ixnelix.broadcast.dvb.si.SIRequest;
import org.ixnelix.broadcast.dvb.si.SIRetrieveListener;

public class NvodTShiftedService extends ServiceImp{
	
	RawSrv refraw;
	NvodRefService ref;
	NvodEPG nepg;
	
	SIEvent refevent;
	
	protected NvodTShiftedService(TransportStreamImp ts, RawSrv raw,
			IdtvDatabase idtv,NvodRefService ref) {
		super(ts, raw, idtv);
		this.refraw = raw.ref;
		this.ref= ref;
		nepg = NvodEPG.get(idtv.getIndex());
	}
	
	public NvodRefService getRefService(){
		return ref;
	}
	
	/**
	 * The event set here decides which schedule entries retrieveScheduledEvents returns, so it has
	 * to be set before that call.
	 */
	public synchronized void setRefEvent(SIEvent ref){
		this.refevent=ref;
	}
	
	public synchronized SIEvent getRefEvent(){
		return this.refevent;
	}
	
	/**
	 * Retrieve mode, descriptor tags and the time window are not used: every cached schedule event
	 * of this service whose reference event id equals the reference event's id is delivered.
	 */
	@Override
	public SIRequest retrieveScheduledEvents (short retrieveMode, 
			Object appData, SIRetrieveListener listener, short[] someDescriptorTags, 
			Date startTime, Date endTime) throws IllegalArgumentException, InvalidPeriodException{
		return nepg.retrieveScheduledEvents(appData, listener,this, getRefEvent());
	}

}
