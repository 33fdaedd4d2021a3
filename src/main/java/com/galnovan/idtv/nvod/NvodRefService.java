/*
 * Represents an NVOD reference service: it exposes the time-shifted services listed in its raw
 * record and answers present and following event requests through the per-tuner NvodEPG.
 */
package com.galnovan.idtv.nvod;

import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.RawSrv;
import com.galnovan.idtv.si.ServiceImp;
import com.galnovan.idtv.si.TransportStreamImp;

import java.util.ArrayList;

import org.ixnelix.broadcast.dvb.si.SIRequest;
import org.ixnelix.broadcast.dvb.si.SIRetrieveListener;

public class NvodRefService extends ServiceImp{

	ArrayList<RawSrv> tshifted;
	NvodTShiftedService[] tshifted_srv;
	NvodEPG nepg;

	protected NvodRefService(TransportStreamImp ts, RawSrv raw,
			IdtvDatabase idtv) {
		super(ts, raw, idtv);
		tshifted=raw.tshifted;
		nepg=NvodEPG.get(idtv.getIndex());
	}

	/**
	 * Built on the first call and cached; each time-shifted service gets the transport stream
	 * looked up by its original network and stream ids, and this reference. Null when the raw
	 * record lists none.
	 */
	public NvodTShiftedService[] getTShiftedServices(){
		if(tshifted==null) return null;

		if(tshifted_srv==null){
			tshifted_srv= new NvodTShiftedService[tshifted.size()];
			for(int i=0;i<tshifted_srv.length;i++){
				RawSrv rs =tshifted.get(i);
				tshifted_srv[i] = new NvodTShiftedService(idtv.getTransportStream(
						rs.ts.onid, rs.ts.ts_id), rs, idtv, this);
			}
		}
		return tshifted_srv;
	}

	/**
	 * Linear scan by service id; null when there is no list or no match.
	 */
	public NvodTShiftedService getTShiftedServiceById(int serviceid){
		getTShiftedServices();
		if(tshifted_srv!=null){
			for(int i=0;i<tshifted_srv.length;i++){
				if(tshifted_srv[i].getServiceID()==serviceid){
					return tshifted_srv[i];
				}
			}
			return null;
		}else{
			return null;
		}
	}

	/**
	 * Descriptor tags are not used; null comes back before NvodEPG has started or when this
	 * service is not in its table.
	 */
	@Override
	public SIRequest retrievePresentEvent (Object appData,
			SIRetrieveListener listener, short[] someDescriptorTags)
	{
		return nepg.retrievePresentEvent(appData,listener,this);
	}

	@Override
	public SIRequest retrieveFollowingEvent (Object appData,
			SIRetrieveListener listener, short[] someDescriptorTags)
	{
		return nepg.retrieveFollowingEvent(appData,listener,this);
	}
}
