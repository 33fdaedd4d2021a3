package org.ixnelix.toolkit.channelscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galnovan.idtv.IdtvManager;
import com.galnovan.idtv.si.Descriptor;
import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.NIT;
import com.galnovan.idtv.si.PMT;
import com.galnovan.idtv.si.SIListener;
import com.galnovan.idtv.si.SIRetrieve;
import com.galnovan.idtv.si.ScanCListener;
import com.galnovan.idtv.si.ServiceImp;
import com.galnovan.idtv.si.ServiceListDr;

import device.TsWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.davic.mpeg.ElementaryStream;
import org.davic.mpeg.Service;
import org.davic.mpeg.dvb.DvbTransportStream;
import org.davic.net.dvb.DvbLocator;
import org.ixnelix.broadcast.dvb.si.SIBouquet;
import org.ixnelix.broadcast.dvb.si.SIDatabase;
import org.ixnelix.broadcast.dvb.si.SIRequest;
import org.ixnelix.broadcast.dvb.si.SIRetrieveEvent;
import org.ixnelix.broadcast.dvb.si.SIService;
import org.ixnelix.broadcast.dvb.si.SISuccessRetrieveEvent;
import org.ixnelix.broadcast.dvb.si.SITransportStream;
import org.ixnelix.broadcast.dvb.tuning.DvbcTuningParameters;
import org.ixnelix.broadcast.dvb.tuning.TuningParameters;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelScanEngineTest {
	@ClassRule
	public static TemporaryFolder data = new TemporaryFolder();

	@Rule
	public TemporaryFolder streams = new TemporaryFolder();

	/**
	 * Every generated SDT, NIT and BAT entry carries ONID; the first bouquet is BOUQUET and a
	 * second one is BOUQUET + 1.
	 */
	static final int ONID = 0x55, BOUQUET = 0x1001;

	/**
	 * Filled by the listener added in init as the scan reports, and drained by scan() and the
	 * cancel test.
	 */
	final BlockingQueue<Integer> statuses = new LinkedBlockingQueue<Integer>();

	final ChannelScanEngine engine = new ChannelScanEngine();

	@Before
	public void init() {
		System.setProperty("txporting.streams", streams.getRoot().getPath());
		IdtvManager.mwPreInit(data.getRoot().getPath() + "/");
		IdtvManager.resourceInit();
		engine.addScanListener((db, status) -> statuses.add(status));
	}

	@After
	public void term() {
		// The data folder serves all tests of the class, so the database goes back to its default
		// before the resources stop.
		IdtvManager.getInstance().restoreDefault();
		IdtvManager.resourceForceTerm();
	}

	/**
	 * Keeps the low byte of each value: 474 >> 8 gives 01 and 474 itself gives da, so b(474 >> 8,
	 * 474) is 01 da.
	 */
	static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte) v[i];
		return r;
	}

	static byte[] cat(Object... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// A String becomes its length byte then its bytes, "Net" → 03 4e 65 74; a byte array is
		// copied as it is.
		for (Object p : parts)
			o.writeBytes(p instanceof String ? cat(b(((String) p).length()), ((String) p).getBytes()) : (byte[]) p);
		return o.toByteArray();
	}

	/** A loop: its 12-bit length, then body. */
	static byte[] loop(byte[] body) {
		// 0xf0 fills the four bits above the 12-bit length: a 300-byte body gives f1 2c.
		return cat(b(0xf0 | body.length >> 8, body.length), body);
	}

	static byte[] dr(int tag, byte[] body) {
		// A descriptor: tag, one length byte, then the body.
		return cat(b(tag, body.length), body);
	}

	static int bcd(int v) {
		// Packs two decimal digits into one byte, 74 → 0x74; nit() uses it for the frequency, 474
		// → 04 74.
		return (v / 10) << 4 | v % 10;
	}

	static DvbcTuningParameters param(int mhz) {
		// Every frequency uses the same QAM and symbol rate, so param(474) equals the parameters
		// stored for that stream.
		return new DvbcTuningParameters(mhz * 1000, 3, 6875);
	}

	/**
	 * The PAT, PMTs (video with component tag 1, audio) and SDT of transport stream mhz carrying
	 * services sids (below 0x100); a negative sid has no PMT.
	 */
	static TsWriter ts(int mhz, int... sids) {
		TsWriter w = new TsWriter();
		// The SDT body starts with ONID and 0xff; each sid adds a PAT entry naming PMT PID 0x100 |
		// s, with 0xe1 carrying the PID's high bits.
		byte[] pat = new byte[0], sdt = b(0, ONID, 0xff);
		for (int sid : sids) {
			int s = Math.abs(sid);
			pat = cat(pat, b(0, s, 0xe1, s));
			// The PMT puts the PCR and video on PID 0x200 | s and audio on 0x300 | s; for s 101
			// the PCR PID is 0x265.
			if (sid > 0)
				w.add(0x100 | s, TsWriter.section(2, s, 0, 0, 0,
						b(0xe2, s, 0xf0, 0, 2, 0xe2, s, 0xf0, 3, 0x52, 1, 1, 4, 0xe3, s, 0xf0, 0)));
			// Service type 1, then the provider and the name, each with its length byte.
			byte[] d = dr(0x48, cat(b(1), "Prov", "Svc" + s));
			sdt = cat(sdt, b(0, s, 0xfc, 0x80, d.length), d);
		}
		// The PAT carries mhz as its stream id, so the tests locate the stream at 474 MHz as 474
		// << 16 | 474; the SDT goes on PID 0x11.
		return w.add(0, TsWriter.section(0, mhz, 0, 0, 0, pat)).add(0x11, TsWriter.section(0x42, mhz, 0, 0, 0, sdt));
	}

	/** A NIT of network 1 "Net" listing transport streams mhz at frequencies mhz. */
	static byte[] nit(int... mhz) {
		byte[] l = new byte[0];
		for (int m : mhz)
			l = cat(l, b(m >> 8, m, 0, ONID), loop(dr(0x44, b(bcd(m / 100), bcd(m % 100), 0, 0, 0xff, 0xf2, 3, 0, 0x68, 0x75, 5))));
		// Network id 1, a name descriptor "Net" (its bytes only, as dr adds the length), then the
		// stream loop.
		return TsWriter.section(0x40, 1, 0, 0, 0, cat(loop(dr(0x40, "Net".getBytes())), loop(l)));
	}

	/** Section sec (of 0..last) of the BAT of bouquet id named name, listing services sids of transport stream mhz. */
	static byte[] bat(int id, String name, int sec, int last, int mhz, int... sids) {
		byte[] l = new byte[0];
		// Each service: two sid bytes and type 1.
		for (int s : sids)
			l = cat(l, b(0, s, 1));
		// sec and last go in as the section number and the last section number, so one bouquet can
		// span several sections.
		return TsWriter.section(0x4a, id, 0, sec, last,
				cat(loop(dr(0x47, name.getBytes())), loop(cat(b(mhz >> 8, mhz, 0, ONID), loop(dr(0x41, l))))));
	}

	File dir() {
		return streams.getRoot();
	}

	/** Scans and returns the statuses up to SCAN_FINISHED. */
	List<Integer> scan(int type, int... mhz) throws Exception {
		TuningParameters[] p = new TuningParameters[mhz.length];
		for (int i = 0; i < mhz.length; i++)
			p[i] = param(mhz[i]);
		engine.startScan(IdtvDatabase.get(0), type, p);
		List<Integer> got = new ArrayList<Integer>();
		// Each poll waits up to 60 s for the next status; the loop stops at SCANC_FINISHED, which
		// the expected lists show as 4.
		while (got.isEmpty() || got.get(got.size() - 1) != ScanCListener.SCANC_FINISHED)
			got.add(statuses.poll(60, TimeUnit.SECONDS));
		// the scan thread marks itself over just after SCAN_FINISHED; a scan started before that is dropped
		Thread.sleep(200);
		return got;
	}

	String[] names(ServiceImp[] srvs) {
		String[] n = new String[srvs.length];
		for (int i = 0; i < n.length; i++)
			n[i] = srvs[i].getServiceName();
		// Sorted so that the order the database lists services in does not matter.
		Arrays.sort(n);
		return n;
	}

	@Test
	public void nitScanScansEveryFrequencyTheNitLists() throws Exception {
		ts(474, 101, 102).add(0x10, nit(474, 482)).write(dir(), 474);
		ts(482, 103).write(dir(), 482);

		// Given only 474, the NIT scan reports 2, then a 3 for each of 474 and 482 that the NIT
		// lists, then 4.
		assertEquals(List.of(2, 3, 3, 4), scan(1, 474));
		IdtvDatabase db = IdtvDatabase.get(0);
		assertEquals("Net", db.getNetwork().getNetworkName());
		assertEquals(2, db.getTransportStreamCount());
		ServiceImp[] srvs = db.listServices();
		assertEquals(3, srvs.length);
		// Stream id 474 at 474 MHz, service 101.
		ServiceImp s = db.getService(new DvbLocator(ONID, 474 << 16 | 474, 101));
		assertEquals("Svc101", s.getServiceName());
		assertEquals("Prov", s.getServiceProviderName());
		assertNull(s.getShortServiceProviderName());
		assertEquals(1, s.getServiceType());
		assertEquals(0x265, s.getPcrPID());
		assertEquals(1, s.getVideoEsCount());
		assertEquals(1, s.getAudioEsCount());
		assertTrue(engine.saveScanResult());
	}

	@Test
	public void manualScanMergesOneFrequencyIntoTheChannelsThere() throws Exception {
		ts(474, 101).write(dir(), 474);
		ts(482, 102).write(dir(), 482);
		// The scan of 474 first puts Svc101 in the database.
		scan(2, 474);

		// Type 0 over 482 reports only a 3 and a 4, and keeps Svc101 next to the new Svc102.
		assertEquals(List.of(3, 4), scan(0, 482));
		assertArrayEquals(new String[] { "Svc101", "Svc102" }, names(IdtvDatabase.get(0).listServices()));
		assertTrue(engine.saveScanResult());
	}

	@Test
	public void zoneScanScansEachFrequencyOfTheList() throws Exception {
		ts(474, 101).write(dir(), 474);
		ts(482, 102).write(dir(), 482);

		// 490 has no stream file and gives 0; the scan goes on to 482.
		assertEquals(List.of(3, 0, 3, 4), scan(2, 474, 490, 482));
		assertArrayEquals(new String[] { "Svc101", "Svc102" }, names(IdtvDatabase.get(0).listServices()));
	}

	@Test
	public void aSavedListIsReadBackAfterARestart() throws Exception {
		ts(474, 101, 102).write(dir(), 474);
		scan(2, 474);
		assertTrue(engine.saveScanResult());
		// A second save with no scan in between returns false.
		assertFalse(engine.saveScanResult());

		// Terminating and initing again reads the saved list back from the data folder.
		IdtvManager.resourceForceTerm();
		IdtvManager.resourceInit();
		ServiceImp[] srvs = IdtvDatabase.get(0).listServices();
		assertArrayEquals(new String[] { "Svc101", "Svc102" }, names(srvs));
		assertEquals(param(474), srvs[0].getTransportStream().getTuningParameters());
	}

	@Test
	public void aFrequencyThatDoesNotLockGivesAnEmptyResultThatIsNotSaved() throws Exception {
		// 474 has no file in this test, so it gives 0 then 4 and nothing is written.
		assertEquals(List.of(0, 4), scan(1, 474));
		assertFalse(engine.saveScanResult());
		assertFalse(new File(data.getRoot(), "idtv-0-0.xml").exists());
	}

	@Test
	public void cancelAfterAnEmptyScanThatWasNotSavedPutsTheDatabaseBack() throws Exception {
		ts(474, 101).write(dir(), 474);
		scan(2, 474);
		// The scan of 490 finds nothing and cannot be saved; cancelScan then brings back the list
		// from the scan of 474.
		assertEquals(List.of(0, 4), scan(2, 490));
		assertFalse(engine.saveScanResult());
		engine.cancelScan();
		assertArrayEquals(new String[] { "Svc101" }, names(IdtvDatabase.get(0).listServices()));
	}

	@Test
	public void aNitCollectedOverScannedServicesDropsTheirCount() throws Exception {
		ts(474, 101).write(dir(), 474);
		scan(2, 474);
		NIT nit = new NIT();
		nit.inject(nit(474, 482));
		// Collecting a NIT that lists 474 and 482 leaves no services listed until 474 is scanned
		// again.
		IdtvDatabase.get(0).collectNIT(nit);
		assertNull(IdtvDatabase.get(0).listServices());
		scan(0, 474);
		assertArrayEquals(new String[] { "Svc101" }, names(IdtvDatabase.get(0).listServices()));
	}

	@Test
	public void aPmtThatNeverComesDropsItsFrequency() throws Exception {
		// -102 has PAT and SDT entries but no PMT, so the frequency gives 7 instead of 3 and
		// stores neither 101 nor 102.
		ts(474, 101, -102).write(dir(), 474);
		assertEquals(List.of(7, 4), scan(2, 474));
		assertNull(IdtvDatabase.get(0).listServices());
	}

	@Test
	public void cancelInTheMiddleOfAScanPutsTheDatabaseBack() throws Exception {
		ts(474, 101).add(0x10, nit(474, 482)).write(dir(), 474);
		ts(482, 102).write(dir(), 482);
		scan(2, 474);

		// This NIT scan is cancelled after its first status, 2; the list goes back to Svc101 and
		// no further status arrives.
		engine.startScan(IdtvDatabase.get(0), 1, new TuningParameters[] { param(474) });
		assertEquals(2, (int) statuses.poll(30, TimeUnit.SECONDS));
		engine.cancelScan();
		assertArrayEquals(new String[] { "Svc101" }, names(IdtvDatabase.get(0).listServices()));
		assertNull(statuses.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void aNitScanOverTwoFrequenciesCollectsTheBouquets() throws Exception {
		// the bouquet comes in two sections, both repeated on both frequencies
		byte[] first = bat(BOUQUET, "Sports", 0, 1, 474, 101), second = bat(BOUQUET, "Sports", 1, 1, 474, 102);
		ts(474, 101, 102).add(0x10, nit(474, 482)).add(0x11, first).add(0x11, second).write(dir(), 474);
		ts(482, 103).add(0x11, first).add(0x11, second).write(dir(), 482);
		// Given 474 and 482, which the NIT also lists, each frequency is scanned once: one 3 each.
		assertEquals(List.of(2, 3, 3, 4), scan(3, 474, 482));

		SIDatabase sidb = SIDatabase.getDatabase()[0];
		SIBouquet[] bqs = sidb.listBouquets();
		assertEquals(1, bqs.length);
		assertEquals("Sports", sidb.getBouquet(BOUQUET).getBouquetName());
		DvbLocator[] locs = bqs[0].getServiceLocators();
		assertEquals(2, locs.length);
		assertArrayEquals(new String[] { "Svc101", "Svc102" },
				names(new ServiceImp[] { (ServiceImp) bqs[0].getService(locs[0]), (ServiceImp) bqs[0].getService(locs[1]) }));
		// Although the BAT comes on both frequencies, the stream of 101 lists BOUQUET only once.
		assertArrayEquals(new int[] { BOUQUET }, ((ServiceImp) sidb.getService(locs[0])).getTransportStream().getBouquetID());

		BlockingQueue<SIRetrieveEvent> got = new LinkedBlockingQueue<SIRetrieveEvent>();
		// The answer arrives on got and carries the request it answers.
		SIRequest request = sidb.retrieveBouquets("app", got::add, BOUQUET, null);
		SISuccessRetrieveEvent e = (SISuccessRetrieveEvent) got.poll(15, TimeUnit.SECONDS);
		assertSame(request, e.getSIRequest());
		SIBouquet b = (SIBouquet) e.getResult()[0];
		assertEquals("Sports", b.getBouquetName());
		assertEquals(2, b.getServiceLocators().length);
	}

	@Test
	public void aRescanListsTheBouquetsAsTheBroadcastNowHasThem() throws Exception {
		// a NIT scan given two frequencies reads the BAT on them (the NIT lists only the first)
		ts(474, 101, 102).add(0x10, nit(474)).add(0x11, bat(BOUQUET, "Sports", 0, 0, 474, 101)).write(dir(), 474);
		// 482 has no file in this test's streams folder.
		scan(3, 474, 482);
		assertEquals(1, SIDatabase.getDatabase()[0].listBouquets().length);

		// a second bouquet is added to the broadcast
		ts(474, 101, 102).add(0x10, nit(474)).add(0x11, bat(BOUQUET, "Sports", 0, 0, 474, 101))
				.add(0x11, bat(BOUQUET + 1, "News", 0, 0, 474, 102)).write(dir(), 474);
		// The rescan lists both bouquets, Sports with 101 and News with 102, each with one
		// locator.
		scan(3, 474, 482);
		SIBouquet[] bqs = SIDatabase.getDatabase()[0].listBouquets();
		assertEquals(2, bqs.length);
		for (SIBouquet bq : bqs)
			assertEquals(1, bq.getServiceLocators().length);
	}

	@Test
	public void aRetrievedBouquetIsListedWithTheOthers() throws Exception {
		ts(474, 101, 102).add(0x11, bat(BOUQUET, "Sports", 0, 0, 474, 101))
				.add(0x11, bat(BOUQUET + 1, "News", 0, 0, 474, 102)).write(dir(), 474);
		scan(2, 474);
		SIDatabase sidb = SIDatabase.getDatabase()[0];
		BlockingQueue<SIRetrieveEvent> got = new LinkedBlockingQueue<SIRetrieveEvent>();
		// Each retrieval adds its bouquet to the list: one after BOUQUET, two after BOUQUET + 1.
		sidb.retrieveBouquets("app", got::add, BOUQUET, null);
		assertTrue(got.poll(15, TimeUnit.SECONDS) instanceof SISuccessRetrieveEvent);
		assertEquals(1, sidb.listBouquets().length);
		sidb.retrieveBouquets("app", got::add, BOUQUET + 1, null);
		assertTrue(got.poll(15, TimeUnit.SECONDS) instanceof SISuccessRetrieveEvent);
		assertEquals(2, sidb.listBouquets().length);

		// a service list entry of a user-defined type (0x80 and up)
		ServiceListDr list = (ServiceListDr) new Descriptor((byte) 0x41, 3, b(0, 101, 0x80)).getDecoded();
		assertEquals(0x80, list.srvlist.get(0).service_type);
	}

	@Test
	public void browseNetworksStreamsServicesAndElementaryStreams() throws Exception {
		ts(474, 101, 102).add(0x10, nit(474)).write(dir(), 474);
		scan(1, 474);

		SIDatabase sidb = SIDatabase.getDatabase()[0];
		// Network id 1 is the id carried by the NIT section.
		assertEquals(1, sidb.listNetworks()[0].getNetworkID());
		SITransportStream ts = sidb.listNetworks()[0].listTransportStreams()[0];
		assertEquals(ONID, ts.getOriginalNetworkID());
		assertEquals(2, ts.listServices().length);
		SIService s = sidb.listServices()[0];
		assertEquals(s.getServiceName(), sidb.getService(s.getDvbLocator()).getServiceName());
		// The SI stream is also a DAVIC DvbTransportStream, which gives its services with their
		// elementary streams.
		Service davic = ((DvbTransportStream) ts).retrieveServices()[0];
		ElementaryStream[] es = davic.retrieveElementaryStreams();
		// Video sits on 0x200 | sid with association tag 1 from its PMT descriptor, and audio on
		// 0x300 | sid.
		assertEquals(0x200 | davic.getServiceId(), es[0].getPID());
		assertEquals(1, (int) es[0].getAssociationTag());
		assertEquals(0x300 | davic.getServiceId(), es[1].getPID());
		assertEquals(davic, es[1].getService());
	}

	@Test
	public void siRetrieveAnswersWithThePmtOrWhyNot() throws Exception {
		ts(474, 101, -102).write(dir(), 474);
		BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		SIRetrieve r = SIRetrieve.getInstance();
		// Filters PID 0x11 on a first byte of 0x42 under a full mask, the SDT's table id.
		r.retrieveRawSI(param(474), 0x11, b(0x42), b(0xff), (si, result, app) -> got.add(si.getRawData()), null);
		assertEquals(0x42, ((byte[]) got.poll(10, TimeUnit.SECONDS))[0]);

		// Service 101 succeeds with PCR PID 0x265.
		r.retrievePMTByServiceId(101, (si, result, app) -> got.add(result == SIListener.SI_RETRIEVE_SUCCESS ? ((PMT) si).pcr_pid : result), null);
		assertEquals(0x265, got.poll(10, TimeUnit.SECONDS));
		// 103, absent from the PAT, gives 3; 102, in the PAT but without a PMT, gives 2.
		r.retrievePMTByServiceId(103, (si, result, app) -> got.add(result), null);
		assertEquals(3, got.poll(10, TimeUnit.SECONDS));
		r.retrievePMTByServiceId(102, (si, result, app) -> got.add(result), null);
		assertEquals(2, got.poll(10, TimeUnit.SECONDS));
		// A request cancelled at once also reports 2.
		r.retrieveRawSI(null, 0x12, b(0x4e), b(0xff), (si, result, app) -> got.add(result), null).cancelRequest();
		assertEquals(2, got.poll(10, TimeUnit.SECONDS));
	}
}
