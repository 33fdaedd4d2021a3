package device;

import org.ixnelix.net.cas.controller.TXChipController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the security chip behind the txporting native library. The public id is the
 * system property txporting.chipid in hex (default 0000000000000001, 8 bytes). Every
 * authentication answers 0 (done) and leaves the buffers as they are.
 */
@Implements(TXChipController.class)
public class ShadowTXChipController {
	@Implementation
	protected byte[] nativeGetPublicId() {
		return hex(System.getProperty("txporting.chipid", "0000000000000001"));
	}

	@Implementation
	protected int nativeAuthenticate(int auth_para) {
		return 0;
	}

	@Implementation
	protected int nativeAuthenticateBuf(int auth_para, byte[] buf) {
		return 0;
	}

	@Implementation
	protected int nativeAuthenticateGetRandbuf(int auth_para, byte[] randbuf, byte[] provider, byte[] hardType,
			byte[] destination) {
		return 0;
	}

	/** The bytes of a hex string; spaces are ignored. */
	static byte[] hex(String s) {
		s = s.replace(" ", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
