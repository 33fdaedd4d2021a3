/*
 * Tests the tuners of the shadowed device. Before each test, box pre-initialises the middleware on
 * a temporary folder, configures two tuners through txporting.tuners, and writes a one-section
 * stream for 474 MHz, so that frequency locks and 482 MHz does not. One test follows lock status,
 * signal values and listener callbacks across two tunes. The other checks that the demodulator
 * type survives a simulated restart.
 */
package com.galnovan.idtv.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnovan.idtv.IdtvManager;
import com.galnovan.idtv.PortingManager;

import device.ShadowTxPortingTuner;
import device.TsWriter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ixnelix.broadcast.dvb.tuning.DtmbTuningParameters;
import org.ixnelix.broadcast.dvb.tuning.DvbcTuningParameters;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TunerTest {
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@Before
	public void box() throws Exception {
		IdtvManager.mwPreInit(dir.getRoot().getPath() + "/");
		System.setProperty("txporting.streams", dir.getRoot().getPath());
		System.setProperty("txporting.tuners", "2");
		// Only 474 MHz has a stream file, which is why 474000 locks below and 482000 stays
		// unlocked.
		new TsWriter().add(0, TsWriter.section(0, 1, 0, 0, 0, new byte[0])).write(dir.getRoot(), 474);
	}

	@Test
	public void signalFollowsWhatWasTunedAndListenersHearLockAndUnlock() throws InterruptedException {
		Tuner[] tuners = TunerManager.getInstance().getTuners();
		assertEquals(2, tuners.length);
		Tuner tuner = tuners[1];
		List<Integer> heard = new CopyOnWriteArrayList<Integer>();
		tuner.addStatusListener((t, status) -> heard.add(status));

		tuner.tune(new DvbcTuningParameters(474000, 3, 6875), 0);
		assertEquals(Tuner.STATUS_LOCKED, tuner.getStatus());
		assertTrue(tuner.getSignalStrength() > 0 && tuner.getSignalQuality() > 0);
		assertEquals(new DvbcTuningParameters(474000, 3, 6875), tuner.getTuningParameters());
		// Tuning tuner 1 leaves tuner 0 unlocked.
		assertEquals(Tuner.STATUS_UNLOCKED, tuners[0].getStatus());

		tuner.tune(new DvbcTuningParameters(482000, 3, 6875), 0);
		assertEquals(Tuner.STATUS_UNLOCKED, tuner.getStatus());
		assertEquals(0, tuner.getSignalStrength());
		assertTrue(tuner.getSignalBitErrorRate() > 0.1);
		// Callbacks may come on another thread, hence the copy-on-write list and a wait of up to 2
		// s for both.
		for (int i = 0; i < 100 && heard.size() < 2; i++)
			Thread.sleep(20);
		assertEquals(List.of(Tuner.STATUS_LOCKED, Tuner.STATUS_UNLOCKED), heard);
	}

	@Test
	public void theDemodulatorTypeIsSavedAndRestoredAtTheNextStart() {
		Tuner tuner = TunerManager.getInstance().getByIndex(0);
		assertFalse(tuner.setDmdType(Tuner.DMD_TYPE_DVBS));
		assertTrue(tuner.setDmdType(Tuner.DMD_TYPE_DTMB));
		tuner.tune(new DtmbTuningParameters(474000, DtmbTuningParameters.DVB_T_BANDWIDTH_8M), 0);
		assertEquals(Tuner.STATUS_LOCKED, tuner.getStatus());
		// a DVB-C tune is refused while the tuner is in DTMB
		assertEquals(-1, tuner.tune(new DvbcTuningParameters(474000, 3, 6875), 0));

		// a restart: a new process with the box powered up again
		ReflectionHelpers.setStaticField(TunerManager.class, "tm", null);
		ReflectionHelpers.setStaticField(PortingManager.class, "tunerPortManager", null);
		ShadowTxPortingTuner.reset();
		assertEquals(Tuner.DMD_TYPE_DTMB, TunerManager.getInstance().getByIndex(0).getCurrentDmdType());
		assertEquals(Tuner.DMD_TYPE_DVBC, TunerManager.getInstance().getByIndex(1).getCurrentDmdType());
	}
}
