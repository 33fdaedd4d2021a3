package com.galnovan.idtv.dmx;

import com.galnovan.idtv.MWLog;
import com.galnovan.idtv.tuner.Tuner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A section channel of the txporting demux on one PID. Filters go to the device as they are
 * attached; the device calls sectionReceived back with each matching section while started.
 */
public class TxPortingDemux implements Demux {
	static {
		System.loadLibrary("txporting");
	}

	/** Length of the match and mask arrays of a filter. */
	public static final int FILTER_LENGTH = 16;

	private final Tuner tuner;
	/** Native handle, -1 when the open failed. */
	private final int handle;
	private final AtomicBoolean released = new AtomicBoolean(false);
	private volatile int status = STATUS_ALLOCATED;
	private volatile Object sender;
	private volatile DemuxListener listener;

	TxPortingDemux(Tuner tuner, int pid, boolean crcCheck, int repeatMode) {
		this.tuner = tuner;
		this.handle = tuner == null ? -1 : dmx_open(tuner.getDeviceId(), pid, crcCheck, repeatMode);
		if (handle < 0) {
			MWLog.logf("demux open failed, tuner(%s) pid(0x%x)\n",
					tuner == null ? "none" : String.valueOf(tuner.getDeviceId()), pid);
		}
	}

	boolean isOpen() {
		return handle >= 0 && !released.get();
	}

	/**
	 * START and STOP only; both may be called from inside DemuxListener.OnEvent.
	 */
	public boolean control(int action) {
		if (!isOpen())
			return false;
		switch (action) {
		case ACTION_START:
			// Set first, so that a section arriving at once is not dropped.
			status = STATUS_RUNNING;
			if (dmx_start(handle))
				return true;
			status = STATUS_STOPED;
			return false;
		case ACTION_STOP:
			// Sections still on their way are dropped by sectionReceived.
			status = STATUS_STOPED;
			return dmx_stop(handle);
		}
		return false;
	}

	public int getStatus() {
		return isOpen() ? status : STATUS_IDLE;
	}

	/**
	 * PID, CRC check and repeat mode are fixed when the demux is opened.
	 */
	public boolean setPid(int pid) {
		return false;
	}

	public boolean setCrcCheck(boolean enable) {
		return false;
	}

	public boolean setRepeatMode(int repeatMode) {
		return false;
	}

	/**
	 * Sections are pushed to the listener, so nothing is ever read here.
	 */
	public int readData(byte[] buffer) {
		return 0;
	}

	public boolean getInfo(int[] buf) {
		return false;
	}

	/**
	 * Separate filter objects are not supported; use attachFilter(byte[], byte[]).
	 */
	public DemuxFilter allocFilter(byte[] match, byte[] mask) {
		return null;
	}

	public boolean releaseFilter(DemuxFilter filter) {
		return false;
	}

	public boolean attachFilters(DemuxFilter[] filters) {
		boolean ok = filters != null;
		for (int i = 0; ok && i < filters.length; i++)
			ok = attachFilter(filters[i]);
		return ok;
	}

	/**
	 * Adds one filter; a section passes when it matches any attached filter. Both arrays are
	 * copied (to 16 bytes), so the caller may reuse them.
	 */
	public boolean attachFilter(byte[] match, byte[] mask) {
		if (!isOpen() || match == null || mask == null)
			return false;
		return dmx_add_filter(handle, Arrays.copyOf(match, FILTER_LENGTH), Arrays.copyOf(mask, FILTER_LENGTH));
	}

	public boolean attachFilter(DemuxFilter filter) {
		return filter != null && attachFilter(filter.getMatch(), filter.getMask());
	}

	public boolean removeFilters(DemuxFilter[] filters) {
		return false;
	}

	public boolean controlFilter(DemuxFilter filter, int action) {
		return false;
	}

	/**
	 * One listener per demux; sender comes back as the first argument of OnEvent.
	 */
	public boolean registerListener(Object sender, DemuxListener listener) {
		this.sender = sender;
		this.listener = listener;
		return true;
	}

	public Tuner getTuner() {
		return tuner;
	}

	/**
	 * Stops delivery and closes the native channel. A second call does nothing.
	 */
	public void release() {
		if (released.getAndSet(true))
			return;
		status = STATUS_IDLE;
		if (handle >= 0)
			dmx_close(handle);
	}

	public int getId() {
		return handle;
	}

	public boolean isValid(DemuxFilter filter) {
		return false;
	}

	// 由native层回调
	private void sectionReceived(byte[] section) {
		// Runs on the device's thread; the array is fresh for each section and handed on as it is.
		DemuxListener l = listener;
		if (l == null || status != STATUS_RUNNING || released.get())
			return;
		l.OnEvent(sender, new DemuxEvent(this, section, EVENT_DATA_READY, tuner.getTuningParameters()));
	}

	// --------- native demux method
	native int dmx_open(int tunerId, int pid, boolean crcCheck, int repeatMode);

	native boolean dmx_add_filter(int handle, byte[] match, byte[] mask);

	native boolean dmx_start(int handle);

	native boolean dmx_stop(int handle);

	native void dmx_close(int handle);
}
