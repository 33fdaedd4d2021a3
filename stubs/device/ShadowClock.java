package device;

import com.galnovan.idtv.Clock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the box's wall clock behind the txporting native library: setSysTime keeps the
 * time it was given in sysTime.
 */
@Implements(Clock.class)
public class ShadowClock {
	/** The last time set, ms since the epoch (UTC); 0 when none was set. */
	public static volatile long sysTime;

	@Resetter
	public static void reset() {
		sysTime = 0;
	}

	@Implementation
	protected static void setSysTime(long timems) {
		sysTime = timems;
	}
}
