package device;

import com.galnovan.idtv.system.TxPortingDtvSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the box's system start behind the txporting native library. Init fails while
 * the system property txporting.init is "fail".
 */
@Implements(TxPortingDtvSystem.class)
public class ShadowTxPortingDtvSystem {
	/** True between a successful init and a term. */
	public static volatile boolean up;

	@Resetter
	public static void reset() {
		up = false;
	}

	@Implementation
	protected boolean sys_init() {
		up = !"fail".equals(System.getProperty("txporting.init"));
		return up;
	}

	@Implementation
	protected boolean sys_term() {
		boolean was = up;
		up = false;
		return was;
	}

	@Implementation
	protected boolean sys_force_term() {
		up = false;
		return true;
	}
}
