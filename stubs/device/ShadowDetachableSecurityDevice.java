package device;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ixnelix.net.cas.detachable.DetachableSecurityDevice;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the smart card reader behind the txporting native library. A card is inserted
 * unless the system property txporting.card is "out"; its ATR is txporting.card.atr in hex
 * (default 3B00). With a card, what is sent is kept and every read answers 90 00; without one,
 * reset, send and read fail. The card parameters are kept as set.
 */
@Implements(DetachableSecurityDevice.class)
public class ShadowDetachableSecurityDevice {
	/** The reply of every read: status word 90 00. */
	static final byte[] REPLY = { (byte) 0x90, 0x00 };

	/** True between an open and a close. */
	public static volatile boolean open;

	/** The 16 card parameter slots, as last set. */
	public static final int[] params = new int[16];

	/** Each block sent to the card, in order. */
	public static final List<byte[]> sent = new CopyOnWriteArrayList<byte[]>();

	@Resetter
	public static void reset() {
		open = false;
		Arrays.fill(params, 0);
		sent.clear();
	}

	static boolean inserted() {
		return !"out".equals(System.getProperty("txporting.card"));
	}

	@Implementation
	protected int jniOpen() {
		open = true;
		return 0;
	}

	@Implementation
	protected int jniReset(byte[] atr) {
		if (!inserted())
			return 0;
		byte[] a = ShadowTXChipController.hex(System.getProperty("txporting.card.atr", "3B00"));
		int n = Math.min(a.length, atr.length);
		System.arraycopy(a, 0, atr, 0, n);
		return n;
	}

	@Implementation
	protected int jniGetPara(int[] paraBuf) {
		synchronized (params) {
			System.arraycopy(params, 0, paraBuf, 0, Math.min(params.length, paraBuf.length));
		}
		return 0;
	}

	@Implementation
	protected int jniSetPara(int[] paraBuf) {
		synchronized (params) {
			System.arraycopy(paraBuf, 0, params, 0, Math.min(params.length, paraBuf.length));
		}
		return 0;
	}

	@Implementation
	protected int jniGetCardStatus() {
		return inserted() ? 1 : 0;
	}

	@Implementation
	protected int jniSend(byte[] data, int len) {
		if (!inserted())
			return -1;
		sent.add(Arrays.copyOf(data, Math.min(len, data.length)));
		return 0;
	}

	@Implementation
	protected int jniRead(byte[] data, int len) {
		if (!inserted())
			return 0;
		int n = Math.min(REPLY.length, Math.min(len, data.length));
		System.arraycopy(REPLY, 0, data, 0, n);
		return n;
	}

	@Implementation
	protected int jniClose() {
		open = false;
		return 0;
	}
}
