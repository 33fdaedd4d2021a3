/*
 * Transport stream extended with network and original network ids; its service lookups go to the
 * IdtvDatabase passed in and cast this to TransportStreamImp.
 */
package org.davic.mpeg.dvb;

import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.TransportStreamImp;

import org.davic.mpeg.Service;
import org.davic.mpeg.TransportStream;

public class DvbTransportStream extends TransportStream {
	protected int onid;

	protected int nid;

	protected IdtvDatabase idtv = null;

	protected DvbTransportStream() {
	}

	public DvbTransportStream(int tunerMask, int nid, int onid, int tsid, IdtvDatabase idtv) {
		super(tunerMask, tsid);
		this.nid = nid;
		this.onid = onid;
		this.idtv = idtv;
	}
        
    /**
     * Equal only to another DvbTransportStream that the superclass also finds equal and that has
     * the same original network id; the network id is not compared.
     */
    public boolean equals(Object ts){
        if(ts == null || !(ts instanceof DvbTransportStream)){
            return false;
        }
        
        DvbTransportStream dvbTS = (DvbTransportStream)ts;
        if(!super.equals(ts)){
            return false;
        }
        
        if(onid == dvbTS.getOriginalNetworkId()){
            return true;
        }
        return false;
    }

	public int getOriginalNetworkId() {
		return onid;
	}

	public int getNetworkId() {
		return nid;
	}

	public Service retrieveService(int serviceId) {
		return idtv.getService((TransportStreamImp) this, serviceId);
	}

	public Service[] retrieveServices() {
		return idtv.listServices((TransportStreamImp)this);
	}
}
