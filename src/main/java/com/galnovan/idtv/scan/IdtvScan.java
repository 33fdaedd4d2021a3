/*
 * Runs channel scans on a tuner and fills an IdtvDatabase with what it finds. startScan first
 * checks that the tuner's demodulator type fits the first tuning parameters. It then records the
 * database, engine and scan type, and starts one worker thread: NIT-driven for type 1 or 3, a
 * single frequency for type 0, a list of frequencies for type 2. For each frequency the worker
 * tunes, polls for lock, and reads the PAT, every program's PMT and the SDT from demux filters
 * into the database. Progress goes to the engine as ScanListener codes. cancelScan interrupts the
 * current table wait and waits for the worker through cancelSync; saveScanResult serializes the
 * database instead.
 */
package com.galnovan.idtv.scan;

import com.galnovan.idtv.MWLog;
import com.galnovan.idtv.dmx.Demux;
import com.galnovan.idtv.dmx.DemuxEvent;
import com.galnovan.idtv.dmx.DemuxFactory;
import com.galnovan.idtv.dmx.DemuxListener;
import com.galnovan.idtv.si.BAT;
import com.galnovan.idtv.si.CableDelivSysDr;
import com.galnovan.idtv.si.DatabaseSerializer;
import com.galnovan.idtv.si.Descriptor;
import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.NIT;
import com.galnovan.idtv.si.PAT;
import com.galnovan.idtv.si.PMT;
import com.galnovan.idtv.si.SDT;
import com.galnovan.idtv.si.SI;
import com.galnovan.idtv.si.TransportStreamImp;
import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TunerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.ixnelix.broadcast.dvb.tuning.DvbDeliverySystemType;
import org.ixnelix.broadcast.dvb.tuning.DvbcTuningParameters;
import org.ixnelix.broadcast.dvb.tuning.TuningParameters;
import org.ixnelix.toolkit.channelscan.ChannelScanEngine;

public class IdtvScan {
	/**
	 * Created on the first getInstance call and shared by every caller after that.
	 */
	static IdtvScan scan;
	/**
	 * True while no scan runs: startScan clears it, each worker sets it again after its last
	 * result, and cancelScan sets it so the listener drops later results and loops stop at their
	 * next check.
	 */
	final AtomicBoolean cancel_scan = new AtomicBoolean(true);
	/**
	 * Table object the worker is currently waiting on, guarded by scanObj so cancelScan can cancel
	 * that wait from another thread.
	 */
	SI si_scaning;
	final Object scanObj = new Object();
	/**
	 * Starts with no permits; each worker drains leftovers when it starts and releases one when it
	 * ends, so cancelScan's acquire returns only after the worker has finished.
	 */
	final Semaphore cancelSync = new Semaphore(0);
	
	/**
	 * Null once the result has been saved or the scan cancelled, which turns both cancelScan and
	 * saveScanResult into no-ops.
	 */
	IdtvDatabase currentdb;
	ChannelScanEngine engine;
	int scanType = -1;
	Tuner tuner;
	
	boolean debug = true;
	boolean retrievebat = true;
	BatDB batdb;
	/**
	 * Raw BAT sections gathered by batListener during the BAT window; parseBAT decodes them when
	 * the scan finishes.
	 */
	ArrayList<DemuxEvent> batlist = new ArrayList<DemuxEvent>();
	
	private IdtvScan() {	
	}
	
	public static IdtvScan getInstance() {
		if(scan == null) scan = new IdtvScan();
		return scan;
	}
	
	public synchronized void startScan(ChannelScanEngine scanEngine, IdtvDatabase db, int type, TuningParameters[] param) {	
		// The tuner is chosen by the database index, so each database scans on its own tuner.
		tuner = TunerManager.getInstance().getByIndex(db.getIndex());
		if(!dmdTypeFitDeliveryType(tuner, param)) {
			MWLog.log("tuner's dmd type and tuning parameters delivery type not fit.");
			return;
		}
		
		// A refused start leaves the database, listener and type of the last scan as they were.
		currentdb = db;
		engine = scanEngine;
		scanType = type;
		
		cancel_scan.set(false);
		
		// Every type except the manual scan saves the database first, so cancelScan can restore
		// its earlier state.
		if(type != 0)
			currentdb.save();
		
		batdb = BatDB.get(db.getIndex());
		batdb.clear();
		batlist.clear();
		
		ScanListener scanListener = new ScanListener() {
			@Override
			public void scanResult(IdtvDatabase scandb, int result) {
				// After cancelScan sets the flag, a worker still running cannot reach the engine
				// with stale results.
				if(cancel_scan.get() == true) {
					return;
				}

				if(result == ScanListener.SCAN_FINISHED) { 
					// collect the received bat sections before reporting the end
					parseBAT();
				}
				
				engine.casterEvent(scandb, result);
			}	
		};
		
		if(type == 1 || type == 3) {
			nitScan(param, scanListener);
		} else if(type == 0) {
			manualScan(param[0], scanListener);
		} else if(type == 2) {
			zoneScan(param, scanListener);
		}
		
	}

	/**
	 * Blocks the caller until the worker thread returns.
	 */
	public synchronized void cancelScan() {
		// There is nothing to cancel when the result was already saved or no scan was started. A
		// scan whose thread has already ended (flag set again) is still put back.
		if(currentdb == null) return;
		cancel_scan.set(true);
		
		batdb.clear();
		
		synchronized(scanObj) {
			if(si_scaning != null)
				si_scaning.cancel();
			si_scaning = null;
		}
		
		// A worker that already ended has left its permit, so this returns at once; otherwise it
		// waits for the running worker to release one.
		cancelSync.acquireUninterruptibly();
		
		if(scanType != 0)
			currentdb.restore();
		
		currentdb = null;
	}
	
	/**
	 * Returns false without saving when nothing is pending or no services were found; on success
	 * the database stays pending no more, so a later cancel will not restore it.
	 */
	public synchronized boolean saveScanResult() {
		if(currentdb == null) {
			MWLog.log("already saved or canceled");
			return false;
		}
		if(currentdb.getServiceCount() == 0) {
			MWLog.log("scan failed, no data.");
			return false;
		}
		boolean ret;
		ret = DatabaseSerializer.saveIdtv(currentdb);
		currentdb = null;
		return ret;
	}
	
	synchronized void nitScan(TuningParameters[] param, ScanListener listener) {
		Thread scanThread = new Thread(new Runnable() { 
			@Override
			public void run() {
				// Leftover permits from an earlier scan are dropped so that the release at the end
				// is the one cancelScan takes.
				cancelSync.drainPermits();
				nitScanThread(param, listener);
				cancel_scan.set(true);
				cancelSync.release();
			}
		});
		scanThread.start();
	}
	
	/**
	 * True only when several start parameters were given and check equals one of them, e.g. params
	 * {A, B} with check A gives true, while a frequency C found only in the NIT gives false.
	 */
	private boolean isRetrieveBat(final TuningParameters check, final TuningParameters[] param) {
		if(param.length <= 1) return false;
		
		for(int i = 0; i < param.length; i++) {
			if(check.equals(param[i])) return true;
		}
		
		return false;
	}
	
	private void nitScanThread(TuningParameters[] param, ScanListener listener) {
		boolean locked;
		
		// Six polls of 500 ms give the tuner about 3 seconds to lock.
		locked = tuneTimeout(tuner, param[0], 6);
		if(cancel_scan.get() == true)  return;
		if(!locked) {
			listener.scanResult(currentdb, ScanListener.SCAN_SIGNAL_LOCK_FAILED);
			// always send the finished status so the caller is not left waiting
			listener.scanResult(currentdb, ScanListener.SCAN_FINISHED);
			return;
		}
		
		DemuxFactory dmxFactory = new DemuxFactory();
		Demux dmx; 
		
		NIT nit = new NIT();
		synchronized(scanObj) {
			si_scaning = nit;
		}
		dmx = dmxFactory.allocDemux(currentdb.getIndex(), SI.NIT_PID, true, Demux.REPEAT_MODE_REPEATED);
		
		// Only byte 0, the table id, is compared, so only NIT-actual sections reach the NIT
		// object.
		byte[] match = new byte[16];
		byte[] mask = new byte[16];
		Arrays.fill(match, (byte)0);
		Arrays.fill(mask, (byte)0);
		match[0] = SI.NIT_ACTUAL_TABLE_ID; /* network information actual table id */
		mask[0] = (byte)0xff;
		dmx.attachFilter(match, mask);
		dmx.registerListener(dmx, nit);
		dmx.control(Demux.ACTION_START);
		
		// If no NIT arrives within 25 seconds, the scan falls back to the start frequency alone.
		if(!nit.wait(25000)) {
			MWLog.log("channel scan nit timeout.");
			dmx.release();
			if(cancel_scan.get() == true) {
				return;
			} else {
				listener.scanResult(currentdb,  ScanListener.SCAN_NIT_FAILED);
			}
			boolean ret = scanOneFreq(param[0], listener, isRetrieveBat(param[0], param));
			if(cancel_scan.get() == true) {
				return;
			} else if(ret) {
				listener.scanResult(currentdb, ScanListener.SCAN_SUCCESSED);
				currentdb.collectNVOD();
			}
			listener.scanResult(currentdb, ScanListener.SCAN_FINISHED);
			return;
		}
		
		dmx.release();
		
		currentdb.collectNIT(nit);
		
		listener.scanResult(currentdb, ScanListener.SCAN_NIT_SUCCESSED);
		
		if(debug)
			nit.dump();
		
		NIT.NitTs ts;
		boolean startfreq_scaned = false;
		// Walks each transport stream listed in the NIT, deriving its tuning parameters from the
		// delivery descriptors; streams without a usable descriptor are skipped.
		ts = nit.first_ts;
		while(ts != null) {
			TuningParameters curparam;
			curparam = getTuningParameters(ts.first_descriptor);
			if(curparam == null) {
				MWLog.log("what happen? nit not contains system delivery descriptors!!!\n");
			} else {
				boolean ret;
				ret = scanOneFreq(curparam, listener, isRetrieveBat(curparam, param));
				if(cancel_scan.get() == true) {
					return;
				}
				if(ret) {
					listener.scanResult(currentdb, ScanListener.SCAN_SUCCESSED);
				}
				if(curparam.equals(param[0])) startfreq_scaned = true;
			}
			
			ts = ts.next;
		}
		
		// The start frequency is scanned even when the NIT does not list it, so its services are
		// still collected.
		if(startfreq_scaned == false) {
			boolean ret = scanOneFreq(param[0], listener, isRetrieveBat(param[0], param));
			if(ret) {
				listener.scanResult(currentdb, ScanListener.SCAN_SUCCESSED);
			}
		}
		currentdb.collectNVOD();
		listener.scanResult(currentdb, ScanListener.SCAN_FINISHED);
	}
	
	/**
	 * Scans one frequency without BAT collection.
	 */
	synchronized void manualScan(TuningParameters param, ScanListener listener) {
		Thread scanThread = new Thread(new Runnable() { 
			void runScan() {
				boolean ret;
				ret = scanOneFreq(param, listener);
				if(cancel_scan.get() == true) {
					return;
				}
				if(ret) {
					listener.scanResult(currentdb, ScanListener.SCAN_SUCCESSED);
					currentdb.collectNVOD();
				}
				listener.scanResult(currentdb, ScanListener.SCAN_FINISHED);
			}
			
			@Override
			public void run() {
				cancelSync.drainPermits();
				runScan();
				// mark the scan as over once the finished status has been sent
				cancel_scan.set(true);
				cancelSync.release();
			}
		});
		scanThread.start();
	}
	
	/**
	 * Scans each given frequency in turn without reading a NIT; null entries are logged and
	 * skipped, and a cancel ends the loop without SCAN_FINISHED.
	 */
	synchronized void zoneScan(TuningParameters[] param, ScanListener listener) {
		Thread scanThread = new Thread(new Runnable() {
			@Override
			public void run() {
				cancelSync.drainPermits();
				runScan();
				cancel_scan.set(true);
				cancelSync.release();
			}

			void runScan() {
				for(int i = 0; i < param.length; i++) {
					if(param[i] == null) {
						MWLog.log("zone scan bad paramter at tune paramters array index: " + i);
						continue;
					}
					boolean ret;
					ret = scanOneFreq(param[i], listener);
					if(cancel_scan.get()) return;
					if(ret) {
						listener.scanResult(currentdb, ScanListener.SCAN_SUCCESSED);
						currentdb.collectNVOD();
					}
				}
				listener.scanResult(currentdb, ScanListener.SCAN_FINISHED);
			}
		}
		);
		scanThread.start();
	}
	
	/**
	 * Scans without BAT collection.
	 */
	private boolean scanOneFreq(TuningParameters param, ScanListener listener) {
		return scanOneFreq(param, listener, false);
	}
	
	/**
	 * Returns true only when lock, PAT, every PMT and SDT all arrive in time; the first failure is
	 * reported, unless cancelled, and ends the frequency with false.
	 */
	private boolean scanOneFreq(TuningParameters param,  ScanListener listener, boolean bRetrieveBAT) {
		boolean locked;
		
		locked = tuneTimeout(tuner, param, 6);
		if(cancel_scan.get()) {
			return  false;
		}
		if(!locked) {
			listener.scanResult(currentdb, ScanListener.SCAN_SIGNAL_LOCK_FAILED);
			return  false;
		}
		

		PAT pat = new PAT();
		synchronized(scanObj) {
			si_scaning = pat;
		}
		
		DemuxFactory dmxFactory = new DemuxFactory();
		Demux dmx;
		
		dmx = dmxFactory.allocDemux(currentdb.getIndex(), SI.PAT_PID, true, Demux.REPEAT_MODE_REPEATED);
		
		byte[] match = new byte[16];
		byte[] mask = new byte[16];
		Arrays.fill(match, (byte)0);
		Arrays.fill(mask, (byte)0);
		match[0] = SI.PAT_TABLE_ID; /* prog_association_table */
		mask[0] = (byte)0xff;
		dmx.attachFilter(match, mask);
		dmx.registerListener(dmx, pat);
		dmx.control(Demux.ACTION_START);
		
		if(!pat.wait(3000)) {
			MWLog.logf("channel scan pat timeout, tuning param: %s\n", param);
			dmx.release();
			if(cancel_scan.get()) return false;
			listener.scanResult(currentdb, ScanListener.SCAN_PAT_FAILED);
			return  false;
		}
		
		dmx.release();
		
		if(debug)
			pat.dump();
		
		PAT.PatProgram prog; 
		// Entries skipped below leave the array's tail empty; i counts only the filled slots and
		// becomes validcnt.
		PMT[] pmts = new PMT[pat.prog_cnt];
		int i;
		prog = pat.first_program;
		i = 0;
		while(prog != null) {
			// Program number 0 points at the network PID, not a service.
			if(prog.number == 0) {
				prog = prog.next;
				continue;
			}
			// 0xffff and the null-packet PID 0x1fff cannot name a real service.
			if(prog.number == 0xffff || prog.pid == 0x1fff) {
				MWLog.logf("invalid prog in pat: prog.number=%04x prog.pid=%04x\n", prog.number, prog.pid);
				prog = prog.next;
				continue;
			}
			dmx = dmxFactory.allocDemux(currentdb.getIndex(), prog.pid, true, Demux.REPEAT_MODE_REPEATED);
			Arrays.fill(match, (byte)0);
			Arrays.fill(mask, (byte)0);
			match[0] = SI.PMT_TABLE_ID; /*program map table */
			mask[0] = (byte)0xff;
			// Bytes 3-4 of the section header hold the program number, e.g. program 0x0102 gives
			// match[3]=0x01 and match[4]=0x02, so only that program's PMT passes.
			match[3] = (byte)((prog.number>>>8)&0xff);
			match[4] = (byte) (prog.number&0xff);
			mask[3] = (byte)0xff;
			mask[4] = (byte)0xff;
			
			dmx.attachFilter(match, mask);
			pmts[i] = new PMT();
			synchronized(scanObj) {
				si_scaning = pmts[i];
			}
			dmx.registerListener(dmx, pmts[i]);
			dmx.control(Demux.ACTION_START);
			
			// One missing PMT fails the whole frequency, although its PAT has already been read.
			if(!pmts[i].wait(5000)) {
				MWLog.logf("channel scan pmt timeout, pid=%04x serviceid=%04x\n", prog.pid, prog.number);
				dmx.release();
				if(cancel_scan.get()) return  false;
				listener.scanResult(currentdb, ScanListener.SCAN_PMT_FAILED);
				return  false;
			}
			
			dmx.release();
			i++;
			prog = prog.next;
		}
		
		int validcnt = i;
		currentdb.collectPAT_PMT(pat, pmts, validcnt, param);
		if(debug) {
			for(i = 0; i < validcnt; i++) {
				pmts[i].dump();
			}
		}
		
		dmx = dmxFactory.allocDemux(currentdb.getIndex(), SI.SDT_PID, true, Demux.REPEAT_MODE_REPEATED);
		
		Arrays.fill(match, (byte)0);
		Arrays.fill(mask, (byte)0);
		match[0] = SI.SDT_ACTUAL_TABLE_ID; /* service description table, actual */
		mask[0] = (byte)0xff;
		dmx.attachFilter(match, mask);
		
		SDT sdt = new SDT();
		synchronized(scanObj) {
			si_scaning = sdt;
		}
		dmx.registerListener(dmx, sdt);
		dmx.control(Demux.ACTION_START);
		
		if(!sdt.wait(6000)) {
			MWLog.logf("channel scan sdt timeout, tuning param: %s\n", param);
			dmx.release();
			if(cancel_scan.get()) return  false;
			listener.scanResult(currentdb, ScanListener.SCAN_SDT_FAILED);
			return  false;
		}
		
		dmx.release();
		
		// PAT and PMT data are already stored by this point, so an SDT timeout leaves them in the
		// database.
		currentdb.collectSDT(sdt, param);
		
		if(debug) {
			sdt.dump();
		}
		
		// The BAT demux runs while this thread sleeps, with sections arriving through batListener,
		// and is stopped afterwards.
		if(bRetrieveBAT) {
			BatRequest batreq = retrieveBAT();
			
			// wait 7 seconds for bat sections
			try {
				Thread.sleep(7000);
			} catch (Exception e)
			{ e.printStackTrace(); }
			
			batreq.cancel();
		}
		
		return  true;
	}
	
	/**
	 * Polls every 500 ms up to cnt times, stopping early on lock or cancel; e.g. cnt 6 gives about
	 * 3 seconds. The final check catches a lock reached after the last poll.
	 */
	private boolean tuneTimeout(Tuner tuner, TuningParameters param, int cnt) {
		tuner.tune(param, 0);
		
		while(cnt > 0 && !cancel_scan.get()) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				// an interrupted sleep still counts as one poll
			}
			
			MWLog.log("scan check lock, tune: " + param);
			if(tuner.getStatus() == Tuner.STATUS_LOCKED) return true;
			
			cnt--;
		}
		
		if(tuner.getStatus() == Tuner.STATUS_LOCKED)
			return true;
		
		return false;
	}
	
	/**
	 * Only cable delivery descriptors are recognized, and only on a DVB-C tuner; the first
	 * decodable one wins, e.g. freqMHz 474 becomes 474000. Any other tuner type gets null for
	 * every stream.
	 */
	private TuningParameters getTuningParameters(Descriptor desc)  {
		TuningParameters param = null;
		CableDelivSysDr cable;
		
		int dmdtype = tuner.getCurrentDmdType();
		
		boolean found = false;
		while(desc != null) {
			if(found) break;
			
			switch(dmdtype) {
			case Tuner.DMD_TYPE_DVBC:
				if(desc.tag == SI.CABLE_DELIVSYS_DESC) {
					cable = (CableDelivSysDr)desc.getDecoded();
					if(cable != null) {
						param = new DvbcTuningParameters(cable.freqMHz*1000, cable.qamApp, cable.symKHz);
						found = true;
					}
				}
				break;
			default:
				break;
			}
		 
			desc = desc.getNext();
		}
		
		return param;
	}
	
	/**
	 * Only param[0] is checked: each demodulator type accepts a single delivery code, and unknown
	 * demodulator types never fit.
	 */
	private boolean dmdTypeFitDeliveryType(Tuner tuner, TuningParameters[] param) {
		int dmdtype = tuner.getCurrentDmdType();
		int delivtype = param[0].getDeliverySystemType();
		boolean fit = false;
		
		switch(dmdtype) {
		case Tuner.DMD_TYPE_DVBC:
			if(delivtype == 1) {
				fit = true;
			}
			
			break;
		case Tuner.DMD_TYPE_DVBT:
			if(delivtype == 2) {
				fit = true;
			}
			break;
		case Tuner.DMD_TYPE_DVBS:
			if(delivtype == 0) {
				fit = true;
			}
			break;
		case Tuner.DMD_TYPE_DTMB:
			if(delivtype == DvbDeliverySystemType.DTMB_DELIVERY_SYSTEM) {
				fit = true;
			}
			break;
		default:
			break;
		}
		
		return fit;
	}
	
	/**
	 * Owns the BAT demux until cancel, which stops and releases it once; later calls do nothing.
	 */
	class BatRequest {
		Demux dmx;
		BatRequest(Demux dmxreq) {
			dmx = dmxreq;
		}
		void cancel() {
			if(dmx == null) return;
			dmx.control(Demux.ACTION_STOP);
			dmx.release();
			dmx = null;
		}
	}
	
	private BatRequest retrieveBAT() {
		DemuxFactory dmxFactory = new DemuxFactory();
		Demux dmx;
		// Unlike the other tables, the BAT demux is allocated by PID and table id, without a
		// match/mask filter.
		dmx = dmxFactory.allocDemux(currentdb.getIndex(), SI.BAT_PID, SI.BAT_TABLE_ID);
		dmx.registerListener(null,  batListener);
		dmx.control(Demux.ACTION_START);
		
		return new BatRequest(dmx);
	}
	
	/**
	 * Sections are decoded once per bouquet and section number, e.g. data[3]=0x12, data[4]=0x34
	 * give bouquet 0x1234 with the section number from data[6]. With no transport streams the
	 * buffered sections are kept.
	 */
	private void parseBAT() {
		if(batlist.size() == 0) return;
		TransportStreamImp[] tsimp = currentdb.listTransportStreams();
		if(tsimp == null) return;
		
		for(int i = 0; i < batlist.size(); i++) {
			DemuxEvent  de = batlist.get(i);
			byte[] data = de.getData();
			int bouquet_id = ((data[3]&0xff)<<8) | (data[4]&0xff);
			int section_num = (data[6]&0xff);
			if(batdb.contains(bouquet_id, section_num)) continue;
			BAT bat = new BAT();
			bat.inject(data);
			batdb.add(bat, tsimp);
		}
		batlist.clear();
	}
	
	private DemuxListener batListener = new DemuxListener() {
		@Override
		public void OnEvent(Object appData, DemuxEvent event) {
			// Only data-ready events carry a section to keep.
			if(event.getType() != Demux.EVENT_DATA_READY) return;
			
			batlist.add(event);
		}
	};
	
}
