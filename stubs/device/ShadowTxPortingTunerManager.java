package device;

import com.galnovan.idtv.tuner.TxPortingTunerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the txporting native library's tuner count: txporting.tuners (default 1).
 */
@Implements(TxPortingTunerManager.class)
public class ShadowTxPortingTunerManager {
	@Implementation
	protected int tuner_get_count() {
		return Integer.getInteger("txporting.tuners", 1);
	}
}
