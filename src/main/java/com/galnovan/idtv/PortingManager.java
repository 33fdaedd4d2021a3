/*
 * Hands out one shared object for each of five box facilities: the system, A/V, demux, descrambler
 * and tuner. Each object is built from its txporting class the first time its getter runs. Every
 * getter is static synchronized, so all five share the lock on the class. A getter called while
 * another is building its object waits, and no field is assigned twice.
 */
package com.galnovan.idtv;

import com.galnovan.idtv.av.DtvAvPortManager;
import com.galnovan.idtv.av.TxPortingDtvAvManager;
import com.galnovan.idtv.des.DesPortManager;
import com.galnovan.idtv.des.TxPortingDesManager;
import com.galnovan.idtv.dmx.DmxPortManager;
import com.galnovan.idtv.dmx.TxPortingDmxManager;
import com.galnovan.idtv.system.DtvSystem;
import com.galnovan.idtv.system.TxPortingDtvSystem;
import com.galnovan.idtv.tuner.TunerPortManager;
import com.galnovan.idtv.tuner.TxPortingTunerManager;

/**
 * The porting factory: each getter creates its box porting object on the first call and returns
 * that same instance afterwards.
 */
public class PortingManager {

	/**
	 * Null until the matching getter first runs. These private fields are touched only inside the
	 * synchronized getters, which keeps two threads from both seeing null.
	 */
	private static DtvSystem dtvSystem;
	private static DtvAvPortManager dtvAvManager;
	private static DmxPortManager dmxManager;
	private static DesPortManager desManager;
	private static TunerPortManager tunerPortManager;

	public static synchronized DtvSystem getDtvSystem() {
		if (dtvSystem == null)
			dtvSystem = new TxPortingDtvSystem();
		return dtvSystem;
	}

	public static synchronized DtvAvPortManager getDtvAvManager() {
		if (dtvAvManager == null)
			dtvAvManager = new TxPortingDtvAvManager();
		return dtvAvManager;
	}

	public static synchronized DmxPortManager getDmxManager() {
		if (dmxManager == null)
			dmxManager = new TxPortingDmxManager();
		return dmxManager;
	}

	public static synchronized DesPortManager getDesManager() {
		if (desManager == null)
			desManager = new TxPortingDesManager();
		return desManager;
	}

	/**
	 * Building this object asks the device for its tuner count, so the set of tuners is fixed by
	 * the first call.
	 */
	public static synchronized TunerPortManager getTunerPortManager() {
		if (tunerPortManager == null)
			tunerPortManager = new TxPortingTunerManager();
		return tunerPortManager;
	}
}
