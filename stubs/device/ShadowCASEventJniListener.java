package device;

import org.ixnelix.net.cas.event.CASEventJniListener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the native caller behind the davic_jni library that waits for a CA result: it
 * keeps the last callback handle and result it was given.
 */
@Implements(CASEventJniListener.class)
public class ShadowCASEventJniListener {
	/** The handle of the last callback, 0 when none came. */
	public static volatile int callBack;

	/** The result of the last callback. */
	public static volatile boolean success;

	@Resetter
	public static void reset() {
		callBack = 0;
		success = false;
	}

	@Implementation
	protected void callNativeCallBack(int callBack, boolean isSuccess) {
		success = isSuccess;
		ShadowCASEventJniListener.callBack = callBack;
	}
}
