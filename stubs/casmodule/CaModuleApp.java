package casmodule;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.ixnelix.net.cas.controller.CWKey;
import org.ixnelix.net.cas.module.CASModule;
import org.ixnelix.net.cas.module.CASModuleManager;
import org.ixnelix.net.cas.module.CASSession;
import org.ixnelix.net.cas.module.CAServiceComponentInfo;
import org.ixnelix.net.cas.module.CAStatus;

/**
 * Stands in for a CA vendor's module app (outside code): a CASModule for one CA system id that
 * registers with CASModuleManager.registerCASModule. On startDescrambling it holds an entitlement
 * only for the service ids it was given (its setting); for an entitled service it loads the fixed
 * control word CW, as both the even and the odd key, into each component's TXDescramblerContext.
 * It reports success or failure through sendDescramblingEvent with the CA token
 * (caSystemId << 16), type 0, descrambling status.
 */
public class CaModuleApp implements CASModule {
	private static final String TAG = "CaModuleApp";

	/** The control word loaded for an entitled service. */
	public static final byte[] CW = { 0x11, 0x22, 0x33, 0x66, 0x44, 0x55, 0x66, (byte) 0xff };

	final int caSystemId;

	final Set<Integer> entitled = new HashSet<Integer>();

	/** A module of caSystemId entitled to the services serviceIds. */
	public CaModuleApp(int caSystemId, int... serviceIds) {
		this.caSystemId = caSystemId;
		for (int id : serviceIds)
			entitled.add(id);
	}

	/** Registers with priority 1, as the app does at its start; context gives its package. */
	public void register(Object context) {
		CASModuleManager.getInstance().registerCASModule(this, caSystemId, 1, context);
	}

	@Override
	public void startDescrambling(CASSession casSession, CAServiceComponentInfo[] caCompInfoArray) {
		boolean ok = true;
		try {
			for (CAServiceComponentInfo c : caCompInfoArray) {
				if (!entitled.contains(c.getServiceIdentifiers()[0])) {
					ok = false;
					continue;
				}
				c.getDescramblerContext().loadCW(0, new CWKey(CW, false, CWKey.PARITY_EVEN), null, 0);
				c.getDescramblerContext().loadCW(0, new CWKey(CW, false, CWKey.PARITY_ODD), null, 0);
			}
		} catch (Exception e) {
			Log.e(TAG, "loadCW failed: " + e);
			ok = false;
		}
		final boolean success = ok;
		Log.d(TAG, "descrambling " + (success ? "started" : "refused, no entitlement"));
		CASModuleManager.getInstance().sendDescramblingEvent(this, casSession, new CAStatus() {
			public boolean isSuccess() {
				return success;
			}

			public int getCAToken() {
				return caSystemId << 16;
			}
		});
	}

	@Override
	public void updateDescrambling(CASSession casSession, CAServiceComponentInfo[] caCompInfoArray) {
	}

	@Override
	public void stopDescrambling(CASSession casSession) {
		Log.d(TAG, "descrambling stopped");
	}
}
