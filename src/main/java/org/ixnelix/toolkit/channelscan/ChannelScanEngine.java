package org.ixnelix.toolkit.channelscan;

import com.galnovan.idtv.scan.IdtvScan;
import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.ScanCListener;

import java.util.concurrent.CopyOnWriteArrayList;

import org.ixnelix.broadcast.dvb.tuning.TuningParameters;

/**
 * Starts a channel scan on a database, cancels it or saves its result, and passes each scan
 * status on to the registered listeners.
 */
public class ChannelScanEngine {
	CopyOnWriteArrayList<ScanCListener> listeners = new CopyOnWriteArrayList<ScanCListener>();

	public void addScanListener(ScanCListener listener) {
		listeners.add(listener);
	}

	/**
	 * Type 0 scans param[0] into the channels already there, 1 and 3 scan the network that the NIT
	 * of param[0] lists, 2 scans every frequency of param.
	 */
	public void startScan(IdtvDatabase db, int type, TuningParameters[] param) {
		IdtvScan.getInstance().startScan(this, db, type, param);
	}

	/**
	 * Stops the scan and puts the database back as it was before it.
	 */
	public void cancelScan() {
		IdtvScan.getInstance().cancelScan();
	}

	/**
	 * Writes the scanned database to its file; false for an empty result.
	 */
	public boolean saveScanResult() {
		return IdtvScan.getInstance().saveScanResult();
	}

	/**
	 * Called by IdtvScan on the scan thread with each ScanListener status.
	 */
	public void casterEvent(IdtvDatabase scandb, int result) {
		for (ScanCListener l : listeners)
			l.scanResult(scandb, result);
	}
}
