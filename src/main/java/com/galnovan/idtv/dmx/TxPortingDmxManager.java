package com.galnovan.idtv.dmx;

import com.galnovan.idtv.tuner.Tuner;

/**
 * Opens TxPortingDemux channels on the box's demux.
 */
public class TxPortingDmxManager implements DmxPortManager {
	static {
		System.loadLibrary("txporting");
	}

	public int getTotalDemuxInDevice(Tuner tuner) {
		if (tuner == null)
			return 0;
		return dmx_get_total(tuner.getDeviceId());
	}

	/**
	 * Never returns null: a demux that failed to open (or has no tuner) refuses every action.
	 */
	public Demux openDemux(Tuner tuner, int pid, boolean crcCheck, int repeateMode) {
		return new TxPortingDemux(tuner, pid, crcCheck, repeateMode);
	}

	public boolean isValid(Demux demux) {
		return demux instanceof TxPortingDemux && ((TxPortingDemux) demux).isOpen();
	}

	// --------- native demux method
	native int dmx_get_total(int tunerId);
}
