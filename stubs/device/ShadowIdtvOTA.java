package device;

import com.galnovan.idtv.ota.IdtvOTA;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the EMM decryption and the box loader behind the txporting native library. There
 * are no keys here: EMM sections stay as they are and are taken as decrypted (1). The loader's
 * verdict on an upgrade mail is the system property txporting.loader: -1 the mail is bad, 2 a
 * secondary upgrade, 3 a graded upgrade, 6 the same software version, no upgrade (the default).
 */
@Implements(IdtvOTA.class)
public class ShadowIdtvOTA {
	@Implementation
	protected int decryptPrivateEMM(byte[] buf) {
		return 1;
	}

	@Implementation
	protected int ParseNITLoaderByBuffer(byte[] buffer) {
		return Integer.getInteger("txporting.loader", 6);
	}
}
