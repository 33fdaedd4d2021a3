package device;

import com.galnovan.idtv.des.TxPortingDescrambler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the descrambler channels behind the txporting native library. Each open gives a
 * fresh handle; the control words loaded are kept in channels (a null word leaves that parity as
 * it was); nothing is descrambled.
 */
@Implements(TxPortingDescrambler.class)
public class ShadowTxPortingDescrambler {
	/** What one descrambler channel was told. */
	public static class Channel {
		public volatile int tunerId, pid, cw, channelType;

		/** True from the open to the close. */
		public volatile boolean open = true;

		/** The control words last loaded, null when none. */
		public volatile byte[] odd, even;
	}

	/** Each channel opened, by handle (kept after its close). */
	public static final Map<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();

	static final AtomicInteger lastHandle = new AtomicInteger();

	@Resetter
	public static void reset() {
		channels.clear();
	}

	@Implementation
	protected int des_open(int tunerId, int pid, int cw, int channelType) {
		Channel c = new Channel();
		c.tunerId = tunerId;
		c.pid = pid;
		c.cw = cw;
		c.channelType = channelType;
		int handle = lastHandle.incrementAndGet();
		channels.put(handle, c);
		return handle;
	}

	@Implementation
	protected void des_set_cw(int handle, byte[] odd, byte[] even) {
		Channel c = channels.get(handle);
		if (c == null)
			return;
		if (odd != null)
			c.odd = odd.clone();
		if (even != null)
			c.even = even.clone();
	}

	@Implementation
	protected void des_close(int handle) {
		Channel c = channels.get(handle);
		if (c != null)
			c.open = false;
	}
}
