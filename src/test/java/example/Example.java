package example;

import com.galnovan.idtv.Clock;
import com.galnovan.idtv.IdtvManager;
import com.galnovan.idtv.tuner.TunerManager;

import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.davic.net.tuning.NetworkInterfaceManager;
import org.ixnelix.broadcast.dvb.tuning.DvbNetworkInterfaceController;
import org.ixnelix.broadcast.dvb.tuning.DvbcTuningParameters;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: starts the middleware on the device stand-in, tunes the DVB-C frequency
 * example.frequency (MHz; symbol rate example.symbolrate, modulation example.qam) of the broadcast
 * in txporting.streams through the DAVIC network interface controller, prints the lock status and
 * the time of the TDT, and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		IdtvManager.mwPreInit(Files.createTempDirectory("idtv").toString() + "/");
		if (!IdtvManager.resourceInit())
			throw new IllegalStateException("the box did not start");

		DvbNetworkInterfaceController nic = new DvbNetworkInterfaceController(null);
		nic.reserve(NetworkInterfaceManager.getInstance().getNetworkInterfaces()[0], null);
		nic.tune(new DvbcTuningParameters(Integer.getInteger("example.frequency", 474) * 1000,
				Integer.getInteger("example.qam", 3), Integer.getInteger("example.symbolrate", 6875)));
		int status = TunerManager.getInstance().getByIndex(0).getStatus();
		System.out.println("lock status: " + (status == 1 ? "locked" : "unlocked") + ", signal "
				+ nic.getSignalIntensity() + ", quality " + nic.getSignalQuality());

		BlockingQueue<Long> tdt = new ArrayBlockingQueue<Long>(1);
		Clock.setClockFromTDT(ms -> tdt.offer(ms));
		Long ms = tdt.poll(5, TimeUnit.SECONDS);
		System.out.println("time from the TDT: " + (ms == null ? "none" : new Date(ms)));

		nic.release();
		IdtvManager.resourceTerm();
	}
}
