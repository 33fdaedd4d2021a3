package com.galnovan.idtv.system;

import com.galnovan.idtv.MWLog;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Brings the txporting device up and down, and tells the registered DtvListeners when that
 * succeeded.
 */
public class TxPortingDtvSystem implements DtvSystem {
	static {
		System.loadLibrary("txporting");
	}

	private final CopyOnWriteArrayList<DtvListener> listeners = new CopyOnWriteArrayList<DtvListener>();
	/** Pid of the process registered as system manager, -1 when none. */
	private int managerPid = -1;

	/**
	 * Listeners hear ACTION_SYS_INITED after a successful init.
	 */
	public boolean dtvInit() {
		boolean ret = sys_init();
		if (ret)
			notifyListeners(DtvListener.ACTION_SYS_INITED);
		else
			MWLog.log("dtv system init failed");
		return ret;
	}

	/**
	 * Listeners hear ACTION_SYS_RELEASED after a successful term.
	 */
	public boolean dtvTerm() {
		boolean ret = sys_term();
		if (ret)
			notifyListeners(DtvListener.ACTION_SYS_RELEASED);
		return ret;
	}

	public boolean dtvForceTerm() {
		boolean ret = sys_force_term();
		if (ret)
			notifyListeners(DtvListener.ACTION_SYS_RELEASED);
		return ret;
	}

	/**
	 * Records the calling process as the system manager.
	 */
	public synchronized boolean registerAsSystemManager() {
		managerPid = android.os.Process.myPid();
		return true;
	}

	/**
	 * Returns false for null or a listener already registered.
	 */
	public boolean registerDtvListener(DtvListener listener) {
		return listener != null && listeners.addIfAbsent(listener);
	}

	public synchronized int getSystemManagerPid() {
		return managerPid;
	}

	private void notifyListeners(int action) {
		for (DtvListener l : listeners)
			l.OnIdtvEvent(DtvListener.TYPE_SYS_EVENT, action, 0);
	}

	// --------- native system method
	native boolean sys_init();

	native boolean sys_term();

	native boolean sys_force_term();
}
