/*
 * Runs EIT-based event retrieval end to end against a saved channel list and a written transport
 * stream. Before each test, start writes the list as idtv-0-0.xml and initialises the middleware
 * from that folder. It then writes EIT sections on PID 0x12 for 474 MHz and tunes tuner 0 to them.
 * After each test, resources are force-terminated. The tests query present/following events,
 * schedules, the toolkit EPG, NVOD services, and failure reasons, with answers arriving
 * asynchronously on the got queue. The helpers at the end encode EIT sections, events and
 * descriptors byte by byte.
 */
package com.galnovan.idtv.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galnovan.idtv.IdtvManager;
import com.galnovan.idtv.dmx.Demux;
import com.galnovan.idtv.nvod.IdtvNvod;
import com.galnovan.idtv.nvod.NvodRefService;
import com.galnovan.idtv.nvod.NvodTShiftedService;
import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.ServiceImp;
import com.galnovan.idtv.tuner.TunerManager;

import device.TsWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.davic.net.dvb.DvbLocator;
import org.ixnelix.broadcast.dvb.si.SIDatabase;
import org.ixnelix.broadcast.dvb.si.SIEvent;
import org.ixnelix.broadcast.dvb.si.SIFailureRetrieveEvent;
import org.ixnelix.broadcast.dvb.si.SIRequest;
import org.ixnelix.broadcast.dvb.si.SIRetrieveEvent;
import org.ixnelix.broadcast.dvb.si.SISuccessRetrieveEvent;
import org.ixnelix.broadcast.dvb.tuning.DvbcTuningParameters;
import org.ixnelix.toolkit.epg.EPGManager;
import org.ixnelix.toolkit.epg.ProgramEvent;
import org.ixnelix.toolkit.epg.ProgramService;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpgTest {
	/**
	 * The class-wide folder holds the saved list, which start rewrites before each test.
	 */
	@ClassRule
	public static TemporaryFolder data = new TemporaryFolder();

	/**
	 * Each test gets a fresh folder for its stream file.
	 */
	@Rule
	public TemporaryFolder streams = new TemporaryFolder();

	/**
	 * The saved channel list: TS 2 at 474 MHz, 0x65 with EIT, 0x66 without, 0x68 with a present event
	 * only, NVOD 0x70 and its 0x71; TS 3 at 482 MHz, 0x67.
	 */
	static final String SAVED = "<idtvdb><id>1</id><name>net</name><nit_version>0</nit_version>"
			+ "<service_cnt>6</service_cnt><tsarray length=\"2\"><ts><tsid>201da</tsid><onid>0001</onid>"
			+ "<tuneparam delivtype=\"1\"><freqKHz>474000</freqKHz><symKHz>6875</symKHz><qamApp>3</qamApp>"
			+ "</tuneparam><srvarray length=\"5\">" + srv(0x65, "One", 1, "") + srv(0x66, "Two", 1, "")
			+ srv(0x68, "Four", 1, "") + srv(0x70, "Movies", 4, "")
			+ srv(0x71, "Movies 1", 5, "<ref_service_id>0070</ref_service_id>")
			+ "</srvarray></ts><ts><tsid>301e2</tsid><onid>0001</onid><tuneparam delivtype=\"1\"><freqKHz>482000"
			+ "</freqKHz><symKHz>6875</symKHz><qamApp>3</qamApp></tuneparam><srvarray length=\"1\">"
			+ srv(0x67, "Three", 1, "") + "</srvarray></ts></tsarray></idtvdb>\n";

	/**
	 * Builds one srv element, writing the id as four hex digits: 0x65 becomes 0065. The more text
	 * is appended last, as with the ref_service_id of the time-shifted service.
	 */
	static String srv(int id, String name, int type, String more) {
		return String.format("<srv><service_id>%04x</service_id><pcrpid>1fff</pcrpid><pmtversion>0</pmtversion>"
				+ "<pmtpid>0050</pmtpid><name>%s</name><type>%d</type><free_ca>0</free_ca><insdt>1</insdt>%s</srv>",
				id, name, type, more);
	}

	/**
	 * Event times are set relative to this second count, so "already ended" and "inside the
	 * window" hold whenever the test runs. Times times 1000 are the millisecond values the API's
	 * Dates carry.
	 */
	final long now = System.currentTimeMillis() / 1000;

	/**
	 * Every SI listener here is got::add, so answers posted from request threads are collected
	 * here and awaited with poll timeouts.
	 */
	final BlockingQueue<SIRetrieveEvent> got = new LinkedBlockingQueue<SIRetrieveEvent>();

	@Before
	public void start() throws Exception {
		// Written before mwPreInit and resourceInit, so the list is in place when they run.
		Files.write(new File(data.getRoot(), "idtv-0-0.xml").toPath(), SAVED.getBytes("UTF-8"));
		IdtvManager.mwPreInit(data.getRoot().getPath() + "/");
		assertTrue(IdtvManager.resourceInit());
		System.setProperty("txporting.streams", streams.getRoot().getPath());
		// Service 0x65 gets present event 1 (started 10 minutes ago) and following event 2 in
		// table 0x4E. Schedule tables 0x50 and 0x51 carry events 9 (already ended), 2, 3 and 4,
		// and last table id 0x51 says the schedule spans both tables. Service 0x68 has only a
		// present section, 0x66 has none, and 0x70/0x71 carry the NVOD reference events and the
		// time-shifted showings that point back at them. The 0x61 section is built for TS 3.
		new TsWriter()
				.add(0x12, eit(0x4E, 0x65, 0, 1, 0x4E, event(1, now - 600, 3600, 4, true, shortEvent("News", "Today"))))
				.add(0x12, eit(0x4E, 0x65, 1, 1, 0x4E, event(2, now + 3000, 1800, 1, false, shortEvent("Film", "Late"))))
				.add(0x12, eit(0x50, 0x65, 0, 1, 0x51, event(9, now - 7200, 3600, 1, false, shortEvent("Old show", "")),
						event(2, now + 3000, 1800, 1, false, shortEvent("Film", "Late"))))
				.add(0x12, eit(0x50, 0x65, 1, 1, 0x51, event(3, now + 4800, 1800, 1, false, shortEvent("Late film", ""))))
				.add(0x12, eit(0x51, 0x65, 0, 0, 0x51, event(4, now + 86400, 3600, 1, false, shortEvent("Tomorrow", ""))))
				.add(0x12, eit(3, 0x61, 0x67, 0, 0, 0x61, event(5, now + 86400, 3600, 1, false, shortEvent("Elsewhere", ""))))
				.add(0x12, eit(0x4E, 0x68, 0, 0, 0x4E, event(6, now - 60, 600, 4, false, shortEvent("Late news", ""))))
				.add(0x12, eit(0x4E, 0x70, 0, 1, 0x4E, event(0x10, now - 300, 5400, 4, false, shortEvent("Movie", ""))))
				.add(0x12, eit(0x4E, 0x70, 1, 1, 0x4E, event(0x11, now + 5100, 1800, 1, false, shortEvent("Cartoon", ""))))
				.add(0x12, eit(0x50, 0x71, 0, 0, 0x50, event(0x21, now + 1200, 5400, 1, false, tshifted(0x70, 0x10)),
						event(0x22, now + 7200, 1800, 1, false, tshifted(0x70, 0x11))))
				.write(streams.getRoot(), 474);
		// Tuning comes after the stream is written, so that stream is what tuner 0 carries from
		// here on.
		TunerManager.getInstance().getByIndex(0).tune(new DvbcTuningParameters(474000, 3, 6875), 0);
	}

	@After
	public void stop() {
		// Force-terminating after each test lets the next test's start call resourceInit again.
		IdtvManager.resourceForceTerm();
	}

	@Test
	public void presentAndFollowingEventsOfAService() throws Exception {
		ServiceImp one = service(0x65);
		// Both requests share one listener, so the app data "p" or "f" tells their answers apart,
		// whichever order they arrive in.
		one.retrievePresentEvent("p", got::add, null);
		one.retrieveFollowingEvent("f", got::add, null);
		SIEvent[] pf = new SIEvent[2];
		for (int i = 0; i < 2; i++) {
			SISuccessRetrieveEvent e = (SISuccessRetrieveEvent) got.poll(5, TimeUnit.SECONDS);
			pf["p".equals(e.getAppData()) ? 0 : 1] = (SIEvent) e.getResult()[0];
		}
		assertEquals("News", pf[0].getEventName());
		assertEquals("Today", pf[0].getEventDescription());
		// Start times are whole seconds from the BCD encoding, returned as millisecond Dates: (now
		// - 600) * 1000.
		assertEquals((now - 600) * 1000, pf[0].getStartTime().getTime());
		assertEquals(3600, pf[0].getDuration());
		assertEquals(4, pf[0].getRunningStatus());
		// Event 1 was built with freeCa true, which sets bit 0x10 of its byte 10.
		assertTrue(pf[0].getFreeCAMode());
		assertEquals("Film", pf[1].getEventName());
		assertEquals(1, pf[1].getRunningStatus());
		assertEquals(false, pf[1].getFreeCAMode());
		// Events report the first SI database as their origin.
		assertSame(SIDatabase.getDatabase()[0], pf[0].getSIDatabase());
	}

	@Test
	public void theScheduleAnswersTheEventsStillToComeWithinItsWindowOnceComplete() throws Exception {
		ServiceImp one = service(0x65);
		// The window runs from the epoch to two days ahead, so it covers every event of 0x65.
		one.retrieveScheduledEvents((short) 0, "s", got::add, null, new Date(0), new Date((now + 2 * 86400) * 1000));
		// each post lists all the events held so far; sections may come in while the first is made
		SISuccessRetrieveEvent e;
		do
			e = (SISuccessRetrieveEvent) got.poll(10, TimeUnit.SECONDS);
		while (e.getResult().length < 3);
		// the event that has already ended is left out
		assertEquals(List.of(2, 3, 4), eventIds(e));
		// complete: the request has ended, so the service takes a new one (else it runs ~88 s);
		// the film ends before its window opens, tomorrow's event starts after it closes
		SIRequest again = null;
		// The call gives null while the earlier request still runs, so it is retried every 100 ms
		// for up to 3 s. Window now+5000 to now+7200: event 2 ends at now+4800, event 3 runs from
		// now+4800 to now+6600, and event 4 starts at now+86400, so only 3 falls inside.
		for (int i = 0; i < 30 && again == null; i++) {
			Thread.sleep(100);
			again = one.retrieveScheduledEvents((short) 0, "s", got::add, null, new Date((now + 5000) * 1000),
					new Date((now + 7200) * 1000));
		}
		assertNotNull(again);
		assertEquals(List.of(3), eventIds((SISuccessRetrieveEvent) got.poll(5, TimeUnit.SECONDS)));
	}

	@Test
	public void theToolkitEpgGivesTheEventsTheFilterAccepts() throws Exception {
		EPGManager manager = new EPGManager(0);
		manager.start();
		ProgramService one = null, three = null;
		// Services are matched by the service id of their DVB locator.
		for (ProgramService ps : manager.listProgramServices())
			if (((DvbLocator) ps.getDvbLocator()).getServiceId() == 0x65)
				one = ps;
			else if (((DvbLocator) ps.getDvbLocator()).getServiceId() == 0x67)
				three = ps;
		ProgramEvent[] all = null, other = null;
		// getProgramEvents gives null until the EPG holds the service's events, so both services
		// are polled for up to 5 s.
		for (int i = 0; i < 50 && (all == null || other == null); i++) {
			Thread.sleep(100);
			all = one.getProgramEvents(null);
			other = three.getProgramEvents(null);
		}
		// the event that has already ended is left out
		assertEquals(3, all.length);
		// Of 9, 2, 3 and 4, the remaining three come in start order, with Tomorrow (now+86400)
		// last.
		assertEquals("Tomorrow", all[2].getTitle());
		// The filter keeps titles ending in "ilm": Film (event 2) and Late film (event 3), in
		// start order.
		ProgramEvent[] films = one.getProgramEvents(e -> e.getTitle().endsWith("ilm"));
		assertEquals(2, films.length);
		assertEquals("Late film", films[1].getTitle());
		assertEquals((now + 4800) * 1000, films[1].getBeginDate().getTime());
		assertEquals(1800, films[1].getDuration());
		// The event's locator carries its EIT event id, 3.
		assertEquals(3, films[1].getDvbLocator().getEventId());
		// a later sub-table of another stream's schedule (0x61) is filed under that stream
		assertEquals("Elsewhere", other[0].getTitle());
		// stopped, it releases its demux, so a start after it does not leave a second one running
		Demux dmx = manager.getToolkitEPG().dmx;
		manager.stop();
		assertEquals(Demux.STATUS_IDLE, dmx.getStatus());
	}

	@Test
	public void nvodReferenceAndTimeShiftedServicesAndTheirEvents() throws Exception {
		// The saved list gives 0x70 type 4 and 0x71 type 5 with ref_service_id 0070, which is how
		// the two are paired here.
		IdtvNvod nvod = IdtvNvod.get(0);
		NvodRefService[] refs = nvod.getRefServices();
		assertEquals(1, refs.length);
		assertEquals(0x70, refs[0].getServiceID());
		NvodTShiftedService shifted = refs[0].getTShiftedServices()[0];
		assertEquals(0x71, shifted.getServiceID());
		assertEquals(0x70, nvod.getRefServiceIdByTShiftedId(0x71));

		nvod.start();
		refs[0].retrievePresentEvent("p", got::add, null);
		SIEvent present = (SIEvent) ((SISuccessRetrieveEvent) got.poll(5, TimeUnit.SECONDS)).getResult()[0];
		assertEquals("Movie", present.getEventName());
		assertSame(SIDatabase.getDatabase()[0], present.getSIDatabase());
		refs[0].retrieveFollowingEvent("f", got::add, null);
		SIEvent following = (SIEvent) ((SISuccessRetrieveEvent) got.poll(5, TimeUnit.SECONDS)).getResult()[0];
		assertEquals("Cartoon", following.getEventName());

		// the showings of the present event on the time-shifted service
		shifted.setRefEvent(present);
		// No window is given, so the reference event alone narrows the answer.
		shifted.retrieveScheduledEvents((short) 0, "s", got::add, null, null, null);
		assertEquals(List.of(0x21), eventIds((SISuccessRetrieveEvent) got.poll(5, TimeUnit.SECONDS)));
		nvod.stop();
		// a second stop does nothing
		nvod.stop();
	}

	@Test
	public void aServiceWithoutEitOrAFollowingEventFailsAsDataUnavailable() throws Exception {
		ServiceImp two = service(0x66);
		two.retrievePresentEvent("p", got::add, null);
		two.retrieveFollowingEvent("f", got::add, null);
		List<Object> appData = new ArrayList<Object>();
		// The two failures may come in either order, so their app data is gathered and checked as
		// a set.
		for (int i = 0; i < 2; i++) {
			SIFailureRetrieveEvent e = (SIFailureRetrieveEvent) got.poll(6, TimeUnit.SECONDS);
			assertEquals("data unavailable", e.getReason().toString());
			appData.add(e.getAppData());
		}
		assertTrue(appData.containsAll(List.of("p", "f")));
		// a p/f with a present event only: the following request fails, not succeeds with null
		service(0x68).retrieveFollowingEvent("f", got::add, null);
		assertEquals("data unavailable", ((SIFailureRetrieveEvent) got.poll(6, TimeUnit.SECONDS)).getReason().toString());
	}

	@Test
	public void cancelledRequestsFailAsCancelled() throws Exception {
		ServiceImp two = service(0x66);
		// The request is cancelled straight after it is made, and the listener still receives a
		// failure, with reason canceled.
		two.retrievePresentEvent("p", got::add, null).cancelRequest();
		assertEquals("canceled", ((SIFailureRetrieveEvent) got.poll(6, TimeUnit.SECONDS)).getReason().toString());
		// The same holds for a schedule request, here with a window ending now.
		two.retrieveScheduledEvents((short) 0, "s", got::add, null, new Date(0), new Date()).cancelRequest();
		assertEquals("canceled", ((SIFailureRetrieveEvent) got.poll(6, TimeUnit.SECONDS)).getReason().toString());
	}

	/**
	 * Finds the service with that id in database 0's list, or null when none matches.
	 */
	static ServiceImp service(int id) {
		for (ServiceImp s : IdtvDatabase.get(0).listServices())
			if (s.getServiceID() == id)
				return s;
		return null;
	}

	/**
	 * Event ids of a successful answer in the order given, for comparing with List.of.
	 */
	static List<Integer> eventIds(SISuccessRetrieveEvent e) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object o : e.getResult())
			ids.add(((SIEvent) o).getEventID());
		return ids;
	}

	/** An EIT section of TS 2, network 1. */
	static byte[] eit(int table, int sid, int sec, int last, int lastTable, byte[]... events) {
		return eit(2, table, sid, sec, last, lastTable, events);
	}

	/** An EIT section of TS ts, network 1. */
	static byte[] eit(int ts, int table, int sid, int sec, int last, int lastTable, byte[]... events) {
		// The body follows the EIT header fields after the extension: transport stream id in two
		// bytes, original network id 1 in two bytes, segment last section number, last table id,
		// then the event loop. sid is passed to TsWriter.section together with the table, section
		// and last section numbers.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(ts >> 8);
		b.write(ts);
		b.write(0);
		b.write(1);
		b.write(last);
		b.write(lastTable);
		for (byte[] e : events)
			b.write(e, 0, e.length);
		return TsWriter.section(table, sid, 0, sec, last, b.toByteArray());
	}

	/**
	 * Encodes one EIT event: id, start as a 16-bit MJD plus BCD hh mm ss, duration in BCD, running
	 * status in the top three bits, free CA in bit 4, the length in the next byte, then the
	 * descriptor. Example: start 3723 gives day 0, MJD 40587, the epoch's MJD, and time 01 02 03.
	 * floorDiv keeps t non-negative. Only the low length byte is set, so a descriptor must stay
	 * under 256 bytes.
	 */
	static byte[] event(int id, long start, int duration, int running, boolean freeCa, byte[] descriptor) {
		long day = Math.floorDiv(start, 86400);
		int t = (int) (start - day * 86400);
		int mjd = (int) day + 40587;
		byte[] e = new byte[12 + descriptor.length];
		byte[] head = { (byte) (id >> 8), (byte) id, (byte) (mjd >> 8), (byte) mjd, bcd(t / 3600), bcd(t / 60 % 60),
				bcd(t % 60), bcd(duration / 3600), bcd(duration / 60 % 60), bcd(duration % 60),
				(byte) (running << 5 | (freeCa ? 0x10 : 0)), (byte) descriptor.length };
		System.arraycopy(head, 0, e, 0, 12);
		System.arraycopy(descriptor, 0, e, 12, descriptor.length);
		return e;
	}

	static byte[] shortEvent(String name, String text) {
		// A short event descriptor (tag 0x4D) with language "eng", then name and text, each behind
		// a one-byte length. Lengths come from String.length and bytes from getBytes, so names
		// must be single-byte characters.
		byte[] d = new byte[2 + 3 + 2 + name.length() + text.length()];
		d[0] = 0x4D;
		d[1] = (byte) (d.length - 2);
		System.arraycopy("eng".getBytes(), 0, d, 2, 3);
		d[5] = (byte) name.length();
		System.arraycopy(name.getBytes(), 0, d, 6, name.length());
		d[6 + name.length()] = (byte) text.length();
		System.arraycopy(text.getBytes(), 0, d, 7 + name.length(), text.length());
		return d;
	}

	static byte[] tshifted(int refService, int refEvent) {
		// Time-shifted event descriptor (tag 0x4F, length 4): reference service id, then reference
		// event id, both big-endian.
		return new byte[] { 0x4F, 4, (byte) (refService >> 8), (byte) refService, (byte) (refEvent >> 8), (byte) refEvent };
	}

	static byte bcd(int v) {
		// Packs 0 to 99 as two BCD digits, so 45 becomes 0x45. Larger values overflow the tens
		// nibble.
		return (byte) ((v / 10) << 4 | v % 10);
	}
}
