package device;

import com.galnovan.idtv.tuner.Tuner;
import com.galnovan.idtv.tuner.TxPortingTuner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the tuner front end behind the txporting native library. Each tuner supports
 * DVB-C (0) and DTMB (3). Tuning returns at once; the tuner is locked when the broadcast holds a
 * file for the tuned frequency (Broadcast.streamFile). While listening it calls the tuner's
 * signalStatusChanged after each tune, from a device thread once the front end's lock time has passed.
 */
@Implements(TxPortingTuner.class)
public class ShadowTxPortingTuner {
	/** type, frequency (MHz), symbol rate or bandwidth, modulation: last tuned, per tuner. */
	static final Map<Integer, int[]> params = new ConcurrentHashMap<Integer, int[]>();

	static final Map<Integer, Integer> dmdTypes = new ConcurrentHashMap<Integer, Integer>();

	/** The front end's thread: it reports each lock or unlock, in the order tuned. */
	static final ScheduledExecutorService frontEnd = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "tuner front end");
		t.setDaemon(true);
		return t;
	});

	/** How long the front end takes to report a lock or unlock after a tune, in ms. */
	static final int LOCK_TIME = 50;

	@RealObject
	TxPortingTuner real;

	boolean listening;

	@Resetter
	public static void reset() {
		params.clear();
		dmdTypes.clear();
	}

	/** The frequency in MHz tuner deviceId is tuned to, 0 when never tuned. */
	public static int frequency(int deviceId) {
		int[] p = params.get(deviceId);
		return p == null ? 0 : p[1];
	}

	/** 1 when the tuned frequency's file exists, else 0. */
	public static int status(int deviceId) {
		int f = frequency(deviceId);
		return f != 0 && Broadcast.streamFile(f).isFile() ? Tuner.STATUS_LOCKED : Tuner.STATUS_UNLOCKED;
	}

	@Implementation
	protected int tuner_get_status(int deviceId) {
		return status(deviceId);
	}

	@Implementation
	protected void tuner_listen(int deviceId, boolean listen) {
		listening = listen;
	}

	@Implementation
	protected int tuner_get_signal_strength(int deviceId) {
		return status(deviceId) == Tuner.STATUS_LOCKED ? 80 : 0;
	}

	@Implementation
	protected int tuner_get_signal_quality(int deviceId) {
		return status(deviceId) == Tuner.STATUS_LOCKED ? 90 : 0;
	}

	@Implementation
	protected double tuner_get_signal_ber(int deviceId) {
		return status(deviceId) == Tuner.STATUS_LOCKED ? 1e-7 : 0.5;
	}

	@Implementation
	protected int tuner_tune_c(int deviceId, int freq, int srate, int qam, int timeout) {
		return tuned(deviceId, new int[] { Tuner.DMD_TYPE_DVBC, freq, srate, qam });
	}

	@Implementation
	protected int tuner_tune_dtmb(int deviceId, int freq, int bandwidth, int timeout) {
		return tuned(deviceId, new int[] { Tuner.DMD_TYPE_DTMB, freq, bandwidth, 0 });
	}

	private int tuned(int deviceId, int[] p) {
		params.put(deviceId, p);
		if (listening) {
			int status = status(deviceId);
			frontEnd.schedule(() -> ReflectionHelpers.callInstanceMethod(real, "signalStatusChanged",
					ClassParameter.from(int.class, status)), LOCK_TIME, TimeUnit.MILLISECONDS);
		}
		return 0;
	}

	@Implementation
	protected void tuner_get_tune_params(int deviceId, int[] result) {
		int[] p = params.get(deviceId);
		if (p == null)
			p = new int[] { dmdTypes.getOrDefault(deviceId, Tuner.DMD_TYPE_DVBC), 0, 0, 0 };
		System.arraycopy(p, 0, result, 0, Math.min(p.length, result.length));
	}

	@Implementation
	protected boolean tuner_isdmdtype_supported(int deviceId, int dmdtype) {
		return dmdtype == Tuner.DMD_TYPE_DVBC || dmdtype == Tuner.DMD_TYPE_DTMB;
	}

	@Implementation
	protected int tuner_set_dmdtype(int deviceId, int dmdtype) {
		dmdTypes.put(deviceId, dmdtype);
		return 0;
	}
}
