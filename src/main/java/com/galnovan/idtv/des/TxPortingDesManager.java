package com.galnovan.idtv.des;

import com.galnovan.idtv.tuner.Tuner;

/**
 * Opens TxPortingDescrambler channels on the box's descrambler.
 */
public class TxPortingDesManager implements DesPortManager {

	/**
	 * Returns null when there is no tuner or the device has no free descrambler.
	 */
	public Descrambler openDes(Tuner tuner, int pid, int cw, int channelType) {
		if (tuner == null)
			return null;
		TxPortingDescrambler des = new TxPortingDescrambler(tuner, pid, cw, channelType);
		return des.isOpen() ? des : null;
	}

	public boolean close(Descrambler des) {
		return des instanceof TxPortingDescrambler && ((TxPortingDescrambler) des).close();
	}

	public boolean isValid(Descrambler des) {
		return des instanceof TxPortingDescrambler && ((TxPortingDescrambler) des).isOpen();
	}
}
