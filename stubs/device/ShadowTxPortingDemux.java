package device;

import com.galnovan.idtv.dmx.TxPortingDemux;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for a section channel of the demux behind the txporting native library. While
 * started, a device thread delivers the sections of the tuned file on the channel's PID to the
 * demux's sectionReceived, the file repeating like a broadcast carousel with a short pause per
 * pass. Sections with a bad CRC are dropped when CRC checking was asked; with filters attached, a
 * section must match one of them.
 */
@Implements(TxPortingDemux.class)
public class ShadowTxPortingDemux {
	/** The pause between two passes of the carousel, in ms. */
	static final int PASS_PAUSE = 20;

	@RealObject
	TxPortingDemux real;

	int tunerId;

	int pid;

	boolean crcCheck;

	final List<byte[][]> filters = new CopyOnWriteArrayList<byte[][]>();

	volatile Thread carousel;

	@Implementation
	protected int dmx_open(int tunerId, int pid, boolean crcCheck, int repeatMode) {
		this.tunerId = tunerId;
		this.pid = pid;
		this.crcCheck = crcCheck;
		return pid;
	}

	@Implementation
	protected boolean dmx_add_filter(int handle, byte[] match, byte[] mask) {
		filters.add(new byte[][] { match, mask });
		return true;
	}

	@Implementation
	protected synchronized boolean dmx_start(int handle) {
		if (carousel != null)
			return true;
		Thread t = new Thread(this::run, "demux-" + pid);
		t.setDaemon(true);
		carousel = t;
		t.start();
		return true;
	}

	@Implementation
	protected synchronized boolean dmx_stop(int handle) {
		carousel = null;
		return true;
	}

	@Implementation
	protected void dmx_close(int handle) {
		dmx_stop(handle);
	}

	private void run() {
		Thread me = Thread.currentThread();
		while (carousel == me) {
			int f = ShadowTxPortingTuner.frequency(tunerId);
			if (f != 0) {
				for (byte[] s : Broadcast.sections(Broadcast.streamFile(f), pid)) {
					if (carousel != me)
						return;
					if (crcCheck && !Broadcast.crcOk(s))
						continue;
					if (passes(s))
						ReflectionHelpers.callInstanceMethod(real, "sectionReceived",
								ClassParameter.from(byte[].class, s.clone()));
				}
			}
			try {
				Thread.sleep(PASS_PAUSE);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private boolean passes(byte[] s) {
		if (filters.isEmpty())
			return true;
		for (byte[][] f : filters)
			if (Broadcast.matches(s, f[0], f[1]))
				return true;
		return false;
	}
}
