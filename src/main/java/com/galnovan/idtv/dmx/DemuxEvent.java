package com.galnovan.idtv.dmx;

import org.ixnelix.broadcast.dvb.tuning.TuningParameters;

/**
 * Carries one demux notification; data is stored and returned as the same array, not a copy.
 */
public class DemuxEvent {
	Demux dmx;
	byte[] data;
	TuningParameters tuneparam;
	public int type;
	
	public DemuxEvent(Demux dmx, byte[] d, int type, TuningParameters param){
		this.dmx= dmx;
		this.data= d;
		this.type= type;
		this.tuneparam= param;
	}
	
    /**
     * Returns the Demux which generated this event.
     * @return the Demux which generated this event.
     */
    public Demux getDemux(){
    	return dmx;
    }
	
    /**
     * Returns the data carried by this event.
     * @return the data carried by this event.
     */
	public byte[] getData(){
		return data;
	}
	
	public int getType(){
		return type;
	}
	
	public TuningParameters getTuningParameters(){
		return tuneparam;
	}
}
