/*
 * Exposes one transport stream from the IDTV database through SITransportStream. Identifiers come
 * from its RawTS, and services and tuning parameters are requested from the owning database.
 * Bouquet ids come from the BatDB for the same database index. Some interface methods return null.
 */
package com.galnovan.idtv.si;

import com.galnovan.idtv.scan.BatDB;

import org.davic.mpeg.dvb.DvbTransportStream;
import org.davic.net.dvb.DvbLocator;
import org.ixnelix.broadcast.dvb.si.SIDatabase;
import org.ixnelix.broadcast.dvb.si.SIDescriptor;
import org.ixnelix.broadcast.dvb.si.SIRequest;
import org.ixnelix.broadcast.dvb.si.SIRetrieveListener;
import org.ixnelix.broadcast.dvb.si.SIService;
import org.ixnelix.broadcast.dvb.si.SITransportStream;
import org.ixnelix.broadcast.dvb.tuning.TuningParameters;

public class TransportStreamImp extends DvbTransportStream implements
		SITransportStream {

	protected RawTS raw;
	private DvbLocator locator;
	protected TransportStreamImp(int tunerIndex, int nid, RawTS raw, IdtvDatabase idtv) {
		super(tunerIndex, nid, raw.onid, raw.ts_id, idtv);
		this.raw = raw;
	}

	public int getType() {
		return SI_TS;
	}

	public SIDescriptor[] getDescriptors() {
		return null;
	}

	public SIDatabase getSIDatabase() {
		return idtv.getSIDatabase();
	}

	public int[] getBouquetID() {
		// Null when no BAT data exists for this database index; otherwise the bouquets that list
		// this ts_id.
		BatDB batdb = BatDB.get(idtv.getIndex());
		if (batdb == null) 
			return null;
		
		return batdb.getBouquetIdByTsId(raw.ts_id);
	}

	public DvbLocator getDvbLocator() {
		if (locator == null) {
			try {
				// Built from the onid and tsid fields held by the superclass; it stays null after
				// a failure and is tried again on the next call.
				locator = new DvbLocator(onid, tsid);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return locator;
	}

	public int getOriginalNetworkID() {
	    return super.getOriginalNetworkId();
	}

	public int getTransportStreamID() {
		return super.getTransportStreamId();
	}

	public SIRequest retrieveServices(Object appData,
			SIRetrieveListener listener, short[] someDescriptorTags)
			throws IllegalArgumentException {
		
		return null;
	}


	public SIService[] listServices() {
		return idtv.listServices(this);
	}
	
	public TuningParameters getTuningParameters() {
		return idtv.getTransportStreamTuningParameters(this);
	}

    /**
     * Linear scan over the raw services; a stream without raw data contains nothing.
     */
    public boolean contains(int service_id) {
        if(raw == null || raw.rawsrv == null)
            return false;
        RawSrv[] srv = raw.rawsrv;
        for(int i=0; i<srv.length; i++) {
            if(srv[i].service_id == service_id)
                return true;
        }
        return false;
    }
}
