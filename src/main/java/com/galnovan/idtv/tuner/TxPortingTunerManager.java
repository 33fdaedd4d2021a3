package com.galnovan.idtv.tuner;

/**
 * Creates one TxPortingTuner per tuner the box reports, with device ids 0..count-1.
 */
public class TxPortingTunerManager implements TunerPortManager {
	static {
		System.loadLibrary("txporting");
	}

	private final Tuner[] tuners;

	public TxPortingTunerManager() {
		tuners = new Tuner[tuner_get_count()];
		for (int i = 0; i < tuners.length; i++) {
			// DVB-C to start with; TunerManager then applies the saved type, and TxPortingTuner
			// falls back to a supported one.
			tuners[i] = new TxPortingTuner(i, Tuner.DMD_TYPE_DVBC);
		}
	}

	/**
	 * Returns null for an index out of range.
	 */
	public Tuner getTuner(int index) {
		if (index < 0 || index >= tuners.length)
			return null;
		return tuners[index];
	}

	/**
	 * Tuners are created once and never freed, so there is nothing to release.
	 */
	public void release(Tuner tuner) {
	}

	public boolean reserve(Tuner tuner) {
		return isValid(tuner);
	}

	public boolean isValid(Tuner tuner) {
		return tuner != null && getTuner(tuner.getDeviceId()) == tuner;
	}

	public int getCount() {
		return tuners.length;
	}

	// --------- native tuner method
	native int tuner_get_count();
}
