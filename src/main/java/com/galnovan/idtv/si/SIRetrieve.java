/*
 * Fetches SI in the background: raw sections matching a PID, match and mask, or the PMT of a
 * service found through the PAT. Each public call may first tune the system network interface,
 * then starts one thread per request and returns that request at once so it can be cancelled.
 * Every outcome reaches the listener through onSIResult with a status code. In both request kinds
 * the demux is released before the listener is called, and cancelRequest cancels the SI objects
 * that run() waits on and then joins the thread.
 */
package com.galnovan.idtv.si;

import com.galnovan.idtv.IdtvManager;
import com.galnovan.idtv.MWLog;
import com.galnovan.idtv.dmx.Demux;
import com.galnovan.idtv.dmx.DemuxFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import org.davic.net.tuning.NetworkInterfaceManager;
import org.ixnelix.broadcast.dvb.si.SIRequest;
import org.ixnelix.broadcast.dvb.tuning.DvbNetworkInterfaceController;
import org.ixnelix.broadcast.dvb.tuning.TuningParameters;

public class SIRetrieve {
    /**
     * Shared instance, created on the first getInstance call and returned by every later call.
     */
    static SIRetrieve retrieve;
    private SIRetrieve() {
        
    }
    
    public static SIRetrieve getInstance() {
        if (retrieve == null) {
            retrieve = new SIRetrieve();
        }
        return retrieve;
    }
    
    
    /**
     * Returns null, and starts no thread, when reserving or tuning fails. A null tuneparam skips
     * tuning and filters on whatever the interface is already tuned to.
     */
    public SIRequest retrieveRawSI(TuningParameters tuneparam, int pid,
            byte[] match, byte[] mask,
            SIListener listener, Object appData) {
        if (tuneparam != null) {
            DvbNetworkInterfaceController sysnic = IdtvManager.getInstance().getSystemNIC();
            try {
                // Reserves the first interface that the manager lists before tuning it; an
                // exception from either call is printed and ends the request.
                sysnic.reserve(NetworkInterfaceManager.getInstance().getNetworkInterfaces()[0], null);
                sysnic.tune(tuneparam);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        
        RetrieveRawSIRun run = new RetrieveRawSIRun(pid, match, mask,
                listener, appData);
        Thread th = new Thread(run);
        // The thread is stored before it starts so that cancelRequest can cancel and join it; a
        // request whose thread is null treats cancelRequest as a no-op.
        run.setHostThread(th);
        
        th.start();
        
        return run;
    }
    
    public SIRequest retrievePMTByServiceId(int serviceid,
            SIListener listener, Object appData) {
        // Without a listener there would be nowhere to deliver the PMT, so no request is created.
        if (listener == null)
            return null;
        RetrievePMTByServiceIdRun run = new RetrievePMTByServiceIdRun(
                serviceid, listener, appData);
        Thread th = new Thread(run);
        run.setHostThread(th);
        
        th.start();
        
        return run;
    }
    
    /**
     * Keeps each section delivered to it as its raw data; a later section replaces the earlier
     * one.
     */
    class RawSI extends SI {
        @Override
        public void writeData(Object appData, byte[] data) {
            this.rawdata = data;
        }
    }
    
    /**
     * One raw-section request, run on its own thread, with the RawSI that collects the data and is
     * cancelled by cancelRequest.
     */
    class RetrieveRawSIRun implements SIRequest, Runnable {
        SIListener listener;
        Object appData;
        int pid;
        byte[] match;
        byte[] mask;
        SI rawsi;
        
        Thread thread;
        public RetrieveRawSIRun(int pid, byte[] match, byte[] mask,
                SIListener listener, Object appData) {
            this.listener = listener;
            this.appData = appData;
            this.pid = pid;
            this.match = match;
            this.mask = mask;
            rawsi = new RawSI();
        }
        
        @Override
        public void cancelRequest() {
            if (thread == null)
                return;
            // cancel filter
            rawsi.cancel();
            // join thread
            try {
                // Waits until run() has released its demux and reported to the listener; for a
                // thread that has already finished, join returns at once.
                thread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }

            thread = null;
        }

        @Override
        public void run() {
            DemuxFactory factory = new DemuxFactory();
            // The filter, the listener and the start action are applied in this order, so the
            // demux runs only once rawsi is registered.
            Demux dmx = factory.allocDemux(0, pid,
                    true, Demux.REPEAT_MODE_REPEATED);
            dmx.attachFilter(match, mask);
            dmx.registerListener(dmx, rawsi);
            dmx.control(Demux.ACTION_START);
            // A false result covers both a 3000 wait with no data and a cancel; both reach the
            // listener as SI_RETRIEVE_TMO with no SI object.
            if (rawsi.wait(3000) == false) {
                MWLog.log("retrive timeout or canceled");
                dmx.release();
                if (listener != null)
                    listener.onSIResult(null, SIListener.SI_RETRIEVE_TMO, appData);
                return;
            }

            dmx.release();
            if (listener != null)
                listener.onSIResult(rawsi, SIListener.SI_RETRIEVE_SUCCESS, appData);
        }

        public void setHostThread(Thread thread) {
            this.thread = thread;
        }
    }

    /**
     * Two-stage request: reads the PAT, finds the PMT PID for serviceid, then reads that PMT on a
     * second demux.
     */
    class RetrievePMTByServiceIdRun implements SIRequest, Runnable {
        int serviceid;
        SIListener listener;
        Object appData;
        PAT pat;
        PMT pmt;
        Thread thread;
        
        /**
         * Set on each of the four ways run() returns, so a cancelRequest that arrives after the
         * result has been delivered neither cancels nor joins.
         */
        AtomicBoolean runfinish = new AtomicBoolean(false);
        
        public RetrievePMTByServiceIdRun(int serviceid,
                SIListener listener, Object appData) {
            this.serviceid = serviceid;
            this.listener = listener;
            this.appData = appData;
            pat = new PAT();
            pmt = new PMT();
        }
        
        public void setHostThread(Thread thread) {
            this.thread = thread;
        }

        /**
         * Cancels the PAT and PMT objects that run() waits on. The constructor creates both, so a
         * cancel made before run() reaches a wait still stops it.
         */
        @Override
        public void cancelRequest() {
            if (runfinish.get())
                return;
            
            if (thread == null)
                return;
            // cancel filter
            pmt.cancel();
            pat.cancel();
            // join thread
            try {
                thread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }

            thread = null;
        }

        @Override
        public void run() {
            DemuxFactory factory = new DemuxFactory();
            Demux dmx = factory.allocDemux(0, SI.PAT_PID,
                    SI.PAT_TABLE_ID);
            dmx.registerListener(dmx, pat);
            dmx.control(Demux.ACTION_START);

            // Timeout or cancel here ends the request before any PMT filter is opened.
            if (pat.wait(3000) == false) {
                MWLog.log("retrieve pat timeout or canceled");
                dmx.release();
                if (listener != null)
                    listener.onSIResult(null, SIListener.SI_RETRIEVE_TMO, appData);
                
                runfinish.set(true);
                return;
            }
            
            dmx.release();
            pat.dump();
            
            PAT.PatProgram prog = pat.first_program;
            
            // skip the network entry and null-pid programs
            while (prog != null) {
                if (prog.number == 0 || prog.pid == 0x1FFF) {
                    prog = prog.next;
                    continue;
                }
                // The search stops at the first program whose number equals serviceid; any later
                // entry with the same number is ignored.
                if (prog.number == serviceid)
                    break;
                prog = prog.next;
            }
            
            // The service is absent from the PAT, or every entry was skipped; this is reported as
            // SI_RETRIEVE_NOTFOUND instead of as a timeout.
            if (prog == null) {
                if (listener != null)
                    listener.onSIResult(null, SIListener.SI_RETRIEVE_NOTFOUND, appData);
                
                runfinish.set(true);
                return;
            }

            // Filters the PMT table on the PID taken from the PAT, narrowed to serviceid, and
            // waits 5000 for it, longer than the 3000 used for the PAT.
            dmx = factory.allocDemux(0, prog.pid, SI.PMT_TABLE_ID, serviceid);
            dmx.registerListener(dmx, pmt);
            dmx.control(Demux.ACTION_START);
            if (pmt.wait(5000) == false) {
                MWLog.logf("retrive pmt for service:0x%04x timeout or canceled\n",
                        serviceid);
                dmx.release();
                if (listener != null)
                    listener.onSIResult(null, SIListener.SI_RETRIEVE_TMO, appData);
                
                runfinish.set(true);
                return;
            }

            dmx.release();
            if (listener != null)
                listener.onSIResult(pmt, SIListener.SI_RETRIEVE_SUCCESS, appData);
            
            runfinish.set(true);
        }        
    }
}
