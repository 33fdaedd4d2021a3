/*
 * Drives over-the-air mail reception end to end. Each test writes a 474 MHz stream holding a CAT
 * and EMM sections, then plays the one saved service or an external source. Before each test,
 * start initialises the middleware on a temporary folder, removes idtvOTA.xml and sets the region
 * code to 3. restart then releases any previous OTA instance, registers the events queue and
 * starts reception. Loader and chip id come from txporting system properties. The OTAEvents
 * received and the ids kept in IdtvOTA.emailIds are what the tests check.
 */
package com.galnovan.idtv.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnovan.DCASManager.DCASConfig;
import com.galnovan.idtv.DtvExternalSource;
import com.galnovan.idtv.DtvPlayer;
import com.galnovan.idtv.IdtvManager;
import com.galnovan.idtv.Stream;
import com.galnovan.idtv.si.IdtvDatabase;

import device.TsWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.ixnelix.broadcast.dvb.tuning.DvbcTuningParameters;
import org.ixnelix.system.ota.OTAEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mails received while playing service 0x65 of the saved channel list, at 474 MHz; the box is number 1. */
@RunWith(RobolectricTestRunner.class)
public class IdtvOTATest {
	/**
	 * One folder per class holds the saved list, the kept-id file and the stream file.
	 */
	@ClassRule
	public static TemporaryFolder data = new TemporaryFolder();

	static final String SAVED = "<idtvdb><id>1</id><name>net</name><nit_version>0</nit_version><service_cnt>1</service_cnt>"
			+ "<tsarray length=\"1\"><ts><tsid>2</tsid><onid>0001</onid><tuneparam delivtype=\"1\"><freqKHz>474000"
			+ "</freqKHz><symKHz>6875</symKHz><qamApp>3</qamApp></tuneparam><srvarray length=\"1\"><srv><service_id>65"
			+ "</service_id><pcrpid>100</pcrpid><pmtversion>0</pmtversion><pmtpid>50</pmtpid><type>1</type><free_ca>0"
			+ "</free_ca><insdt>1</insdt><audesarray length=\"1\"><es><pid>102</pid><type>"
			+ Integer.toHexString(Stream.AUDIO_STREAM_MPEG1) + "</type><component_id>0</component_id></es></audesarray>"
			+ "</srv></srvarray></ts></tsarray></idtvdb>";

	/**
	 * All 32 address bits set, used as the address of mails that every box here takes.
	 */
	static final int ALL = 0xffffffff;

	/**
	 * The kept-id file, deleted in start so each test begins with no kept ids unless it writes
	 * one.
	 */
	static File kept;

	final BlockingQueue<OTAEvent> events = new LinkedBlockingQueue<OTAEvent>();

	DtvPlayer player;

	IdtvOTA ota;

	@Before
	public void start() throws Exception {
		IdtvManager.mwPreInit(data.getRoot().getPath() + "/");
		kept = new File(data.getRoot(), "idtvOTA.xml");
		kept.delete();
		// The dcasmanager folder is made so that dlconfig.xml can be written under it.
		new File(data.getRoot(), "dcasmanager").mkdir();
		Files.write(new File(data.getRoot(), "idtv-0-0.xml").toPath(), SAVED.getBytes("UTF-8"));
		// The stream folder is the class folder, so the 474.ts that broadcast writes is what
		// tuning to 474 MHz plays.
		System.setProperty("txporting.streams", data.getRoot().getPath());
		// Cleared so values set by an earlier test do not carry over.
		System.clearProperty("txporting.chipid");
		System.clearProperty("txporting.loader");
		// The region code is a static field, so it is reset before each init.
		IdtvOTA.RegionCode = 3;
		assertTrue(IdtvManager.resourceInit());
		player = IdtvManager.getInstance().getDtvPlayer();
		restart();
	}

	@After
	public void term() {
		ota.release();
		IdtvManager.resourceForceTerm();
	}

	/**
	 * The tests call this after writing idtvOTA.xml, and the ids and region read back show the new
	 * instance loads that file.
	 */
	void restart() {
		if (ota != null)
			ota.release();
		ota = IdtvOTA.getInstance();
		ota.addOTAEventListener(events::add);
		ota.startOTA();
	}

	void play() throws Exception {
		player.setSourceByDvbLocator(IdtvDatabase.get(0).listServices()[0].getDvbLocator());
		player.start();
	}

	/** Sends the CAT (a private descriptor of length 0, then CA system ca on EMM PID 0x123) and the EMMs on 0x123. */
	static void broadcast(int ca, byte[]... emms) throws Exception {
		// In the CAT (table 1, extension 0xffff), the bytes 0xe1 0x23 are PID 0x123 with the three
		// reserved bits set.
		TsWriter ts = new TsWriter().add(1, TsWriter.section(1, 0xffff, 0, 0, 0, new byte[] { (byte) 0x80, 0, 9, 4,
				(byte) (ca >> 8), (byte) ca, (byte) 0xe1, 0x23 }));
		for (byte[] emm : emms)
			ts.add(0x123, emm);
		// The stream is written to a new folder and then moved over 474.ts atomically, so a reader
		// never meets a half-written file. REPLACE_EXISTING lets a later broadcast swap the stream
		// while it plays.
		Files.move(ts.write(data.newFolder(), 474).toPath(), new File(data.getRoot(), "474.ts").toPath(),
				StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** An EMM of table tid to address addr from provider 1 carrying cmd, then 4 bytes in place of a CRC. */
	static byte[] emm(int tid, int addr, byte[] cmd) {
		// Address big-endian in bytes 0 to 3 (0xffff0009 gives ff ff 00 09), bytes 4 and 5 zero,
		// provider 1 at byte 6, cmd from byte 7, then four zero bytes.
		byte[] body = new byte[7 + cmd.length + 4];
		body[0] = (byte) (addr >> 24);
		body[1] = (byte) (addr >> 16);
		body[2] = (byte) (addr >> 8);
		body[3] = (byte) addr;
		body[6] = 1;
		System.arraycopy(cmd, 0, body, 7, cmd.length);
		return TsWriter.shortSection(tid, body);
	}

	/** The mail commands of id, one a page: a single page, or title and content cut in pages of 45 bytes. */
	static byte[][] mail(int id, int priority, int pages, String title, String content) {
		byte[] t = title.getBytes(), c = content.getBytes();
		// A single page holds exactly the title and content with their length bytes. Several pages
		// share one 45-byte-per-page layout, and the text must fit in pages * 45 bytes. paged
		// needs 2 + 18 + 63 = 83 bytes, more than two pages of 90.
		int size = pages == 1 ? 2 + t.length + c.length : 45;
		byte[] all = new byte[pages * size];
		all[0] = (byte) t.length;
		System.arraycopy(t, 0, all, 1, t.length);
		all[1 + t.length] = (byte) c.length;
		System.arraycopy(c, 0, all, 2 + t.length, c.length);
		byte[][] out = new byte[pages][];
		for (int i = 0; i < pages; i++) {
			// Each command has byte 0 set to 6 and byte 1 holding the length that follows (7 +
			// size). The id is in byte 3, priority in 6, page count in 7 and page index in 8, then
			// this page's slice.
			out[i] = new byte[9 + size];
			out[i][0] = 6;
			out[i][1] = (byte) (7 + size);
			out[i][3] = (byte) id;
			out[i][6] = (byte) priority;
			out[i][7] = (byte) pages;
			out[i][8] = (byte) i;
			System.arraycopy(all, i * size, out[i], 9, size);
		}
		return out;
	}

	/** A one-page upgrade mail. */
	static byte[] upgrade(int id) {
		return mail(id, 1, 1, "../../new", "loader")[0];
	}

	/** An upgrade mail in three pages. */
	static byte[][] paged(int id) {
		return mail(id, 1, 3, "../../new software", "a loader descriptor long enough to take three pages of 45 bytes");
	}

	/** Takes an event of each type in turn, then no other. */
	void expect(int... types) throws InterruptedException {
		for (int type : types)
			assertEquals(type, events.poll(10, TimeUnit.SECONDS).getType());
		assertNull(events.poll(100, TimeUnit.MILLISECONDS));
	}

	/**
	 * Lists the kept ids in order, with ? for any from a provider other than 1, e.g. [5, 6, 7].
	 */
	static String ids() {
		return IdtvOTA.emailIds.stream().map(i -> i.getuProvID() == 1 ? "" + i.getuMsgID() : "?")
				.collect(Collectors.toList()).toString();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Waits up to 500 × 20 ms = 10 s and returns either way. The assertion that follows
		// reports a timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
			Thread.sleep(20);
	}

	@Test
	public void startsWithTheChipsBoxNumberAndTheKeptIdsAndRegionAndReleaseLetsGo() throws Exception {
		// The chip id ends in 102, matching the personal address 0x102 of the mail below, which is
		// taken.
		System.setProperty("txporting.chipid", "0000000000000102");
		// A kept file with id 5 and region 9, which restart loads in place of the region 3 set in
		// start.
		Files.writeString(kept.toPath(), "<OTAEmailIds RegionCode=\"9\"><OTAEmailId><uProvID>1</uProvID><uMsgID>5"
				+ "</uMsgID></OTAEmailId></OTAEmailIds>");
		System.setProperty("txporting.loader", "3");
		restart();
		assertEquals("[5]", ids());
		assertEquals(9, IdtvOTA.RegionCode);

		// A personal mail to 0x102 and a mail to 0xffff0009, whose low part matches the loaded
		// region 9. Both are taken.
		broadcast(0x4adb, emm(0x8c, 0x102, upgrade(6)), emm(0x85, 0xffff0009, upgrade(7)));
		play();
		expect(0, 0);
		assertEquals("[5, 6, 7]", ids());

		// After release, mail 8 is broadcast and played for a second, and the ids stay unchanged,
		// so reception has ended.
		ota.release();
		player.stop();
		broadcast(0x4adb, emm(0x85, ALL, upgrade(8)));
		player.start();
		Thread.sleep(1000);
		assertEquals("[5, 6, 7]", ids());
	}

	@Test
	public void upgradeMailsOfOneOrSeveralPagesEndInTheLoadersEventToEveryListener() throws Exception {
		// The same queue is registered twice, so each event arrives twice: four events for two
		// upgrade mails.
		ota.addOTAEventListener(events::add);
		byte[][] paged = paged(2);
		System.setProperty("txporting.loader", "2");
		// Mail 2's pages arrive in the order 2, 0, 1 and still join into one mail.
		broadcast(0x4c00, emm(0x85, ALL, upgrade(1)), emm(0x85, ALL, paged[2]), emm(0x85, ALL, paged[0]),
				emm(0x85, ALL, paged[1]));
		play();
		expect(1, 1, 1, 1);
		assertEquals("[1, 2]", ids());

		System.setProperty("txporting.loader", "3");
		// With loader 3, the same kind of mail gives type 0 events where loader 2 gave type 1.
		broadcast(0x4c00, emm(0x85, ALL, upgrade(3)));
		expect(0, 0);

		System.setProperty("txporting.loader", "6");
		// neither another mail nor a second upgrade mail tells of anything
		broadcast(0x4c00, emm(0x85, ALL, mail(4, 1, 1, "news", "")[0]), emm(0x85, ALL, upgrade(5)));
		// Mail 4, titled news, is not kept, while mail 5 is kept without an event. Waiting on the
		// ids is the only sign the stream was read.
		await(() -> ids().equals("[1, 2, 3, 5]"));
		expect();
		assertEquals("[1, 2, 3, 5]", ids());
	}

	@Test
	public void aDownloadServerMailWritesTheConfigDCASConfigReads() throws Exception {
		String config = "<c><server addr=\"10.0.0.9\" port=\"8080\"/><sync path=\"/apps.xml\"/></c>";
		File dlconfig = new File(data.getRoot(), "dcasmanager/dlconfig.xml");
		// The title ../../dl carries the config as content, and the content ends up in
		// dlconfig.xml.
		broadcast(0x4b00, emm(0x85, ALL, mail(1, 5, 1, "../../dl", config)[0]));
		play();
		// The config is single-byte text, so a file length equal to its character count means it
		// is fully written.
		await(() -> dlconfig.length() == config.length());
		assertEquals(config, Files.readString(dlconfig.toPath()));
		DCASConfig dcas = DCASConfig.getInstance();
		assertEquals("10.0.0.9", dcas.getServerAddr());
		assertEquals("8080", dcas.getServerPort());
		assertEquals("/apps.xml", dcas.getCasInfoPath());
		// This kind of mail raises no OTA event.
		expect();
	}

	@Test
	public void anUpdateUserInfoCommandMovesTheRegionCodeKeepsItAndMovesTheFilter() throws Exception {
		System.setProperty("txporting.loader", "3");
		// a personal mail tells that every filter is open
		broadcast(0x4adb, emm(0x8c, 1, upgrade(1)));
		play();
		expect(0);
		// region code item (type 1, 2 bytes) = 7
		broadcast(0x4adb, emm(0x85, ALL, new byte[] { 3, 4, 1, 2, 0, 7 }));
		// The new region shows up in idtvOTA.xml as well as in the field.
		await(() -> read().contains("RegionCode=\"7\""));
		assertTrue(read().contains("RegionCode=\"7\""));
		assertEquals(7, IdtvOTA.RegionCode);
		// A mail to 0xffff0007 is taken after the change, so the filter now follows region 7.
		broadcast(0x4adb, emm(0x85, 0xffff0007, upgrade(2)));
		expect(0);
	}

	/**
	 * Wraps IOException so the read can run inside a BooleanSupplier.
	 */
	static String read() {
		try {
			return Files.readString(kept.toPath());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void mailIdsAreKeptAcrossRestartsDroppingTheOldestPastTheLimit() throws Exception {
		// 102 kept ids, 100 to 201.
		Files.writeString(kept.toPath(), "<OTAEmailIds RegionCode=\"3\">" + IntStream.range(100, 202)
				.mapToObj(i -> "<OTAEmailId><uProvID>1</uProvID><uMsgID>" + i + "</uMsgID></OTAEmailId>")
				.collect(Collectors.joining()) + "</OTAEmailIds>");
		restart();
		// The new id 7 leads, then 105 to 201: 103 ids trimmed to 98 by dropping 100 to 104.
		String after = IntStream.concat(IntStream.of(7), IntStream.range(105, 202)).boxed()
				.collect(Collectors.toList()).toString();
		System.setProperty("txporting.loader", "3");
		broadcast(0x4adb, emm(0x85, ALL, upgrade(7)));
		play();
		expect(0);
		// Restart reloads from the file, so the order and trimming checked are those written to
		// disk.
		restart();
		assertEquals(after, ids());
	}

	@Test
	public void aMailForAnotherBoxIsNotTaken() throws Exception {
		// 16-byte bitmaps, one bit per box from the most significant bit: 0x40 in byte 0 marks box
		// 1, 0x20 marks box 2.
		byte[] box1 = new byte[16], box2 = new byte[16];
		box1[0] = 0x40;
		box2[0] = 0x20;
		// personal mail to box 2, group mails to the group of boxes 0-127: box 2 only, then box 1
		broadcast(0x4adb, emm(0x8c, 2, upgrade(1)), emm(0x86, 0, concat(box2, upgrade(2))),
				emm(0x86, 0, concat(box1, upgrade(3))));
		play();
		await(() -> ids().equals("[3]"));
		// The extra 200 ms shows mails 1 and 2 were not taken later either.
		Thread.sleep(200);
		assertEquals("[3]", ids());
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	@Test
	public void aRepeatedMailAndAMailShortOfAPageAreNotTaken() throws Exception {
		System.setProperty("txporting.loader", "2");
		broadcast(0x4adb, emm(0x85, ALL, upgrade(1)));
		play();
		expect(1);
		byte[][] paged = paged(2);
		// Mail 1 repeated, pages 0 and 2 of mail 2 without page 1, then mail 3: only mail 3 raises
		// an event and joins the ids.
		broadcast(0x4adb, emm(0x85, ALL, upgrade(1)), emm(0x85, ALL, paged[0]), emm(0x85, ALL, paged[2]),
				emm(0x85, ALL, upgrade(3)));
		expect(1);
		assertEquals("[1, 3]", ids());
	}

	@Test
	public void aCatWithoutAKnownCaSystemStartsNoMailReception() throws Exception {
		System.setProperty("txporting.loader", "2");
		broadcast(0x1234, emm(0x85, ALL, upgrade(1)));
		play();
		// A one-second wait brings no event, and no id is kept.
		assertNull(events.poll(1, TimeUnit.SECONDS));
		assertEquals("[]", ids());
	}

	@Test
	public void mailsComeWhilePlayingAnExternalSource() throws Exception {
		System.setProperty("txporting.loader", "3");
		broadcast(0x4adb, emm(0x85, ALL, upgrade(1)));
		// The external source plays the same 474 MHz stream from given PIDs, without the saved
		// service.
		player.startByExternalSource(new DtvExternalSource(new DvbcTuningParameters(474000, 3, 6875), 0x101,
				Stream.VIDEO_STREAM_MPEG2, 0x102, Stream.AUDIO_STREAM_MPEG1, 0x100));
		expect(0);
	}
}
