package com.galnovan.idtv.des;

import com.galnovan.idtv.MWLog;
import com.galnovan.idtv.tuner.Tuner;

/**
 * A descrambler channel of the txporting device, bound to one PID of one tuner's stream.
 */
public class TxPortingDescrambler implements Descrambler {
	static {
		System.loadLibrary("txporting");
	}

	private final Tuner tuner;
	private final int pid;
	/** Native handle, -1 when the open failed or after close. */
	private int handle;

	TxPortingDescrambler(Tuner tuner, int pid, int cw, int channelType) {
		this.tuner = tuner;
		this.pid = pid;
		this.handle = des_open(tuner.getDeviceId(), pid, cw, channelType);
		if (handle < 0) {
			MWLog.logf("descrambler open failed, tuner(%d) pid(0x%x)\n", tuner.getDeviceId(), pid);
		}
	}

	synchronized boolean isOpen() {
		return handle >= 0;
	}

	/**
	 * Frees the native channel; false when it was not open.
	 */
	synchronized boolean close() {
		if (handle < 0)
			return false;
		des_close(handle);
		handle = -1;
		return true;
	}

	public synchronized int getId() {
		return handle;
	}

	public int getPid() {
		return pid;
	}

	/**
	 * Loads the odd and even control words; ignored once closed.
	 */
	public synchronized void setCW(byte[] odd, byte[] even) {
		if (handle < 0) {
			MWLog.log("descrambler closed, control words ignored");
			return;
		}
		des_set_cw(handle, odd, even);
	}

	public Tuner getTuner() {
		return tuner;
	}

	// --------- native descrambler method
	native int des_open(int tunerId, int pid, int cw, int channelType);

	native void des_set_cw(int handle, byte[] odd, byte[] even);

	native void des_close(int handle);
}
