package device;

import com.galnovan.idtv.dmx.TxPortingDmxManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the demux count of the txporting native library: 32 section channels per tuner.
 */
@Implements(TxPortingDmxManager.class)
public class ShadowTxPortingDmxManager {
	@Implementation
	protected int dmx_get_total(int tunerId) {
		return 32;
	}
}
