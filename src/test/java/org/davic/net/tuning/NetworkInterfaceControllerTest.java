package org.davic.net.tuning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galnovan.idtv.IdtvManager;

import device.ShadowTxPortingTuner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.davic.net.dvb.DvbLocator;
import org.ixnelix.broadcast.dvb.tuning.DvbNetworkInterfaceController;
import org.ixnelix.broadcast.dvb.tuning.DvbcTuningParameters;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkInterfaceControllerTest {
	@ClassRule
	public static TemporaryFolder data = new TemporaryFolder();

	/** Transport stream 2 at 474 MHz as the scan stores it: tsid (2 << 16) | 474. */
	static final int TSID = 2 << 16 | 474;

	/**
	 * Events can arrive after tune returns, which awaitHeard polls for, so the list is read while
	 * it may still be written.
	 */
	final List<String> heard = new CopyOnWriteArrayList<String>();

	/**
	 * A tuning-over event becomes "over" plus its status, e.g. "over0"; every other event becomes
	 * "tuning".
	 */
	final NetworkInterfaceListener listener = e -> heard.add(e instanceof NetworkInterfaceTuningOverEvent
			? "over" + ((NetworkInterfaceTuningOverEvent) e).getStatus() : "tuning");

	NetworkInterface ni;

	DvbNetworkInterfaceController nic;

	@Before
	public void start() throws Exception {
		IdtvManager.mwPreInit(data.getRoot().getPath() + "/");
		// The database lists one stream: its tsid in hex (2 << 16 | 474 = 131546, written
		// "201da"), onid 1, 474000 kHz, symbol rate 6875 and qam 3.
		Files.write(new File(data.getRoot(), "idtv-0-0.xml").toPath(), ("<idtvdb><id>1</id><name>n</name>"
				+ "<nit_version>0</nit_version><service_cnt>0</service_cnt><tsarray length=\"1\"><ts><tsid>"
				+ Integer.toHexString(TSID) + "</tsid><onid>0001</onid><tuneparam delivtype=\"1\"><freqKHz>474000"
				+ "</freqKHz><symKHz>6875</symKHz><qamApp>3</qamApp></tuneparam></ts></tsarray></idtvdb>").getBytes());
		// An empty 474.ts exists while 490 has no file; in the tuning test only the tunes to 474
		// end in status 0, and the one to 490 ends in status 1.
		Files.write(new File(data.getRoot(), "474.ts").toPath(), new byte[0]);
		System.setProperty("txporting.streams", data.getRoot().getPath());
		assertTrue(IdtvManager.resourceInit());
		ni = NetworkInterfaceManager.getInstance().getNetworkInterfaces()[0];
		nic = new DvbNetworkInterfaceController(null);
		ni.addNetworkInterfaceListener(listener);
	}

	@After
	public void term() {
		ni.removeNetworkInterfaceListener(listener);
		IdtvManager.resourceForceTerm();
	}

	@Test
	public void tunesAReservedInterfaceByLocatorStreamOrParameters() throws Exception {
		nic.reserveFor(new DvbLocator(1, TSID), null);
		assertSame(ni, nic.getNetworkInterface());
		assertTrue(ni.isReserved());

		nic.tune(new DvbLocator(1, TSID));
		awaitHeard(2);
		assertEquals(474, ShadowTxPortingTuner.frequency(0));
		assertEquals(TSID, ni.getCurrentTransportStream().getTransportStreamId());
		assertEquals(80, nic.getSignalIntensity());
		assertEquals(90, nic.getSignalQuality());

		// Tuning by parameters to 490 adds only over1 to heard, and the intensity drops to 0.
		nic.tune(new DvbcTuningParameters(490000, 3, 6875));
		awaitHeard(3);
		assertEquals(490, ShadowTxPortingTuner.frequency(0));
		assertEquals(0, nic.getSignalIntensity());

		// Tuning by the listed stream goes back to 474 and adds tuning and over0, five events in
		// all.
		nic.tune(ni.listAccessibleTransportStreams()[0]);
		awaitHeard(5);
		assertEquals(474, ShadowTxPortingTuner.frequency(0));
		// the lock or unlock comes from the front end after the tuning event
		assertEquals(List.of("tuning", "over0", "over1", "tuning", "over0"), heard);

		nic.release();
		assertFalse(ni.isReserved());
	}

	void awaitHeard(int count) throws InterruptedException {
		// Waits at most 100 × 20 ms, about 2 s, and returns quietly on timeout, leaving the
		// asserts that follow to fail.
		for (int i = 0; i < 100 && heard.size() < count; i++)
			Thread.sleep(20);
	}

	@Test
	public void theDeliverySystemTypeFollowsTheTunersDemodulatorType() {
		assertEquals(1, ni.getDeliverySystemType());
		// The type is taken from the tuner on each call: after setDmdType(3) it reads 12 instead
		// of 1.
		assertTrue(ni.tuner.setDmdType(3));
		assertEquals(12, ni.getDeliverySystemType());
		ni.tuner.setDmdType(0);
	}

	@Test
	public void aListenerThatRemovesItselfLeavesTheEventToTheNextOne() {
		ni.removeNetworkInterfaceListener(listener);
		// This listener removes itself while the event is being delivered; listener, added after
		// it, must still hear that event, so heard holds exactly one "tuning".
		ni.addNetworkInterfaceListener(new NetworkInterfaceListener() {
			public void receiveNIEvent(NetworkInterfaceEvent e) {
				ni.removeNetworkInterfaceListener(this);
			}
		});
		ni.addNetworkInterfaceListener(listener);
		// No await follows, so the event reaches the listeners before casterEvent returns.
		ni.casterEvent(new NetworkInterfaceTuningEvent(ni));
		assertEquals(List.of("tuning"), heard);
	}

	@Test
	public void refusesWhatTheControllerDoesNotOwnAndLocatorsItCannotUse() throws Exception {
		try {
			// Reserving a null interface throws NullPointerException.
			nic.reserve(null, null);
			fail();
		} catch (NullPointerException e) {
		}
		try {
			// Tune and release before any reservation both throw NotOwnerException.
			nic.tune(new DvbLocator(1, TSID));
			fail();
		} catch (NotOwnerException e) {
		}
		try {
			nic.release();
			fail();
		} catch (NotOwnerException e) {
		}
		try {
			// A locator for stream 3 << 16 | 474, which the database does not hold, cannot be
			// reserved for.
			nic.reserveFor(new DvbLocator(1, 3 << 16 | 474), null);
			fail();
		} catch (IncorrectLocatorException e) {
		}
		nic.reserve(ni, null);
		try {
			// With ni held by nic, a second controller asking for it gets
			// NoFreeInterfaceException.
			new NetworkInterfaceController(null).reserve(ni, null);
			fail();
		} catch (NoFreeInterfaceException e) {
		}
		try {
			// Once nic is the owner, a null locator gives IncorrectLocatorException and a stream
			// the database lacks gives StreamNotFoundException.
			nic.tune((org.davic.net.Locator) null);
			fail();
		} catch (IncorrectLocatorException e) {
		}
		try {
			nic.tune(new DvbLocator(1, 3 << 16 | 474));
			fail();
		} catch (StreamNotFoundException e) {
		}
		// None of the refused calls sent an event.
		assertEquals(List.of(), heard);
		nic.release();
	}
}
