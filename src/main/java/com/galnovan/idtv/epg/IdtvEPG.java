/*
 * Fetches DVB EIT event data for services on one tuner index and reports it to an
 * SIRetrieveListener, with each present/following or schedule request running on its own thread.
 * get(index) keeps one instance per index in a static array. Each instance maps services, ordered
 * by service ID, to a ServiceEvent. That ServiceEvent caches the present, following and schedule
 * events and holds the running flags, listeners and request handles. The caller's thread sets a
 * running flag under the ServiceEvent lock and starts a worker, and the worker clears the flag
 * when it finishes. clearAll cancels running requests and drops every instance.
 */
package com.galnovan.idtv.epg;

import com.galnovan.idtv.MWLog;
import com.galnovan.idtv.dmx.Demux;
import com.galnovan.idtv.dmx.DemuxEvent;
import com.galnovan.idtv.dmx.DemuxFactory;
import com.galnovan.idtv.dmx.DemuxListener;
import com.galnovan.idtv.si.EIT;
import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.RequestImp;
import com.galnovan.idtv.si.SI;
import com.galnovan.idtv.si.ServiceImp;
import com.galnovan.idtv.si.TransportStreamImp;
import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TunerManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.ixnelix.broadcast.dvb.si.SIFailureRetrieveEvent;
import org.ixnelix.broadcast.dvb.si.SIRequest;
import org.ixnelix.broadcast.dvb.si.SIRequestFailureType;
import org.ixnelix.broadcast.dvb.si.SIRetrieveEvent;
import org.ixnelix.broadcast.dvb.si.SIRetrieveListener;
import org.ixnelix.broadcast.dvb.si.SISuccessRetrieveEvent;

public class IdtvEPG {
	int index;
	/**
	 * Keyed through srvcomparator, so two ServiceImp objects with the same service ID share one
	 * entry.
	 */
	private ConcurrentSkipListMap<ServiceImp,ServiceEvent> emap;	
	private static final int MAX_INSTANCE = 4;
	/**
	 * Indexes 0 to 3 are valid; any other index makes get throw ArrayIndexOutOfBoundsException.
	 */
	static IdtvEPG[] iepg = new IdtvEPG[MAX_INSTANCE];
	
	private IdtvEPG(int index) {
		// srvcomparator is already set here because instance field initializers run before the
		// constructor body.
		emap = new ConcurrentSkipListMap<ServiceImp, ServiceEvent>(srvcomparator);
		this.index = index;
	}
	
	/**
	 * Creates the instance for an index on first use; later calls return the same one until
	 * clearAll.
	 */
	public static IdtvEPG get(int index) {
		if (iepg[index] == null) {
			iepg[index] = new IdtvEPG(index);
		}
		return iepg[index];
	}
	
	/**
	 * After this, get builds a fresh instance with an empty cache for any index.
	 */
	public static void clearAll() {
		for (int i = 0; i < MAX_INSTANCE; i++) {
			if (iepg[i] != null) {
				iepg[i].clear();
				iepg[i] = null;
			}
		}
	}
	
	/**
	 * Calls cancelRequest on the handle of each retrieval still flagged as running, then empties
	 * the map and sets emap to null. The retrieve methods lock on emap, so this instance must not
	 * be used afterwards.
	 */
	void clear() {
		if (emap == null || emap.isEmpty()) {
			return;
		}
		Iterator<ServiceEvent> iter = emap.values().iterator();
		while (iter.hasNext()) {
			ServiceEvent se = iter.next();
			if (se.pfRetrieveing) {
				se.request.cancelRequest();
			}
			if (se.scheduleRetrieveing) {
				se.requestSched.cancelRequest();
			}
		}
		emap.clear();
		emap = null;
	}	

	/**
	 * pf selects slot 0 for the present event or 1 for the following one. If a retrieval is
	 * already running for this service, the caller joins it when its slot is empty and gets the
	 * running request. If the slot is taken, the caller gets null. Example: a pf=0 call, then a
	 * pf=1 call while it runs, are both answered by one worker; a second pf=0 call gets null.
	 */
	public SIRequest retrievePFEvents(Object appData, SIRetrieveListener listener, short [] someDescriptorTags, ServiceImp srvimp, int pf) throws IllegalArgumentException {
		if (listener == null) {
			throw new IllegalArgumentException("listener cannot be null");
		}
		ServiceEvent srvevent = null;
		// Lookup and insert under one lock, so concurrent callers for the same service get the
		// same ServiceEvent.
		synchronized (emap) {
			srvevent = emap.get(srvimp);
			if (srvevent == null) {
				srvevent = new ServiceEvent(srvimp);
				emap.put(srvimp, srvevent);
			}
		}
		// Built before the lock; on the join path it is discarded and never started.
		RetrievePFEventsRun pfrun = new RetrievePFEventsRun(srvevent,someDescriptorTags);
		synchronized(srvevent) {
			if (srvevent.pfRetrieveing) {
				MWLog.logf("EPG, service id: 0x%04x's present following event is already retrieveing\n",srvimp.getServiceID());
				if (srvevent.pflistener[pf] == null) {
					srvevent.pflistener[pf] = listener;
					srvevent.pfAppData[pf] = appData;
					return srvevent.request;				
				} else {
					return null;
				}
			}
			srvevent.pflistener[pf] = listener;
			srvevent.pfAppData[pf] = appData;
			srvevent.pfRetrieveing = true;
			// Set with the flag, so a joining caller and the worker's events carry this request.
			srvevent.request = new RequestImp(pfrun);
		}
		// Started after the lock is released; the worker takes the same ServiceEvent lock before
		// it posts results.
		new Thread(pfrun).start();
		return srvevent.request;
	}	
	
	/**
	 * Unlike retrievePFEvents there is no joining: while a schedule retrieval runs for this
	 * service, every further call returns null. startTime and endTime bound which events are
	 * posted.
	 */
	public SIRequest retrieveScheduledEvents(short retrieveMode, Object appData, SIRetrieveListener listener, short [] someDescriptorTags, Date startTime, Date endTime, ServiceImp srvimp) throws IllegalArgumentException {		
		if (listener == null) {
			throw new IllegalArgumentException("listener cannnot be null");
		}
		ServiceEvent srvevent = null;
		synchronized (emap) {
			srvevent = emap.get(srvimp);
			if (srvevent == null) {
				srvevent = new ServiceEvent(srvimp);
				emap.put(srvimp, srvevent);
			}
		}
		
		synchronized (srvevent) {
			if (srvevent.scheduleRetrieveing) {
				MWLog.logf("EPG, service id: 0x%04x's schedule events are already retrieveing\n",srvimp.getServiceID());
				return null;
			}
			srvevent.scheduleRetrieveing = true;
		}			
		
		RetrieveScheduleEventsRun schedrun = new RetrieveScheduleEventsRun(srvevent,appData,listener,someDescriptorTags,startTime,endTime);		
		Thread th = new Thread(schedrun);
		// Assigned before the thread starts, so the worker's events carry this handle.
		srvevent.requestSched = new RequestImp(schedrun);
		th.start();
		return srvevent.requestSched;
	}
	
	/**
	 * Per-service cache and request state; the flags, listener slots and app data are read and
	 * written under this object's monitor.
	 */
	protected class ServiceEvent {
		public ServiceImp srvimp;
		public EventImp present;
		public EventImp following;
		/**
		 * Keyed by event start time, so iteration runs from the earliest event to the latest.
		 */
		public ConcurrentSkipListMap<Calendar,EventImp> sked;
		public boolean pfRetrieveing;
		public boolean scheduleRetrieveing;
		public RequestImp request;
		public RequestImp requestSched;
		/**
		 * Index 0 is the present-event listener and index 1 the following-event listener, each
		 * paired with the same index in pfAppData.
		 */
		public SIRetrieveListener[] pflistener = new SIRetrieveListener[2];
		public Object[] pfAppData = new Object[2];
		public ServiceEvent(ServiceImp srvimp) {
			this.srvimp = srvimp;
			pfRetrieveing = false;
			scheduleRetrieveing = false;			
			sked = new ConcurrentSkipListMap<Calendar,EventImp>();			
		}
	}
	
	/**
	 * Worker and SIRequest handle for one present/following retrieval. It reads section 0 of the
	 * EIT and, if there is more, section 1.
	 */
	protected class RetrievePFEventsRun implements Runnable, SIRequest {

		ServiceEvent srvevent;
		short [] someDescriptorTags;
		ServiceImp srvimp;
		AtomicReference<EIT> refeit = new AtomicReference<EIT>();
		boolean pf_cancel = false;
		@Override
		public void cancelRequest() {
			// Once set, no success event is posted, and failure events carry CANCELED instead of
			// DATA_UNAVAILABLE.
			pf_cancel = true;
			EIT eit = refeit.get();
			// refeit is empty until run creates the EIT, so a cancel before that only sets the
			// flag.
			if (eit != null) {
				eit.cancel();	
			}
			
		}
		public RetrievePFEventsRun(ServiceEvent srvevent, short [] tags) {
			this.srvevent = srvevent;
			someDescriptorTags = tags;
			srvimp = srvevent.srvimp;
		}
		@Override
		public void run() {
			Demux dmx;
			DemuxFactory factory = new DemuxFactory();
			// The last argument selects the section, matching the "section number 0" and "section
			// number 1" log messages.
			dmx = factory.allocDemux(index,SI.EIT_PID,SI.EIT_TABLE_ID,srvimp.getServiceID(),0);

			EIT eit = new EIT();
			refeit.set(eit);
			eit.setOneshot(true);
			dmx.registerListener(dmx,eit);
			dmx.control(Demux.ACTION_START);
			if (!eit.wait(4000)) {//retrieve timeout
				dmx.release();
				MWLog.log("EPG, retrieve EIT for section number 0 failed");
				synchronized  (srvevent) {					
					// Both listeners get a failure, and the flag is cleared under the lock, so a
					// later call starts a new retrieval instead of joining this one.
					postUnavailableEvent(true,true);
					srvevent.pfRetrieveing = false;
				}
				return;
			}
			dmx.release();
			if (eit.first_event == null) {
				synchronized  (srvevent) {					
					postUnavailableEvent(true,true);
					srvevent.pfRetrieveing = false;
				}				
				return;
			}			
			boolean update = true;
			// If the cached present event has the same version as the low 8 bits of eit.version,
			// parsing is skipped and the cached present and following events are posted again.
			if (srvevent.present != null) {
				if (srvevent.present.version == (eit.version & 0xFF)) {
					update = false;
				}
			}
			if (update) {
				// A nonzero last section number means section 1 exists. The same EIT is reused for
				// it through setForContinue.
				if (eit.last_number > 0) {
					dmx = factory.allocDemux(index,SI.EIT_PID,SI.EIT_TABLE_ID,srvimp.getServiceID(),1);
					eit.setForContinue();
					dmx.registerListener(dmx,eit);
					dmx.control(Demux.ACTION_START);
					if (!eit.wait(4000)) {//retrieve timeout
						MWLog.log("EPG, retrieve EIT for section number 1 failed");
						synchronized  (srvevent) {
						// Only the following listener fails here; the present event is still built
						// from section 0 below.
						postUnavailableEvent(false,true);
						}
					}
					dmx.release();
				}
				srvevent.present = new EventImp(eit.ts_id,eit.onid,eit.service_id);
				srvevent.present.version = eit.version;
				EIT.EitEvent p = eit.first_event;
				collectEIT(srvevent.present,p);
				// The following event is the second entry in the parsed event list; if it is
				// absent, following keeps its earlier value.
				EIT.EitEvent f = eit.first_event.next;
								
				if (f != null) {
					srvevent.following = new EventImp(eit.ts_id,eit.onid,eit.service_id);
					srvevent.following.version = eit.version;
					collectEIT(srvevent.following,f);
				}
			}
			MWLog.logf("EPG, notify p/f event for service id: 0x%04x\n",eit.service_id);
			synchronized  (srvevent) {				
				// Without a following event the following listener fails as data unavailable.
				if (srvevent.following == null) {
					postUnavailableEvent(false,true);
				}
				// The present listener is skipped if a failure was already posted to it, because
				// postUnavailableEvent empties the slot.
				if (!pf_cancel && srvevent.pflistener[0] != null) {
					EventImp [] evt = new EventImp[1];
					evt[0] = srvevent.present;
					srvevent.pflistener[0].postEvent(new SISuccessRetrieveEvent(srvevent.pfAppData[0],srvevent.request,evt));
				}
				if (!pf_cancel && srvevent.pflistener[1] != null) {
					EventImp [] evt = new EventImp[1];
					evt[0] = srvevent.following;
					srvevent.pflistener[1].postEvent(new SISuccessRetrieveEvent(srvevent.pfAppData[1],srvevent.request,evt));
				}
				// Empties both slots so the next request starts with no listeners carried over.
				srvevent.pflistener[0] = srvevent.pflistener[1] = null;
				srvevent.pfAppData[0] = srvevent.pfAppData[1] = null;
				srvevent.pfRetrieveing = false;
			}
			
		}
		/**
		 * Posts failure type 2, or 1 once cancelled, to the chosen slots, each with its own appData,
		 * and empties them so they are not notified again.
		 */
		void postUnavailableEvent(boolean p, boolean f) {
			SIFailureRetrieveEvent fe = null;
			// The failure type depends on whether the request was cancelled.
			SIRequestFailureType type = new SIRequestFailureType(pf_cancel ? SIRequestFailureType.CANCELED : SIRequestFailureType.DATA_UNAVAILABLE);
			if (p && srvevent.pflistener[0] != null) {
				fe = new SIFailureRetrieveEvent(srvevent.pfAppData[0],srvevent.request,type);
				srvevent.pflistener[0].postEvent(fe);
				srvevent.pflistener[0] = null;
				srvevent.pfAppData[0] = null;
			}
			if (f && srvevent.pflistener[1] != null) {
				fe = new SIFailureRetrieveEvent(srvevent.pfAppData[1],srvevent.request,type);
				srvevent.pflistener[1].postEvent(fe);
				srvevent.pflistener[1] = null;
				srvevent.pfAppData[1] = null;
			}
			fe = null;
		}
	}
	
	/**
	 * Collects EIT schedule sections for one service. Each time sked grows it posts the events
	 * within [startTime, endTime], and it stops when all sections arrive, on cancel, or after 30
	 * waits.
	 */
	protected class RetrieveScheduleEventsRun implements Runnable, SIRequest, DemuxListener {
		
		ServiceEvent srvevent;
		Object appData;		
		short [] someDescriptorTags;
		ServiceImp srvimp;
		SIRetrieveListener listener;
		Date startTime;
		Date endTime;
		Date curTime;
		int serviceid;
		Demux dmx;
		/**
		 * Starts with zero permits. It is released by cancelRequest or when OnEvent sees every
		 * section, which ends the wait loop in run early.
		 */
		Semaphore sem;
		/**
		 * finish[table][section] marks sections already seen. lastnum holds the last section
		 * number per table, and each table is indexed from 0x4E.
		 */
		boolean finish [][];
		int lastnum [];
		boolean canceled = false;
		@Override
		public void cancelRequest() {
			// The flag is cleared at once, so a new schedule request can start while this worker
			// is still winding down; the release wakes the worker's wait.
			canceled = true;
			srvevent.scheduleRetrieveing = false;
			sem.release();
		}		
		public RetrieveScheduleEventsRun(ServiceEvent srvevent, Object appData, SIRetrieveListener listener, short [] tags, Date startTime, Date endTime) {			
			this.srvevent = srvevent;
			this.appData = appData;
			someDescriptorTags = tags;
			this.listener = listener;
			this.startTime = startTime;
			this.endTime = endTime;
			srvimp = srvevent.srvimp;
			serviceid = srvimp.getServiceID();
			sem = new Semaphore(0,true);
		}
		@Override
		public void run() {			
			
			Tuner tuner = TunerManager.getInstance().getByIndex(index);
			TransportStreamImp current = IdtvDatabase.get(index).getTransportStreamByTuningParameters(tuner.getTuningParameters());
			TransportStreamImp myts = srvimp.getTransportStream();
			byte tableid = 0;
			// The tuner's current transport stream is compared by identity with the service's own
			// stream to pick the actual or other schedule table ID.
			if (current == myts) {//actual stream
				tableid = SI.EIT_SKED_TABLE_ID;
			} else {//other stream 
				tableid = SI.EIT_SKED_OTHER_TABLE_ID;
			}
			MWLog.logf("for service(id:0x%04x,name:%s) schedule event tableid:0x%02x\n",srvimp.getServiceID(),srvimp.getServiceName(),tableid);
			
			DemuxFactory factory = new DemuxFactory();
			// Passes the table ID with 0xF0 and each byte of the service ID with 0xFF. Example:
			// service ID 0x1234 gives the bytes 0x12 and 0x34.
			dmx = factory.allocDemux(index,SI.EIT_PID,true,tableid,(byte)0xF0,(byte)(serviceid >>> 8 & 0xFF),(byte)0xFF,(byte)(serviceid & 0xFF),(byte)0xFF);
			dmx.registerListener(null,this);
			// Set before the filter starts: OnEvent compares each event's end with it.
			curTime = Calendar.getInstance().getTime();
			dmx.control(Demux.ACTION_START);
			SIRetrieveEvent se = null;
			// Drops cached events that ended before curTime. Because sked is ordered by start
			// time, pruning stops at the first event that has not ended.
			while (srvevent.sked.size() > 0) {
				EventImp imp = srvevent.sked.firstEntry().getValue();
				if (!imp.getEndTime().before(curTime)) {
					break;
				}
				srvevent.sked.pollFirstEntry();
			}
			
			boolean ret = false;
			int timecnt = 0, eventcnt = srvevent.sked.size(), tmo = 0;
			// Events already cached from an earlier request are posted at once, before any new
			// section arrives.
			if (eventcnt > 0 && !canceled) {
				EventImp [] imps = inWindow();
				se = new SISuccessRetrieveEvent(appData,srvevent.requestSched,imps);
				synchronized (srvevent) {
					listener.postEvent(se);
					se = null;
				}
			}			
			// Up to 30 waits: the first two are 2000 ms and the rest 3000 ms, so 2*2 + 28*3 = 88
			// seconds at most. Each wait after which sked has changed size re-posts every event in
			// the window, not only the new ones.
			while (!ret && timecnt < 30) {
				try {
					if (timecnt < 2) {
						tmo = 2000;
					} else {
						tmo = 3000;
					}
					ret = sem.tryAcquire(tmo,TimeUnit.MILLISECONDS);
				} catch (Exception e) {
					e.printStackTrace();
				}
				timecnt++;
				if (eventcnt == srvevent.sked.size()) {
					continue;
				} else {
					eventcnt = srvevent.sked.size();
					if (!canceled) {
						EventImp [] imps = inWindow();
						se = new SISuccessRetrieveEvent(appData,srvevent.requestSched,imps);					
						synchronized (srvevent) {
							listener.postEvent(se);
							se = null;
						}
					}
				}
			}
			dmx.release();
			// Only a failure is posted here; successes were already posted in the loop. A cancel
			// overrides DATA_UNAVAILABLE, and if events were found and nothing was cancelled, se
			// stays null and nothing more is sent.
			if (eventcnt == 0) {
				se = new SIFailureRetrieveEvent(appData,srvevent.requestSched,new SIRequestFailureType(SIRequestFailureType.DATA_UNAVAILABLE));
			}
			if (canceled) {
				se = new SIFailureRetrieveEvent(appData,srvevent.requestSched,new SIRequestFailureType(SIRequestFailureType.CANCELED));
			}
			synchronized (srvevent) {
				if (se != null) {
					listener.postEvent(se);
				}
				// A cancelled request already cleared the flag, and a new request may own it now.
				if (!canceled) {
					srvevent.scheduleRetrieveing = false;
				}
			}
		}
		/**
		 * The held events that overlap [startTime, endTime].
		 */
		EventImp [] inWindow() {
			ArrayList<EventImp> imps = new ArrayList<EventImp>();
			for (EventImp imp : srvevent.sked.values()) {
				// Strict comparisons: an event from 10:00 to 11:00 is excluded from a window that
				// starts at 11:00, because its end is not after the start.
				if (imp.getStartTime().before(endTime) && imp.getEndTime().after(startTime)) {
					imps.add(imp);
				}
			}
			return imps.toArray(new EventImp[0]);
		}
		@Override
		public void OnEvent(Object appData, DemuxEvent event) {						
			if (event.getType() != Demux.EVENT_DATA_READY) {
				return;
			} 
			byte [] data = event.getData();
			if (checkProcessed(data)) {
				return;
			}			
			EIT eit = new EIT();			
			eit.inject(data);			
			EIT.EitEvent eite = eit.first_event;
			while (eite != null) {
				EventImp eimp = srvevent.sked.get(eite.start_time);
				if (eimp == null) {
					//events that have already ended are not stored
					eimp = collectEIT(new EventImp(eit.ts_id,eit.onid,eit.service_id),eite);
					if (eimp.getEndTime().after(curTime)) {
						srvevent.sked.put(eite.start_time,eimp);
					}
				}
				eite = eite.next;
			}  
			if (checkFinish(eit)) {
				eit = null;
				// Once every section is seen, the filter stops and the semaphore wakes run so it
				// can finish without waiting out the timeouts.
				dmx.control(Demux.ACTION_STOP); //stop
				sem.release();
			} else {
				eit = null;
			}			
		}
		/**
		 * Returns true when the section should be skipped. It reads the EIT header bytes: table_id
		 * at 0, section_number at 6, last_section_number at 7 and last_table_id at 13. The first
		 * valid section sizes the arrays: last_table_id 0x51 gives 0x51 - 0x4E + 1 = 4 rows. Table
		 * 0x50 then maps to row 2, and rows have 256 entries so any section byte fits.
		 */
		boolean checkProcessed(byte [] data) {
			if (data == null || data.length < 14) {
				return true;
			}
			int ti = (data[0] & 0xFF) - 0x4E;
			int secno = data[6] & 0xFF;
			if (finish == null) {
				int tablecnt = (data[13] & 0xFF) - 0x4E + 1;
				if (tablecnt <= 0) {
					return true;
				}
				finish = new boolean[tablecnt][256];
				lastnum = new int[tablecnt];
			}
			if (ti < 0 || ti >= finish.length || ti >= lastnum.length) {
				return true;
			}
			if (finish[ti][secno]) {
				return true;
			}
			lastnum[ti] = data[7] & 0xFF;
			finish[ti][secno] = true;
			return false;
		}
		/**
		 * True when sections 0..lastnum[k] are seen for each sub-table k from the first table of
		 * the schedule (0x50 or 0x60) to last_table_id, counted from 0x4E as in checkProcessed.
		 */
		boolean checkFinish(EIT eit) {
			int lti = eit.last_table_id - 0x4E;
			if (finish == null || lastnum == null) {
				return false;
			}
			// Table 0x50 starts k at 2, and 0x61 starts it at 0x60 - 0x4E = 18. A sub-table never
			// seen has lastnum 0, so it still needs its section 0.
			for (int k = (eit.table_id & 0xF0) - 0x4E; k <= lti && k < finish.length && k < lastnum.length; k++) {
				int lsecno = lastnum[k] + 1;
				for (int i = 0; i < lsecno; i++) {
					if (!finish[k][i]) {
						return false;
					}
				}
			}			
			return true;
		}		
	}
	/**
	 * Fills the given EventImp in place and returns it. name and text are set only when the event
	 * has a short event descriptor.
	 */
	private EventImp collectEIT(EventImp imp, EIT.EitEvent evt) {
		imp.setDatabase(IdtvDatabase.get(index));
		imp.event_id = evt.event_id;
		imp.start = evt.start_time;
		imp.duration = evt.duration;
		imp.running_status = evt.running_status;
		imp.free_ca = evt.free_ca;
		if (evt.short_event != null) {
			imp.name = evt.short_event.event_name;
			imp.text = evt.short_event.event_text;
		}		
		return imp;
	}
	/**
	 * Orders services by service ID, so equal IDs count as the same map key.
	 */
	Comparator<ServiceImp> srvcomparator = new Comparator<ServiceImp>() {
		@Override
		public int compare(ServiceImp srv1, ServiceImp srv2) {
			return srv1.getServiceID() - srv2.getServiceID();
		}
	};
}
