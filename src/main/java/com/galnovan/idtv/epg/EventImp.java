/*
 * Holds one EPG event for a service, keyed by transport stream, original network and service ids,
 * and serves it through SIEvent. The constructor fixes those ids; setFields fills in the event
 * data and setDatabase supplies the source for getSIDatabase, so both must run before their
 * matching getters. The end time is worked out from the start plus duration seconds, and the
 * locator is built on first request and then cached.
 */
package com.galnovan.idtv.epg;

import com.galnovan.idtv.si.IdtvDatabase;

import java.util.Calendar;
import java.util.Date;

import org.davic.net.dvb.DvbLocator;
import org.ixnelix.broadcast.dvb.si.SIDatabase;
import org.ixnelix.broadcast.dvb.si.SIDescriptor;
import org.ixnelix.broadcast.dvb.si.SIEvent;

public class EventImp implements SIEvent{
    private IdtvDatabase idtv;
    int ts_id;
    int onid;
    int service_id;
    
    protected int event_id;
    protected Calendar start;
    protected int duration;
    protected int running_status;
    protected boolean free_ca;
    protected String name;
    protected String text;
    protected int ref_event_id;
    
    byte version;
    
    DvbLocator locator;
    
    public EventImp(int ts, int onid, int service){
    	this.ts_id= ts;
    	this.onid= onid;
    	this.service_id=service;
    	// The version stays -1 until setVersion is called.
    	version= -1;
    }
     
    public void setDatabase(IdtvDatabase idtv){
    	this.idtv= idtv;
    }
    
    public void setVersion(byte v){
    	version= v;
    }
    
    public byte getVersion(){
    	return version;
    }
    
    public int getRefEventID(){
    	return ref_event_id;
    }
    
    /**
     * The start Calendar is stored as given; getStartTime and getEndTime both read it, so they
     * need this call first.
     */
    public void setFields(int eid, Calendar start, int duration, int runstat, boolean caf, String name, String text, int refid){
    	this.event_id= eid;
    	this.start= start;
    	this.duration=duration;
    	this.running_status=runstat;
    	this.free_ca= caf;
    	this.name=name;
    	this.text=text;
    	this.ref_event_id=refid;
    }

	@Override
	public int getType() {
		return SI_EVENT;
	}

	@Override
	public SIDescriptor[] getDescriptors() {
		return null;
	}

	@Override
	public SIDatabase getSIDatabase() {
		return this.idtv.getSIDatabase();
	}

	@Override
	public DvbLocator getDvbLocator() {
		if(locator==null)
			try{
				locator= new DvbLocator(onid, ts_id, service_id, event_id);
			}catch(Exception e){	}
		return locator;
	}

	@Override
	public int getOriginalNetworkID() {
		return this.onid;
	}

	@Override
	public int getTransportStreamID() {
		return this.ts_id;
	}

	@Override
	public int getServiceID() {
		return this.service_id;
	}

	@Override
	public int getEventID() {
		return event_id;
	}

	@Override
	public Date getStartTime() {
		return start.getTime();
	}

	@Override
	public long getDuration() {
		// The value is in seconds, the unit getEndTime adds to the start.
		return duration;
	}

	@Override
	public Date getEndTime() {
		// Works on a clone so the stored start is not moved: a start of 20:00:00 with duration
		// 5400 gives 21:30:00.
		Calendar end= (Calendar)start.clone();
		end.add(Calendar.SECOND, duration);
		return end.getTime();
	}

	@Override
	public byte getRunningStatus() {
		// The cast keeps only the low 8 bits of the stored status.
		return (byte)this.running_status;
	}

	@Override
	public boolean getFreeCAMode() {
		return this.free_ca;
	}

	@Override
	public String getEventName() {
		return name;
	}

	@Override
	public String getShortEventName() {
		return null;
	}

	@Override
	public String getEventDescription() {
		return text;
	}

	@Override
	public byte[] getNibbles() {
		return null;
	}

}
