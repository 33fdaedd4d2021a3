package com.galnovan.idtv.av;

import com.galnovan.idtv.tuner.Tuner;

import java.util.HashMap;

/**
 * Opens the box's A/V decoders. One decoder per device type: opening it again on the same tuner
 * returns the open one, on another tuner releases it and opens a new one.
 */
public class TxPortingDtvAvManager implements DtvAvPortManager {

	private final HashMap<Integer, TxPortingDtvAv> avs = new HashMap<Integer, TxPortingDtvAv>();

	/**
	 * Returns null when there is no tuner or the decoder cannot be opened.
	 */
	public synchronized DtvAv openAv(Tuner tuner, int deviceType) {
		if (tuner == null)
			return null;
		TxPortingDtvAv av = avs.get(deviceType);
		if (av != null && av.isOpen()) {
			if (av.getTuner() == tuner)
				return av;
			av.avRelease();
		}
		av = new TxPortingDtvAv(tuner, deviceType);
		if (!av.isOpen())
			return null;
		avs.put(deviceType, av);
		return av;
	}

	public void close(DtvAv av) {
		if (av != null)
			av.avRelease();
	}

	public boolean isValid(DtvAv av) {
		return av instanceof TxPortingDtvAv && ((TxPortingDtvAv) av).isOpen();
	}
}
