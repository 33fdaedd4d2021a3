/*
 * Collects present, following and schedule EIT events for the NVOD reference and time-shifted
 * services on one tuner, and hands them to SI retrieval listeners. start builds a table of
 * per-service NvodCollect entries sorted by service id. It then runs an EPGRun thread that filters
 * EIT sections from a demux, parses them into each entry's NvodEvent, and queues a NotifyElement
 * whenever something new is cached. The run loop turns those elements into ListenerRun threads
 * that post cached events to waiting requests. The retrieve methods register a request and also
 * start a ListenerRun at once, so data already cached is delivered without waiting for a new
 * section.
 */
package com.galnovan.idtv.nvod;

import com.galnovan.idtv.MWLog;
import com.galnovan.idtv.dmx.Demux;
import com.galnovan.idtv.dmx.DemuxEvent;
import com.galnovan.idtv.dmx.DemuxFactory;
import com.galnovan.idtv.dmx.DemuxListener;
import com.galnovan.idtv.epg.EventImp;
import com.galnovan.idtv.si.EIT;
import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.SI;
import com.galnovan.idtv.si.ServiceImp;
import com.galnovan.idtv.tuner.TunerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ixnelix.broadcast.dvb.si.SIEvent;
import org.ixnelix.broadcast.dvb.si.SIRequest;
import org.ixnelix.broadcast.dvb.si.SIRetrieveEvent;
import org.ixnelix.broadcast.dvb.si.SIRetrieveListener;
import org.ixnelix.broadcast.dvb.si.SISuccessRetrieveEvent;

public class NvodEPG {

	/**
	 * RUN_* tags which cached data a ListenerRun or NotifyElement refers to; PFLISTENER_* tells a
	 * PFListener which list cancelRequest must remove it from.
	 */
	private static int RUN_PRESENT=1;
	private static int RUN_FOLLOWING=2;
	private static int RUN_SKED=3;
	private static int PFLISTENER_P=1;
	private static int PFLISTENER_F=2;

	/**
	 * One instance per tuner index, created lazily by get; the array length is the tuner count at
	 * the first call, so an index at or above it throws.
	 */
	static NvodEPG[] nepg;

	int index;

	EPGRun epgrun;

	int[] srvid;
	IdtvNvod nvod;

	/**
	 * Filled by prepare and kept in ascending service id order so getServiceIndex can binary
	 * search it; null until start has run prepare, which makes every retrieve method return null.
	 */
	NvodCollect[] coll;

	private NvodEPG(int index){
		this.index=index;
	}	

	protected static NvodEPG get(int index){
		if(nepg==null){
			nepg = new NvodEPG[TunerManager.getInstance().getTuners().length];
		}
		if(nepg[index]==null){
			nepg[index]=new NvodEPG(index);
		}
		return nepg[index];
	}

	/**
	 * prepare runs only on the first start, so the table holds the NVOD services known at that
	 * moment; a second start while a run is active does nothing.
	 */
	protected synchronized void start(){
		if(nvod==null){
			prepare();
		}

		if(epgrun!=null) return;

		epgrun=new EPGRun();
		new Thread(epgrun).start();
	}

	/**
	 * Clearing epgrun lets a later start create a fresh thread and demux.
	 */
	protected synchronized void stop(){
		if(epgrun==null) return;
		epgrun.cancel();
		epgrun=null;
	}

	public SIRequest retrievePresentEvent (Object appData,
			SIRetrieveListener listener,NvodRefService ref)
	{
		// Null is returned before start has built the table or when the service is not in it.
		if(coll==null) return null;

		int  index=getServiceIndex(ref.getServiceID());
		if(index<0) return null;

		// The request is listed before the ListenerRun starts: if a present event is already
		// cached it is delivered now, otherwise the request waits until parseEit caches one and
		// the run loop starts another ListenerRun.
		PFListener pfl = new PFListener(listener,appData,index,PFLISTENER_P);
		synchronized (coll[index]) {
			coll[index].plisteners.add(pfl);	
		}

		new Thread(new ListenerRun(index,RUN_PRESENT)).start();

		return pfl;
	}

	public SIRequest retrieveFollowingEvent (Object appData,
			SIRetrieveListener listener,NvodRefService ref)
	{
		// Same flow as retrievePresentEvent, using the following list and the cached following
		// event.
		if(coll==null) return null;

		int  index=getServiceIndex(ref.getServiceID());
		if(index<0) return null;

		PFListener pfl = new PFListener(listener,appData,index,PFLISTENER_F);
		synchronized (coll[index]) {
			coll[index].flisteners.add(pfl);	
		}

		new Thread(new ListenerRun(index,RUN_FOLLOWING)).start();

		return pfl;

	}

	public SIRequest retrieveScheduledEvents (Object appData,
			SIRetrieveListener listener, NvodTShiftedService tshifted,
			SIEvent refevent){
		if(coll==null) return null;

		int  index=getServiceIndex(tshifted.getServiceID());
		if(index<0) return null;

		// Schedule requests are matched on the reference event's id: ListenerRun delivers only
		// cached schedule entries of this service whose ref_event_id equals it.
		SkedListener sl=new SkedListener(listener,refevent.getEventID(),appData,index);
		synchronized (coll[index]) {
			coll[index].slisteners.add(sl);	
		}

		new Thread(new ListenerRun(index,RUN_SKED)).start();

		return sl;
	}

	/**
	 * Owns the tuner's EIT demux and the queue that carries notifications from the demux callback
	 * to the run loop.
	 */
	protected class EPGRun implements Runnable,DemuxListener{

		Demux dmx;

		LinkedBlockingQueue<NotifyElement> queue =new LinkedBlockingQueue<NotifyElement>();

		/**
		 * Drops pending notifications and queues an index of -1, which the run loop treats as the
		 * signal to stop and release the demux; the loop retries until the offer is accepted.
		 */
		public void cancel(){
			boolean ret=false;
			while(!ret){
				try {
					queue.clear();
					ret=queue.offer(new NotifyElement(-1,0));
				} catch (Exception e) {
					e.printStackTrace();
				}
				MWLog.log("nvod epg cancel");
			}		
		}

		@Override
		public void run(){
			MWLog.log("nvod epg start....");
			DemuxFactory factory = new DemuxFactory();
			dmx=factory.allocDemux(index, SI.EIT_PID, true, Demux.REPEAT_MODE_REPEATED);
			addFilters();
			dmx.registerListener(null,this);	
			dmx.control(Demux.ACTION_START);
			// timecnt bounds the run: each empty 2-second poll adds 2 and each element adds 1, so
			// the loop ends at 100, e.g. after 50 empty polls in a row, about 100 seconds, and the
			// demux is then released.
			int timecnt=0;
			while(timecnt<100){
				NotifyElement element=null;
				try {
					element= queue.poll(2000, TimeUnit.MILLISECONDS);
				} catch (Exception e) {
					e.printStackTrace();
				}
				MWLog.log("element: "+element);
				if(element==null){
					timecnt+=2;
					continue;
				}else{
					timecnt++;
				}

				if(element.index<0){
					break;
				}

				int index=element.index;
				int type=element.type;

				// Present and following runs start only when requests are waiting, since those
				// lists are emptied after delivery; a schedule run starts for every new entry,
				// whether or not schedule listeners exist.
				synchronized (coll[index]) {
					boolean notify=false;
					if(coll[index].plisteners.size()>0&&type==RUN_PRESENT){
						notify=true;
					}else if(type==RUN_FOLLOWING&&coll[index].flisteners.size()>0){
						notify=true;
					}else if(type==RUN_SKED){
						notify=true;
					}

					if(notify){
						new Thread(new ListenerRun(index,type)).start();
					}
				}
			}

			dmx.release();

		}

		protected class NotifyElement{
			public int index;
			public int type;
			public NotifyElement(int index,int type){
				this.index=index;
				this.type=type;
			};
			public String toString(){
				return super.toString()+
						"(index: "+index+", "+"type: "+type+")";
			}
		}


		@Override
		public void OnEvent(Object appData, DemuxEvent event) {
			// Only parses and queues, leaving delivery to the run loop. Sections under 31 bytes
			// are dropped, bytes 3 and 4 form the section's service id, and sections for services
			// outside the table are ignored.
			if(event.getType()!=Demux.EVENT_DATA_READY){
				return;
			}

			byte[] data=event.getData();
			if(data.length<31){
				return;
			}

			int serviceid = (data[3]&0xff)<<8|(data[4]&0xff);
			int index=getServiceIndex(serviceid);

			if(index<0) return;

			parseEit(data,index);			
		}

		/**
		 * Four filters on the first section byte, the table id. The schedule filters use mask
		 * 0xf0, so only the upper four bits must match and one filter accepts all sixteen ids
		 * sharing that nibble; the present/following filters use 0xff and accept only their exact
		 * id. The other fifteen bytes have mask 0 and match anything.
		 */
		private void addFilters(){
			byte[] match = new byte[16];
			byte[] mask = new byte[16];

			Arrays.fill(match, (byte) 0);
			Arrays.fill(mask, (byte)0);

			match[0]=SI.EIT_SKED_TABLE_ID;
			mask[0]=(byte) 0xf0;
			dmx.attachFilter(match, mask);

			match[0]=SI.EIT_SKED_OTHER_TABLE_ID;
			mask[0]=(byte) 0xf0;
			dmx.attachFilter(match, mask);

			match[0]=SI.EIT_TABLE_ID;
			mask[0]=(byte) 0xff;
			dmx.attachFilter(match,mask);

			match[0]=SI.EIT_OTHER_TABLE_ID;
			mask[0]=(byte) 0xff;
			dmx.attachFilter(match,mask);

		}

		void parseEit(byte[] data,int index){
			EIT eit=new EIT();
			eit.inject(data);
			// The entry's NvodEvent lock is held for the whole update, and ListenerRun copies
			// under the same lock.
			synchronized (coll[index].evt) {
				NvodEvent evt = coll[index].evt;

				if(data[0]==SI.EIT_TABLE_ID||data[0]==SI.EIT_OTHER_TABLE_ID){
					//present following
					if(eit.section_number==0){
						// Section 0 carries the present event and section 1 the following one;
						// each is replaced and announced only when nothing is cached yet or the
						// version differs, so repeats of the same version queue no notification.
						if(evt.present==null||evt.present.getVersion()!=eit.version){
							evt.present=produceEvent(eit,eit.first_event);
							queue.offer(new NotifyElement(index,RUN_PRESENT));
						}							
					}

					if(eit.section_number==1){
						if(evt.following==null||evt.following.getVersion()!=eit.version){
							evt.following=produceEvent(eit,eit.first_event);
							queue.offer(new NotifyElement(index,RUN_FOLLOWING));
						}							
					}

				}else if((data[0]&0xF0)==SI.EIT_SKED_TABLE_ID||(data[0]&0xF0)==SI.EIT_SKED_OTHER_TABLE_ID){
					// schedules
					EIT.EitEvent e=eit.first_event;
					// Entries are keyed by start time; an event whose start time is already stored
					// is left as is, even in a later version. Each new entry queues its own
					// RUN_SKED element.
					while(e!=null){
						if(evt.sked.get(e.start_time)==null){
							evt.sked.put(e.start_time, produceEvent(eit,e));
							queue.offer(new NotifyElement(index,RUN_SKED));
						}
						e=e.next;
					}
				}
			}
		}

		/**
		 * Builds an EventImp from the section's stream, network and service ids and version plus
		 * one event's fields. Name and text stay null without a short event descriptor, and the
		 * reference event id is -1 without a time-shifted event descriptor. index here is the
		 * outer tuner index, not a table position.
		 */
		EventImp produceEvent(EIT eit,EIT.EitEvent e){
			EventImp imp = new EventImp(eit.ts_id,eit.onid,eit.service_id);
			imp.setVersion(eit.version);
			imp.setDatabase(IdtvDatabase.get(index));
			String name =null;
			String text=null;	
			if(e.short_event!=null){
				name=e.short_event.event_name;
				text=e.short_event.event_text;
			}

			int ref_event_id=-1;
			if(e.tshifted_event!=null){
				ref_event_id=e.tshifted_event.ref_event_id;
			}

			imp.setFields(e.event_id, e.start_time, e.duration, e.running_status, 
					e.free_ca, name, text,ref_event_id);
			return imp;
		}

	}

	/**
	 * Copies the cached events under the NvodEvent lock, releases it, and only then takes the
	 * entry lock to walk the listeners, so this class never holds both locks at once.
	 */
	protected class ListenerRun implements Runnable{
		int index;
		int type;

		public ListenerRun(int index,int type){
			this.index=index;
			this.type=type;
		}

		@Override
		public void run(){
			SIEvent[] sievent=null;
			if(type==RUN_SKED){
				synchronized (coll[index].evt) {
					TreeMap<Calendar, EventImp> sked=coll[index].evt.sked;
					if(sked.size()>0){		
						Iterator<Map.Entry<Calendar,EventImp>> iter = sked.entrySet().iterator();
						ArrayList<EventImp> imps = new ArrayList<EventImp>();
						while(iter.hasNext()){
							imps.add(iter.next().getValue());
						}

						if(imps.size()>0){
							sievent=imps.toArray(new EventImp[0]);
						}
					}
				}

				// Schedule listeners are not removed after delivery, so each later RUN_SKED run
				// posts the full matching set to them again.
				if(sievent!=null){
					synchronized (coll[index]) {
						SIRetrieveEvent  se;
						ArrayList<SIEvent> imps = new ArrayList<SIEvent>();
						ArrayList<SkedListener> sl = coll[index].slisteners;
						// Example: cached events with ref ids 5, 7 and 5 and one listener for 5
						// give that listener one success event holding the two matches in
						// start-time order; a listener with no match gets nothing.
						for(int i=0;i<sl.size();i++){
							SkedListener li=sl.get(i);
							for(int k=0;k<sievent.length;k++){
								if(li.ref_event_id==
										((EventImp)sievent[k]).getRefEventID()){
									imps.add(sievent[k]);
								}
							}
							if(imps.size()>0){
								se= new SISuccessRetrieveEvent(li.appData,li,imps.toArray(new SIEvent[0]));
								li.listener.postEvent(se);
								se=null;
							}
							imps.clear();
						}	
					}
				}

			}else if(type==RUN_PRESENT){
				synchronized (coll[index].evt) {
					if(coll[index].evt.present!=null){
						sievent= new  SIEvent[1];
						sievent[0]=coll[index].evt.present;
					}				
				}

				// Every waiting request gets the same one-element array, then the list is cleared,
				// so each request is answered once; with nothing cached the requests stay listed.
				if(sievent!=null){
					synchronized (coll[index]) {
						SIRetrieveEvent  se;

						ArrayList<PFListener> pl = coll[index].plisteners;
						for(int i=0;i<pl.size();i++){
							PFListener p=pl.get(i);
							se= new SISuccessRetrieveEvent(p.appData,p,sievent);
							p.listener.postEvent(se);
							se=null;
						}

						pl.clear();		
					}
				}

			}else if(type==RUN_FOLLOWING){
				synchronized (coll[index].evt) {
					if(coll[index].evt.following!=null){
						sievent= new  SIEvent[1];
						sievent[0]=coll[index].evt.following;
					}				
				}

				// Same one-shot delivery as the present branch, using the cached following event.
				if(sievent!=null){
					synchronized (coll[index]) {
						SIRetrieveEvent  se;

						ArrayList<PFListener> fl = coll[index].flisteners;
						for(int i=0;i<fl.size();i++){
							PFListener f=fl.get(i);
							se= new SISuccessRetrieveEvent(f.appData,f,sievent);
							f.listener.postEvent(se);
							se=null;
						}

						fl.clear();		
					}
				}

			}
		}

	}

	/**
	 * One table entry per NVOD service: its id as the sort and search key, the service, its cached
	 * events and three lists of open requests. The instance itself is the lock for those lists.
	 */
	protected class NvodCollect{
		public int serviceid;
		public ServiceImp srv;
		public NvodEvent evt;
		public ArrayList<PFListener> plisteners;
		public ArrayList<PFListener> flisteners;
		public ArrayList<SkedListener> slisteners;

		public NvodCollect(int serviceid,ServiceImp srv,NvodEvent evt){
			this.serviceid=serviceid;
			this.srv=srv;
			this.evt=evt;
			this.plisteners=new ArrayList<PFListener>();
			this.flisteners=new ArrayList<PFListener>();
			this.slisteners=new ArrayList<SkedListener>();
		}
	}

	/**
	 * Request handle returned to callers; index is the table position, which stays valid because
	 * the table is never reordered after prepare.
	 */
	protected class PFListener implements SIRequest{
		public SIRetrieveListener listener;
		public Object appData ;
		public int index;
		public int type;

		public PFListener(SIRetrieveListener listener,Object appData,
				int index,int type){
			this.listener=listener;
			this.appData=appData;
			this.index=index;
			this.type=type;
		}

		@Override
		public void cancelRequest() {
			synchronized (coll[index]) {
				if(type==PFLISTENER_P){
					coll[index].plisteners.remove(this);
				}else{
					coll[index].flisteners.remove(this);
				}	
			}
		}

	}

	/**
	 * Schedule request handle; it stays listed until cancelRequest removes it.
	 */
	protected class SkedListener implements SIRequest{
		public SIRetrieveListener listener;
		public int ref_event_id;
		public Object appData;
		public int index;

		public SkedListener(SIRetrieveListener listener,int refeid
				,Object app,int index){
			this.listener=listener;
			this.ref_event_id=refeid;
			this.appData=app;
			this.index=index;
		}

		@Override
		public void cancelRequest() {
			synchronized (coll[index]) {
				coll[index].slisteners.remove(this);
			}
		}

	}

	/**
	 * Cached events for one service, guarded by synchronizing on this object; sked iterates in
	 * ascending start time.
	 */
	protected class NvodEvent{
		public EventImp present;
		public EventImp following;
		public TreeMap<Calendar,EventImp> sked=new TreeMap<Calendar,EventImp>();
	}

	/**
	 * Sizes the table as all reference services plus their time-shifted services, fills it with
	 * each reference followed by its time-shifted ones, then selection-sorts by id; e.g. ids 30,
	 * 10, 20 end as 10, 20, 30.
	 */
	private void prepare(){
		int cnt=0;
		nvod = IdtvNvod.get(index);
		NvodRefService[] refs = nvod.getRefServices();
		cnt = refs.length;
		for(int i=0;i<refs.length;i++){
			NvodTShiftedService[] tshifted = refs[i].getTShiftedServices();
			if(tshifted!=null){
				cnt+=tshifted.length;
			}
		}

		coll = new NvodCollect[cnt];
		cnt=0;
		for(int k=0;k<refs.length;k++){
			coll[cnt]=new NvodCollect(refs[k].getServiceID(),
					refs[k],new NvodEvent());
			cnt++;
			NvodTShiftedService[] tshifted=refs[k].getTShiftedServices();
			if(tshifted==null) continue;
			for(int j=0;j<tshifted.length;j++){
				coll[cnt]=new NvodCollect(tshifted[j].getServiceID(),
						tshifted[j],new NvodEvent());
				cnt++;
			}
		}

		// sort by service id for the binary search in getServiceIndex
		for(int i=0;i<coll.length;i++){
			int j=i;
			for(int k=i+1;k<coll.length;k++){
				if(coll[k].serviceid<coll[j].serviceid){
					j=k;
				}
			}
			if(j!=i){
				NvodCollect tmp = coll[i];
				coll[i] = coll[j];
				coll[j]=tmp;
			}
		}
	}

	/**
	 * Binary search over the sorted table. With ids 10, 20, 30, looking up 25 checks 20 and goes
	 * right, then 30 and goes left; the bounds cross and -1 is returned.
	 */
	int getServiceIndex(int serviceid){
		int s = 0;
		int e = coll.length-1;
		while(s<=e){
			int m=(s+e)/2;
			if(coll[m].serviceid==serviceid) return m;
			if(coll[m].serviceid<serviceid) s=m+1;
			else e=m-1;
		}

		return -1;
	}

}
