/*
 * Opens descramblers on a tuner: the constructor caches the porting-layer descrambler manager and
 * the tuner manager, and allocDescrambler turns a tuner index into a Tuner before opening.
 */
package com.galnovan.idtv.des;

import com.galnovan.idtv.PortingManager;
import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TunerManager;

public class DescramblerFactory {
	private DesPortManager desPortManager = null;
	private TunerManager tunerManager = null;

	public DescramblerFactory() {
		super();
		desPortManager = PortingManager.getDesManager();
		tunerManager = TunerManager.getInstance();
	}

	public Descrambler allocDescrambler(int tunerIndex, int pid, int channelType) {
		Tuner tuner = tunerManager.getByIndex(tunerIndex);
		// The control word is always passed as 0 here.
		return desPortManager.openDes(tuner, pid, 0, channelType);
	}
}
