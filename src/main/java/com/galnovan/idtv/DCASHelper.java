/*
 * Drives conditional-access descrambling for one service. startDescrambling starts a DesRun thread
 * that reads the service's PMT once and groups its CA descriptors into descrambling info for each
 * CA system. The thread then tries each system in turn through the CAS module manager, blocking on
 * a semaphore until a per-attempt listener reports. Afterwards the helper rejoins the event
 * manager. Its receiveCASEvent splits the token into a system id and an event type and passes
 * success or failure to the A/V proxy. stopDescrambling cancels the thread and stops the module
 * manager.
 */
package com.galnovan.idtv;

import com.galnovan.idtv.av.DtvAvProxy;
import com.galnovan.idtv.dmx.Demux;
import com.galnovan.idtv.dmx.DemuxFactory;
import com.galnovan.idtv.si.CADr;
import com.galnovan.idtv.si.Descriptor;
import com.galnovan.idtv.si.PMT;
import com.galnovan.idtv.si.SI;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import org.ixnelix.net.cas.event.CASAppInfo;
import org.ixnelix.net.cas.event.CASEventInfo;
import org.ixnelix.net.cas.event.CASEventListener;
import org.ixnelix.net.cas.event.CASEventManager;
import org.ixnelix.net.cas.module.CASModuleManager;
import org.ixnelix.net.cas.module.interfaces.TXDesInfo;

public class DCASHelper implements CASEventListener {

	/**
	 * Lazily created single instance returned by getInstance.
	 */
	private static DCASHelper dcas = null;
	CASModuleManager casmgr;
	CASEventManager evtmgr;
	
	DtvAvProxy avproxy;
	/**
	 * Cleared by a failed status event, or when the module of the succeeding system unregisters.
	 * While it is false, a module registration restarts descrambling through the proxy.
	 * stopDescrambling sets it back to true.
	 */
	boolean caSuccess = true;
	/**
	 * Stays -1 until an attempt succeeds, then holds that attempt's ca_system_id.
	 */
	int success_systemid = -1;
	
	public static DCASHelper getInstance(){
		if(dcas == null){
			dcas = new DCASHelper();
		}
		return dcas;
	}
	
	private DCASHelper(){
		try {
			casmgr = CASModuleManager.getInstance();
			evtmgr = CASEventManager.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	DesRun desrun;
	
	/**
	 * Returns at once: the PMT read and the attempts run on a new thread. The desrun field is
	 * replaced on each call, so stopDescrambling cancels only the latest run.
	 */
	public void startDescrambling(DtvAvProxy avproxy, 
			DtvDataSource source, 
			int vidpid, 
			int audpid){

		this.avproxy = avproxy;
		
		success_systemid = -1;
		desrun = new DesRun(avproxy, source, vidpid, audpid);
		desrun.tunerId = source.getSIDatabase().getID();
		desrun.serviceId = source.getServiceId();
		Thread th = new Thread(desrun);
		th.start();
	}
	
	public void stopDescrambling() {
		caSuccess = true;
		desrun.cancel();
		casmgr.stopDescrambling();
	}
	
	
	
	protected class DesRun implements Runnable {

		DtvAvProxy proxy;
		DtvDataSource source;
		int tunerId;
		PMT pmt;
		boolean canceled;
		int curvidpid;
		int curaudpid;
		boolean desStatus = true;
		int serviceId;
		int caToken;
		/**
		 * Starts with no permits, so each attempt blocks until elistener reports a result or
		 * cancel releases a permit.
		 */
		Semaphore sem = new Semaphore(0);

		public DesRun(DtvAvProxy proxy, 
				DtvDataSource source, 
				int vidpid, 
				int audpid) {
			this.proxy = proxy;
			this.source = source;
			this.curvidpid = vidpid;
			this.curaudpid = audpid;
			pmt = new PMT();
			canceled = false;
		}

		@Override
		public void run() {
			// While the attempts run, per-attempt results go only to elistener. The helper listens
			// again before the final status is reported once by a direct call (unless stop
			// cancelled the run), so an event that follows the report is not lost.
			evtmgr.removeListener(DCASHelper.this);
			descramble();
			
			evtmgr.addListener(DCASHelper.this);
			if (!canceled)
				DCASHelper.this.receiveCASEvent(null, null, desStatus, caToken);
		}

		void descramble() {
			DemuxFactory factory = new DemuxFactory();
			Demux dmx = factory.allocDemux(
					tunerId, 
					source.getPmtPid(), 
					SI.PMT_TABLE_ID, 
					source.getServiceId());
			
			pmt.setOneshot(true);

			dmx.registerListener(dmx, pmt);
			dmx.control(Demux.ACTION_START);

			// Waits at most 8000 ms for the one-shot PMT; on timeout or error no CA system is
			// tried.
			if (!pmt.wait(8000)) {
				dmx.release();
				MWLog.log("dcashelper recv pmt failed, reason: "
						+ pmt.getStatus() + "(0:OK,1:TMO,2:ERR,3:CCD)");
				return;
			}
			dmx.release();
			if (canceled)
				return;

			// Program-level CA descriptors cover both the current video pid and the current audio
			// pid.
			int[] pids = new int[2];
			pids[0] = curvidpid;
			pids[1] = curaudpid;

			@SuppressWarnings("unchecked")
			ArrayList<TXDesInfo>[] desinfo = new ArrayList[16];
			// ca[i] and desinfo[i] are paired by index; validcnt counts the filled slots at the
			// front.
			CADr[] ca = new CADr[16];

			int validcnt = 0, i;

			// tag 9: CA descriptor
			for (Descriptor desc = pmt.first_descriptor; desc != null; desc = desc
					.getNext()) {
				if (desc.tag != SI.CA_DESC) {
					continue;
				}
				CADr cadr = (CADr) desc.getDecoded();
				for (i = 0; i < ca.length; i++) {
					if (ca[i] == null) {
						ca[i] = cadr;
						validcnt++;
						break;
					}
				}
				if (i == ca.length) {
					// error, more than 16
					MWLog.log(">>>>>>too many ca_system_id, more than 16<<<<<<<<");
					break;
				}
				desinfo[i] = new ArrayList<TXDesInfo>();
				desinfo[i].add(new TXDesInfo(pids, cadr.ca_pid, cadr.private_data));
			}
			if (canceled)
				return;

			for (PMT.PmtEs es = pmt.first_es; es != null; es = es.next) {
				if (es.pid != curvidpid && es.pid != curaudpid)
					continue;
				for (Descriptor desc = es.first_descriptor; desc != null; desc = desc
						.getNext()) {
					if (desc.tag != SI.CA_DESC) {
						continue;
					}
					CADr cadr = (CADr) desc.getDecoded();
					// An elementary-stream descriptor equal to a stored one reuses that slot and
					// adds its pid there. For example, video and audio carrying the same
					// descriptor end up as one entry with both pids.
					for (i = 0; i < ca.length; i++) {
						if (ca[i] == null) {
							ca[i] = cadr;
							validcnt++;
							break;
						} else if (ca[i].equals(cadr)) {
							break;
						}
					}
					if (i == ca.length) {
						// error, more than 16
						MWLog.log(">>>>>>too many ca_system_id, more than 16<<<<<<<<");
						break;
					}
					if (desinfo[i] == null) {
						desinfo[i] = new ArrayList<TXDesInfo>();
						desinfo[i].add(new TXDesInfo(
								new int[] { es.pid }, cadr.ca_pid,
								cadr.private_data));
					} else {
						desinfo[i].get(0).addPid(es.pid);
					}
				}
			}

			// merge single-pid entries of the same ca system into one
			for (i = 0; i < validcnt; i++) {
				// Entries that already cover two pids are skipped. A later single-pid entry with
				// the same system id is appended to this list and removed by shifting the rest
				// down, and j-- rechecks the shifted slot. For example, [sys 0x100 {vid}, sys
				// 0x100 {aud}] becomes one slot holding two infos, with validcnt 1.
				if (desinfo[i].get(0).getPidCount() == 2) {
					continue;
				}
				for (int j = i+1; j < validcnt; j++) {
					if(ca[i].ca_system_id == ca[j].ca_system_id){
						if (desinfo[j].get(0).getPidCount() == 1) {
							desinfo[i].add(desinfo[j].get(0));
							ca[j] = null;
							
							for (int m = j; m < validcnt - 1; m++) {
								ca[m] = ca[m+1];
								desinfo[m] = desinfo[m+1];
							}
							validcnt--;
							j--;
						}
					}
					
				}
			}

			
			MWLog.logf(">>>>>>>>>descrambling info curvpid=%04x curapid=%4x\n", curvidpid, curaudpid);
			// begin to try
			for (i = 0; i < validcnt; i++) {
				MWLog.logf(">>>>>>>>>descrambling %02d, system id: %04x, desinfo %s\n", i,ca[i].ca_system_id, desinfo[i].toString());
			}
			// Systems are tried in slot order, stopping at the first success or when cancelled.
			for (i = 0; i < validcnt; i++) {
				MWLog.logf(">>>>>>>>>%02d try descrambling ca_system_id:0x%04x, desinfo:(%s)\n", i, ca[i].ca_system_id, desinfo[i].toString());
				startDescrambling(ca[i].ca_system_id, desinfo[i].toArray(new TXDesInfo[desinfo[i].size()]), serviceId);
				if (desStatus) {
					DCASHelper.this.success_systemid = ca[i].ca_system_id;
					break;
				}
				if (canceled)
					break;
			}
		}

		/**
		 * Releasing the semaphore unblocks an attempt that is still waiting, so the thread can
		 * observe canceled and exit.
		 */
		public void cancel() {
			pmt.cancel();
			canceled = true;
			desStatus = true;
			evtmgr.removeListener(DCASHelper.this);
			sem.release();
		}

		/**
		 * elistener is attached only for the duration of one attempt, and the wait cannot be
		 * interrupted.
		 */
		void startDescrambling(int systemId, TXDesInfo[] info, int serviceId) {
			evtmgr.addListener(elistener);
			casmgr.startDescrambling(systemId, info, serviceId);

			sem.acquireUninterruptibly();
			evtmgr.removeListener(elistener);
		}

		private CASEventListener elistener = new CASEventListener() {

			@Override
			public void receiveCASEvent(CASEventInfo event, CASAppInfo app,
					boolean isSuccess, int _caToken) {
				desStatus = isSuccess;
				caToken = _caToken;
				sem.release();
			}
		};
	}

	@Override
	public void receiveCASEvent(CASEventInfo event, CASAppInfo app,
			boolean isSuccess, int caToken) {
		MWLog.logf("dcas event, descrambling isSuccess: %s, caToken: 0x%08x\n", isSuccess, caToken);
		// The caToken's low 16 bits hold the event type and its high 16 bits the system id. For
		// example, 0x01000002 gives type 2 and system 0x100.
		int type = caToken & 0x0000ffff;
		int systemid = (caToken & 0xffff0000) >>> 16;
		if(type == CASEventManager.CAS_EVENT_CAS_STATUS){
			if(isSuccess){
				avproxy.casterPlayEvent(DtvPlayerEvent.TYPE_SUCCESS, 0);
			}
			else{
				caSuccess = false;
				// The failing system id is passed as the event reason.
				avproxy.casterPlayEvent(DtvPlayerEvent.TYPE_FAIL, systemid);
			}
		}
		else if(type == CASEventManager.CAS_EVENT_MODULE_REGISTER){
			if(!caSuccess){
				avproxy.restartDescrambling();
			}
		}
		else if(type == CASEventManager.CAS_EVENT_MODULE_UNREGISTER){ //taken
			// Losing the module of the working system marks descrambling as failed, so the next
			// registration triggers a restart.
			if(systemid == success_systemid){
				caSuccess = false;
			}
		}
	}

}
