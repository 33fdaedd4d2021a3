package device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.ixnelix.net.cas.controller.TXDescramblerContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the CA descramblers behind the txporting native library: a request gives one
 * fresh descrambler id per data PID, and the keys loaded are kept per id, by the natives'
 * parameters (a null key leaves that parity as it was). Nothing is descrambled.
 */
@Implements(TXDescramblerContext.class)
public class ShadowTXDescramblerContext {
	/** The keys loaded on one descrambler id. */
	public static class Keys {
		/** Control words: ks_even/ks_odd of a software load, ci_key_even/ci_key_odd of a hardware one. */
		public volatile byte[] even, odd;

		/** The level keys (ci_dp_key_even, ci_dp_key_odd) of the last hardware load, null after a software one. */
		public volatile byte[] dpEven, dpOdd;

		/** The scheme of the last hardware load, -1 after a software one. */
		public volatile int scheme = -1;
	}

	/** The PID of each descrambler id requested and not yet released. */
	public static final Map<Integer, Integer> pids = new ConcurrentHashMap<Integer, Integer>();

	/** The keys loaded per descrambler id (kept after release; ids are never reused). */
	public static final Map<Integer, Keys> loaded = new ConcurrentHashMap<Integer, Keys>();

	static final AtomicInteger lastId = new AtomicInteger();

	@Resetter
	public static void reset() {
		pids.clear();
		loaded.clear();
	}

	@Implementation
	protected int[] nativeRequestDesResource(int[] data_pid) {
		int[] ids = new int[data_pid.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = lastId.incrementAndGet();
			pids.put(ids[i], data_pid[i]);
		}
		return ids;
	}

	@Implementation
	protected void nativeReleaseDesResource(int[] des_ids) {
		for (int id : des_ids)
			pids.remove(id);
	}

	@Implementation
	protected void nativeLoadCW(int[] des_ids, byte[] ks_even, byte[] ks_odd) {
		for (int id : des_ids) {
			Keys k = load(id, ks_even, ks_odd);
			k.dpEven = null;
			k.dpOdd = null;
			k.scheme = -1;
		}
	}

	@Implementation
	protected void nativeLoadHCW(int[] des_ids, byte[] ci_key_even, byte[] ci_key_odd, byte[] ci_dp_key_even,
			byte[] ci_dp_key_odd, int scheme) {
		for (int id : des_ids) {
			Keys k = load(id, ci_key_even, ci_key_odd);
			k.dpEven = copy(ci_dp_key_even);
			k.dpOdd = copy(ci_dp_key_odd);
			k.scheme = scheme;
		}
	}

	private static Keys load(int id, byte[] even, byte[] odd) {
		Keys k = loaded.computeIfAbsent(id, i -> new Keys());
		if (even != null)
			k.even = even.clone();
		if (odd != null)
			k.odd = odd.clone();
		return k;
	}

	private static byte[] copy(byte[] b) {
		return b == null ? null : b.clone();
	}
}
