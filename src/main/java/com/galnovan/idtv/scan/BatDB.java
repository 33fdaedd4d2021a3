/*
 * Keeps, per tuner index, the bouquets gathered from BAT sections: a BatStore per bouquet id with
 * its section numbers, name and service locators, plus a TsBouquetId per transport stream listing
 * the bouquets that carry it. retrieveBouquet filters one bouquet's BAT on the demux and waits for
 * it on a worker thread. If transport streams are known, it passes the section to contains and
 * add, and add routes it through collectBAT before the listener is called. Both fixed tables fill
 * from the front without gaps, so every scan stops at the first null slot, and clear empties them
 * again.
 */
package com.galnovan.idtv.scan;

import com.galnovan.idtv.MWLog;
import com.galnovan.idtv.dmx.Demux;
import com.galnovan.idtv.dmx.DemuxFactory;
import com.galnovan.idtv.si.BAT;
import com.galnovan.idtv.si.BouquetNameDr;
import com.galnovan.idtv.si.Descriptor;
import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.RequestImp;
import com.galnovan.idtv.si.SI;
import com.galnovan.idtv.si.ServiceListDr;
import com.galnovan.idtv.si.TransportStreamImp;
import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TunerManager;
import com.galnovan.util.MWRunnable;
import com.galnovan.util.MWThread;

import java.util.ArrayList;
import java.util.Arrays;

import org.davic.net.dvb.DvbLocator;

public class BatDB {

	/**
	 * Per-bouquet record; secnums holds up to 32 section numbers packed from the front, with -1
	 * marking free slots.
	 */
	public class BatStore {
		public int id;
		public String name;
		private int[] secnums = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };	//up to 32 sections.
		ArrayList<DvbLocator> locators = new ArrayList<DvbLocator>();

		public BatStore(int id, int secno) {
			this.id = id;
			this.name = name;
			addSection(secno);
		}

		/**
		 * Records secno in the first free slot, unless it is already there.
		 */
		void addSection(int secno) {
			// When all 32 slots hold other numbers the loop ends without storing, so the section
			// is silently dropped.
			for (int i = 0; i < secnums.length; i++) {
				if (secnums[i] == -1 || secnums[i] == secno) {
					secnums[i] = secno;
					break;
				}
			}
		}

		/**
		 * Stops at the first -1 because slots fill in order; if all 32 hold other numbers it
		 * returns true, so the caller treats the section as already seen and skips it.
		 */
		public boolean contains(int secno) {
			for (int i = 0; i < secnums.length; i++) {
				if (secnums[i] == secno)
					return true;
				if (secnums[i] == -1)
					return false;
			}
			MWLog.log("too many bat sections, ignore.");
			return true;	//to avoid process.
		}
		
		public ArrayList<DvbLocator> getServiceLocators(){
			return locators;
		}
	}

	/**
	 * One instance per tuner, sized from the tuner count on the first get call.
	 */
	static BatDB[] db;

	/**
	 * Up to 64 bouquets and 100 transport-stream entries; batcnt counts the non-null stores and
	 * batids caches the result of getBouquetIds.
	 */
	BatStore[] stores = new BatStore[64];
	TsBouquetId []bids = new TsBouquetId[100];
	
	int batcnt = 0;
	int[] batids;
	int index;

	private BatDB(int index) {
		this.index = index;
	}

	public static BatDB get(int index) {
		if (db == null) {
			Tuner[] tuners = TunerManager.getInstance().getTuners();
			db = new BatDB[tuners.length];
		}
		// An index at or past the tuner count yields null instead of an instance.
		if (index >= db.length)
			return null;
		if (db[index] == null)
			db[index] = new BatDB(index);
		return db[index];
	}

	/**
	 * With all 64 stores taken and no match, returns true so the caller drops the section.
	 */
	public boolean contains(int bouquet_id, int section_num) {
		for (int i = 0; i < stores.length; i++) {
			if (stores[i] == null)
				return false;
			if (stores[i].id == bouquet_id && stores[i].contains(section_num)) {
				return true;
			}
		}
		MWLog.log("too many bouquet tables, ignore this bat section");
		return true; // too many, ignore.
	}

	public synchronized void add(BAT bat, TransportStreamImp[] tsimp) {
		int i;
		// Finds the bouquet's existing store or the first empty slot, whichever comes first.
		for (i = 0; i < stores.length; i++) {
			if (stores[i] == null)
				break;
			if (stores[i].id == bat.bouquet_id)
				break;
		}
		if (i == stores.length) {
			MWLog.log("too many bat, ignore");
			return;
		}
		if (stores[i] == null ) {
			stores[i] = new BatStore(bat.bouquet_id, bat.section_number);
			batcnt++;
			// A new bouquet invalidates the cached id array.
			batids = null;
		} else {
			stores[i].addSection(bat.section_number);
		}

		// Locators are appended even for a repeated section, so callers check contains first, as
		// retrieveBouquet does.
		collectBAT(stores[i], bat, tsimp);
	}

	public synchronized void clear() {
		batcnt = 0;
		batids = null;
		int i;
		// Relies on the gap-free fill: clearing stops at the first null slot.
		for (i = 0; i < stores.length; i++) {
			if (stores[i] == null)
				break;
			stores[i].locators.clear();
			stores[i] = null;
		}
		for(i = 0; i < bids.length; i++){
			if(bids[i] == null)
				break;
			bids[i] = null;
		}
	}

	public BatStore getBouquetById(int bouquet_id) {
		if (stores == null)
			return null;
		for (int i = 0; i < stores.length; i++) {
			if (stores[i] == null)
				return null;
			if (stores[i].id == bouquet_id)
				return stores[i];
		}
		return null;
	}
	
	public int[] getBouquetIdByTsId(int ts_id){
		for(int i = 0; i < bids.length; i++){
			if(bids[i] == null)
				return null;
			if(bids[i].ts_id == ts_id)
				return bids[i].getBouquetId();
		}
		return null;
	}

	/**
	 * The id array is built once from the first batcnt stores and returned from the cache
	 * until clear() or a new bouquet.
	 */
	public int[] getBouquetIds() {
		if (batcnt == 0)
			return null;
		if(batids != null)
			return batids; 
		int ids[] = new int[batcnt];
		for (int i = 0; i < ids.length; i++)
			ids[i] = stores[i].id;
		batids = ids;
		return batids;
	}

	/**
	 * For each transport stream in the section, finds the known stream whose upper 16 ID bits
	 * equal the BAT's ts_id and which holds the first listed service; on a match the full 32-bit
	 * ID replaces the BAT value as fixTsId. Example: getTransportStreamID 0x00050012 shifts to 5,
	 * so a BAT ts_id of 5 whose first service is present becomes fixTsId 0x00050012.
	 */
	void collectBAT(BatStore store, BAT bat, TransportStreamImp[] tsimp) {
		if (bat.bouquet_name != null) {
			BouquetNameDr dr = (BouquetNameDr) bat.bouquet_name.getDecoded();
			if (dr != null) {
				store.name = dr.getName();
			}
		}
		for (BAT.BatTs ts = bat.first_bat_ts; ts != null; ts = ts.next) {
			//find the matching ts_id among the known transport streams
			int onesrvid = -1;
			if(ts.service_list != null) {
				ServiceListDr ldr = (ServiceListDr) ts.service_list.getDecoded();
				// With no service list, or an empty one, onesrvid stays -1 and no stream can
				// match, so the BAT ts_id is kept.
				if(ldr != null && ldr.srvlist.size() > 0) {
					onesrvid = ldr.srvlist.get(0).service_id;
				}
			}
			int k = 0;
			for(k = 0; k < tsimp.length; k++) {
				int ts_id = tsimp[k].getTransportStreamID();
				ts_id = ts_id >>> 16;
				if(ts_id == ts.ts_id && onesrvid != -1 && tsimp[k].contains(onesrvid)) {
					break;
				}
			}
			int fixTsId = ts.ts_id;
			if(k < tsimp.length) {
				fixTsId = tsimp[k].getTransportStreamID();
			}
			int j = 0;
			for (j = 0; j < bids.length; j++){
				if(bids[j] == null)
					break;
				if(bids[j].ts_id == fixTsId)
					break;
			}	
			// A full bids table ends the whole method, so later streams in this section add
			// neither bouquet ids nor locators.
			if(j == bids.length) {
				MWLog.log("too many ts from bat");
				return;
			}
			if(bids[j] == null)
				bids[j] = new TsBouquetId(ts.onid, fixTsId);
			bids[j].addBouquetId(bat.bouquet_id);
			
			// Walks the service_list descriptor and each descriptor chained after it, adding one
			// locator per service id built from onid and fixTsId.
			for (Descriptor desc = ts.service_list; desc != null; desc = desc.getNext()) {
				ServiceListDr listdr = (ServiceListDr) desc.getDecoded();
				if (listdr != null) {
					try {
						int size = listdr.srvlist.size();
						for (int i = 0; i < size; i++) {
							ServiceListDr.SrvIdType idtype = listdr.srvlist.get(i);
							store.locators.add(new DvbLocator(ts.onid, fixTsId, idtype.service_id));
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Per-stream list of up to 32 distinct bouquet ids packed from the front; ids beyond that are
	 * ignored, and getBouquetId returns a copy trimmed to validcnt.
	 */
	public class TsBouquetId {
		public int onid;
		public int ts_id;
		int[] bouquet_id = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
				-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
		int validcnt = 0;
		
		public TsBouquetId(int onid, int ts_id){
			this.onid = onid;
			this.ts_id = ts_id;
		}
		
		public void addBouquetId(int id){
			for(int i = 0; i < bouquet_id.length; i++){
				if(bouquet_id[i] == -1){		//blank
					bouquet_id[i] = id;
					validcnt++;
					break;
				}
				if(bouquet_id[i] == id)			//already added
					break;
			}
		}
		
		public int[] getBouquetId(){
			return Arrays.copyOf(bouquet_id, validcnt);
		}		
	}

	public RequestImp retrieveBouquet(Object appData,
			BouquetListener listener, int bouquetId) {
		DemuxFactory factory = new DemuxFactory();
		// The demux filters the BAT PID and table id for this bouquet on this tuner and feeds
		// sections to bat once started.
		Demux dmx = factory.allocDemux(index, SI.BAT_PID, SI.BAT_TABLE_ID, bouquetId);
		BAT bat = new BAT();
		dmx.registerListener(dmx, bat);
		dmx.control(Demux.ACTION_START);

		MWThread thread = new MWThread(new MWRunnable() {
			public void run(MWThread thread, Object listenerArg,
					Object batArg, Object dmxArg) {
				BouquetListener listener = (BouquetListener) listenerArg;
				BAT bat = (BAT) batArg;
				Demux dmx = (Demux) dmxArg;

				boolean ret;
				// Blocks until the 10000 timeout runs out or the wait is cancelled through
				// BatRequest; the demux is released whatever the outcome.
				ret = bat.wait(10000);
				dmx.release();
					
				if (ret) {
					TransportStreamImp[] tsimp = IdtvDatabase.get(index).listTransportStreams();
					if (tsimp != null) {
						// A section the store already holds is not collected again.
						if (!BatDB.this.contains(bat.bouquet_id, bat.section_number))
							BatDB.this.add(bat, tsimp);
						// May still be null if the store table was full and the section was never
						// added.
						listener.onBouquetGot(BatDB.this.getBouquetById(bat.bouquet_id));
						return;
					}
				}
				// A timeout, a cancel or no known transport streams all report null.
				listener.onBouquetGot(null);
			}

		}, listener, bat, dmx);
		// The request is set on the listener before the thread starts, so the callback always sees
		// it.
		RequestImp request = new RequestImp(new BatRequest(thread, bat));		
		listener.setSourceRequest(request);
		thread.start();
		return request;
	}
}
