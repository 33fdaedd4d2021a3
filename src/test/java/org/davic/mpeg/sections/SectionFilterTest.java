/*
 * Tests the DAVIC section filter API against middleware started in a temporary folder. tune()
 * writes a saved channel list with two transport streams and a 474 MHz broadcast file, points
 * txporting.streams at the folder, reserves tuner 0 and tunes to 474 MHz. Tests create groups
 * through attached(), which records them so term() can detach them before it releases the
 * controller, resets the shadow filters and force-terminates the middleware. Section events reach
 * the events queue through the shared listener.
 */
package org.davic.mpeg.sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.galnovan.idtv.IdtvManager;
import com.galnovan.idtv.si.IdtvDatabase;

import device.ShadowSectionFilter;
import device.TsWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.davic.mpeg.TransportStream;
import org.davic.net.tuning.NetworkInterface;
import org.davic.net.tuning.NetworkInterfaceManager;
import org.davic.resources.ResourceClient;
import org.ixnelix.broadcast.dvb.tuning.DvbNetworkInterfaceController;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SectionFilterTest {
	/**
	 * One folder serves the whole class: 474.ts is rewritten by every tune(), while a 482.ts
	 * written by one test stays for the later ones.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	/** Two transport streams on tuner 0: tsid 2 on 474 MHz, tsid 3 on 482 MHz. */
	static final String SAVED = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<idtvdb><id>1</id><name>net</name>"
			+ "<nit_version>0</nit_version><service_cnt>0</service_cnt><tsarray length=\"2\">" + ts(2, 474)
			+ ts(3, 482) + "</tsarray></idtvdb>\n";

	final ResourceClient client = new ResourceClient() {
	};

	final BlockingQueue<SectionFilterEvent> events = new LinkedBlockingQueue<SectionFilterEvent>();

	final SectionFilterListener listener = e -> events.add(e);

	final List<SectionFilterGroup> groups = new ArrayList<SectionFilterGroup>();

	DvbNetworkInterfaceController nic;

	NetworkInterface ni;

	TransportStream ts474, ts482;

	static String ts(int tsid, int mhz) {
		// Builds one transport stream entry with no services; for example, 474 becomes freqKHz
		// 474000.
		return "<ts><tsid>" + tsid + "</tsid><onid>0001</onid><tuneparam delivtype=\"1\"><freqKHz>" + mhz * 1000
				+ "</freqKHz><symKHz>6875</symKHz><qamApp>3</qamApp></tuneparam><srvarray length=\"0\"></srvarray></ts>";
	}

	/** The channel list, PID 0x11 of 474 MHz carrying a 0x46 section and the two sections of an SDT. */
	@Before
	public void tune() throws Exception {
		// The data folder is set first, because resourceInit loads idtv-0-0.xml from it, and that
		// file is written on the next line before the load.
		IdtvManager.mwPreInit(dir.getRoot().getPath() + "/");
		Files.write(new File(dir.getRoot(), "idtv-0-0.xml").toPath(), SAVED.getBytes("UTF-8"));
		assertTrue(IdtvManager.resourceInit());
		new TsWriter().add(0x11, TsWriter.section(0x46, 9, 0, 0, 0, new byte[] { 7 }))
				.add(0x11, TsWriter.section(0x42, 1, 3, 0, 1, new byte[] { 1, 2 }))
				.add(0x11, TsWriter.section(0x42, 1, 3, 1, 1, new byte[] { 3 })).write(dir.getRoot(), 474);
		// Set after the stream file is written and before the first tune, which reads the file for
		// the tuned frequency.
		System.setProperty("txporting.streams", dir.getRoot().getPath());
		// Looks up onid 1 and tsid 2 from SAVED, the stream on 474 MHz.
		ts474 = IdtvDatabase.get(0).getTransportStream(1, 2);
		ts482 = IdtvDatabase.get(0).getTransportStream(1, 3);
		ni = NetworkInterfaceManager.getInstance().getNetworkInterfaces()[0];
		nic = new DvbNetworkInterfaceController(client);
		nic.reserve(ni, null);
		nic.tune(ts474);
	}

	@After
	public void term() throws Exception {
		// Groups are detached before the controller is released and the middleware is stopped, so
		// no filter outlives its tuner.
		for (SectionFilterGroup g : groups)
			g.detach();
		nic.release();
		ShadowSectionFilter.reset();
		IdtvManager.resourceForceTerm();
	}

	SectionFilterGroup attached(int n) throws Exception {
		SectionFilterGroup g = new SectionFilterGroup(n);
		groups.add(g);
		g.attach(ts474, client, null);
		return g;
	}

	@Test
	public void groupsShareThePoolOfFilters() throws Exception {
		// A group of 30 fits but another 3 do not; once the 30 are returned, the 3 fit, so all
		// groups draw on one pool.
		SectionFilterGroup big = attached(30);
		SectionFilterGroup small = new SectionFilterGroup(3);
		groups.add(small);
		assertThrows(FilterResourceException.class, () -> small.attach(ts474, client, null));
		big.detach();
		small.attach(ts474, client, null);
	}

	@Test
	public void aSimpleFilterGivesTheFirstSectionOfTheTable() throws Exception {
		SimpleSectionFilter f = attached(1).newSimpleSectionFilter();
		f.addSectionFilterListener(listener);
		// Table id 0x42 skips the 0x46 section that comes first on PID 0x11, so the result is
		// section 0 of the SDT with extension 1 and version 3.
		f.startFiltering("app", 0x11, 0x42);
		Section s = f.getSection();
		assertEquals(0x42, s.table_id());
		assertEquals(1, s.table_id_extension());
		assertEquals(3, s.version_number());
		assertEquals(0, s.section_number());
		assertEquals(1, s.last_section_number());
		SectionFilterEvent e = events.poll(5, TimeUnit.SECONDS);
		assertTrue(e instanceof SectionAvailableEvent);
		assertSame(f, e.getSource());
		assertEquals("app", e.getAppData());
	}

	@Test
	public void aRingFillsItsFreeSlotsThenEnds() throws Exception {
		// Only two slots; the listener empties the first after the first event, which leaves room
		// for all three sections on PID 0x11 before the ring is full and filtering ends.
		RingSectionFilter f = attached(1).newRingSectionFilter(2);
		int[] got = { 0 };
		f.addSectionFilterListener(e -> {
			// the application frees the first section it gets: three fit before the ring is full
			if (got[0]++ == 0)
				f.getSections()[0].setEmpty();
			events.add(e);
		});
		// With no table id, every section on the PID matches, including the 0x46 one.
		f.startFiltering(null, 0x11);
		for (int i = 0; i < 3; i++)
			assertEquals(SectionAvailableEvent.class, events.poll(5, TimeUnit.SECONDS).getClass());
		assertEquals(EndOfFilteringEvent.class, events.poll(5, TimeUnit.SECONDS).getClass());
		assertFalse(f.isStarted());
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	public void aTableFilterGivesAllSectionsOfTheTable() throws Exception {
		TableSectionFilter f = attached(1).newTableSectionFilter();
		f.addSectionFilterListener(listener);
		f.startFiltering(null, 0x11, 0x42);
		Section[] table = f.getSections();
		assertEquals(2, table.length);
		assertEquals(0, table[0].section_number());
		assertEquals(1, table[1].section_number());
		// TsWriter places body byte 3 at array offset 8, after 3 plus 5 header bytes, and index 9
		// reaches it, so getByteAt counts from 1.
		assertEquals(3, table[1].getByteAt(9));
		assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof SectionAvailableEvent);
	}

	@Test
	public void aTableReaderWaitsThroughAVersionChangeForTheNewTable() throws Exception {
		// On 482 MHz, PID 0x12 carries section 0 of version 3 and then both sections of version 4,
		// so only version 4 forms a complete table of two.
		new TsWriter().add(0x12, TsWriter.section(0x42, 1, 3, 0, 1, new byte[] { 1 }))
				.add(0x12, TsWriter.section(0x42, 1, 4, 0, 1, new byte[] { 2 }))
				.add(0x12, TsWriter.section(0x42, 1, 4, 1, 1, new byte[] { 3 })).write(dir.getRoot(), 482);
		TableSectionFilter f = attached(1).newTableSectionFilter();
		f.startFiltering(null, 0x12, 0x42);
		BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		Thread reader = new Thread(() -> {
			try {
				got.add(f.getSections().length);
			} catch (Exception e) {
				got.add(e);
			}
		});
		reader.start();
		// Waits until the reader is blocked in getSections, so the retune happens while the table
		// is being waited for.
		while (reader.getState() != Thread.State.WAITING)
			Thread.sleep(10);
		// the table's first version, then the whole second one, come with the retune
		nic.tune(ts482);
		assertEquals(2, got.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void stopAndDetachStopEveryFilter() throws Exception {
		SectionFilterGroup g = attached(3);
		SimpleSectionFilter[] f = { g.newSimpleSectionFilter(), g.newSimpleSectionFilter(),
				g.newSimpleSectionFilter() };
		for (SimpleSectionFilter x : f)
			x.startFiltering(null, 0x100);
		f[0].stopFiltering();
		assertFalse(f[0].isStarted());
		assertTrue(f[1].isStarted());
		// Detaching the group stops filters that are still running, while stopFiltering stops only
		// its own filter.
		g.detach();
		assertFalse(f[1].isStarted());
		assertFalse(f[2].isStarted());
	}

	@Test
	public void tuningSendsResourceEventsToTheGroups() throws Exception {
		List<Object> onStream = new ArrayList<Object>(), onInterface = new ArrayList<Object>();
		SectionFilterGroup g = attached(1);
		g.addResourceStatusEventListener(e -> onStream.add(e.getClass()));
		SectionFilterGroup h = new SectionFilterGroup(1);
		groups.add(h);
		// h is attached to the network interface rather than to a transport stream, so it keeps
		// its filters across a retune to another stream.
		h.attach(ni, client, null);
		h.addResourceStatusEventListener(e -> onInterface.add(e.getClass()));
		nic.tune(ts474);
		nic.tune(ts482);
		// Retuning to the same stream gives the stream group FilterResourcesAvailableEvent, and
		// moving to 482 MHz disconnects it; the interface group gets resources each time.
		assertEquals(List.of(FilterResourcesAvailableEvent.class, ForcedDisconnectedEvent.class), onStream);
		assertEquals(List.of(FilterResourcesAvailableEvent.class, FilterResourcesAvailableEvent.class), onInterface);
		g.detach();
		nic.tune(ts474);
		// Once g is detached, tuning again adds nothing to its list.
		assertEquals(2, onStream.size());
	}

	@Test
	public void startRejectsBadDefinitionsASecondStartAndAFullGroup() throws Exception {
		SectionFilterGroup g = attached(1);
		SimpleSectionFilter f = g.newSimpleSectionFilter(), other = g.newSimpleSectionFilter();
		// 0x2000 is beyond the 13-bit PID range, and 0x100 does not fit an 8-bit table id.
		assertThrows(IllegalFilterDefinitionException.class, () -> f.startFiltering(null, 0x2000));
		assertThrows(IllegalFilterDefinitionException.class, () -> f.startFiltering(null, 0x11, 0x100));
		assertThrows(IllegalFilterDefinitionException.class,
				() -> f.startFiltering(null, 0x11, 0x42, 2, null, null, null, null));
		// a definition and mask of 8 bytes are allowed, of 9 are not
		assertThrows(IllegalFilterDefinitionException.class,
				() -> f.startFiltering(null, 0x100, 0x42, new byte[9], new byte[9]));
		f.startFiltering(null, 0x100, 0x42, new byte[8], new byte[8], new byte[8], new byte[8]);
		f.stopFiltering();
		f.startFiltering(null, 0x100);
		// A started filter refuses a second start, and a group of one has no filter left for other
		// until f stops.
		assertThrows(FilterResourceException.class, () -> f.startFiltering(null, 0x100));
		assertThrows(FilterResourceException.class, () -> other.startFiltering(null, 0x100));
		f.stopFiltering();
		other.startFiltering(null, 0x100);
		assertTrue(other.isStarted());
	}

	@Test
	public void aTimeOutInterruptsGetSection() throws Exception {
		SimpleSectionFilter f = attached(1).newSimpleSectionFilter();
		f.addSectionFilterListener(listener);
		// PID 0x100 carries nothing in 474.ts, so after 100 ms getSection is interrupted and a
		// TimeOutEvent is sent.
		f.setTimeOut(100);
		f.startFiltering("app", 0x100);
		assertThrows(FilteringInterruptedException.class, () -> f.getSection());
		assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof TimeOutEvent);
	}
}
