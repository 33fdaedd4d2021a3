/*
 * Exposes one service from the IDTV database through the SIService interface, reading most values
 * from its RawSrv and its transport stream's onid and ts_id. Event requests go to the IdtvEPG
 * picked by the database index. Several getters return fixed values: null, 0 or false.
 */
package com.galnovan.idtv.si;

import com.galnovan.idtv.epg.IdtvEPG;

import java.util.Date;

import org.davic.mpeg.dvb.DvbService;
import org.davic.net.dvb.DvbLocator;
import org.ixnelix.broadcast.dvb.si.InvalidPeriodException;
import org.ixnelix.broadcast.dvb.si.SIDatabase;
import org.ixnelix.broadcast.dvb.si.SIDescriptor;
import org.ixnelix.broadcast.dvb.si.SIRequest;
import org.ixnelix.broadcast.dvb.si.SIRetrieveListener;
import org.ixnelix.broadcast.dvb.si.SIService;
import org.ixnelix.broadcast.dvb.si.SIServiceCategory;

public class ServiceImp extends DvbService implements SIService {

	protected RawSrv raw;
	DvbLocator locator;
	IdtvEPG iepg;
	protected ServiceImp(TransportStreamImp ts, RawSrv raw, IdtvDatabase idtv) {
		super(ts, raw.service_id, idtv);
		this.raw = raw;
		// Each database index has its own EPG, so a service asks for events from the EPG that
		// belongs to its database.
		iepg = IdtvEPG.get(idtv.getIndex());
	}

	public int getType() {
		return SI_SERVICE;
	}

	public SIDescriptor[] getDescriptors() {
		return null;
	}

	public SIDatabase getSIDatabase() {
		return idtv.getSIDatabase();
	}

	public DvbLocator getDvbLocator() {

		// Built on first use; if the constructor throws, null is returned and construction is
		// tried again on the next call.
		if (locator == null) {
			try {
				locator =
					new DvbLocator(raw.ts.onid, raw.ts.ts_id, raw.service_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return locator;
	}

	public int getOriginalNetworkID() {		
		return raw.ts.onid;
	}

	public int getTransportStreamID() {
		return raw.ts.ts_id;
	}

	public int getServiceID() {
		return getServiceId();
	}

	public short getServiceType() {
		
		// Narrows the raw type to the short type that the SIService method returns.
		return (short) raw.srv_type;
	}


	public int getChannelNumber() {
		return 0;
	}


	public String getServiceName() {
		return raw.name;}

	public String getShortServiceName() {
		return null;
	}

	public String getServiceProviderName() {
		return raw.provider;
	}

	public String getShortServiceProviderName() {
		return null;
	}

	public boolean getEITScheduleFlag() {
		return false;
	}

	public boolean getEITPresentFollowingFlag() {
		return false;
	}

	public byte getRunningStatus() {
		return 0;
	}

	public boolean getFreeCAMode() {

		return raw.free_ca;
	}

	public int getPcrPID() {
		return raw.pcr_pid;
	}

	public int getPmtPID() {
		return raw.pmt_pid;
	}

	/**
	 * Returns a new Descriptor tagged invalid, never null, when the service carries no private
	 * descriptors.
	 */
	public Object getPrivDrs() {
		if (raw.privdrs == null)
			return new Descriptor(SI.INVALID_DVBPSI_DESC, 0, null);
		return raw.privdrs;
	}

	public int getVideoEsCount() {
		if (raw.vides == null)
			return 0;
		
		return raw.vides.length;
	}

	public int getAudioEsCount() {
		if (raw.audes == null) {
			return 0;
		}
		return raw.audes.length;
	}

	public int getServiceCategory() {
		// Non-null but empty arrays still count as AV; only a null video or audio array gives
		// RESERVED.
		if (raw.vides == null || raw.audes == null)
			return SIServiceCategory.SERVICE_CATEGORY_RESERVED;
		return SIServiceCategory.SERVICE_CATEGORY_AV;
	}

	public SIRequest retrievePresentEvent(Object appData,
			SIRetrieveListener listener, short[] someDescriptorTags)
			throws IllegalArgumentException {
		// The last argument chooses the event: 0 for present and 1 for following.
		return iepg.retrievePFEvents(appData, listener, someDescriptorTags, this, 0);
	}

	public SIRequest retrieveFollowingEvent(Object appData,
			SIRetrieveListener listener, short[] someDescriptorTags)
			throws IllegalArgumentException {
		return iepg.retrievePFEvents(appData, listener, someDescriptorTags, this, 1);
	}

	public SIRequest retrieveScheduledEvents(short retrieveMode,
			Object appData, SIRetrieveListener listener,
			short[] someDescriptorTags, Date startTime, Date endTime)
			throws IllegalArgumentException, InvalidPeriodException {
		return iepg.retrieveScheduledEvents(retrieveMode, appData,
				listener, someDescriptorTags, startTime, endTime, this);
	}

	public SIRequest retrieveElementaryStreams(Object appData,
			SIRetrieveListener listener, short[] someDescriptorTags)
			throws IllegalArgumentException {
		return null;
	}

	public TransportStreamImp getTransportStream() {
		
		// Looks the stream up in the database by onid and ts_id, so the result is whatever object
		// the database holds for that pair.
		return idtv.getTransportStream(raw.ts.onid, raw.ts.ts_id);
	}

	

}
