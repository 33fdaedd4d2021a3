/*
 * Checks that Clock reads the date and time of a TDT from the stream of the tuned frequency, hands
 * the callback the UTC epoch milliseconds, and that term() drops reads still waiting. Before each
 * test, tuner 0 is tuned to 474000 kHz with the stream folder set to a fresh temporary folder, and
 * each test writes its TDT there with writeTdt.
 */
package com.galnovan.idtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import device.TsWriter;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ixnelix.broadcast.dvb.tuning.DvbcTuningParameters;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.galnovan.idtv.tuner.TunerManager;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {
	@Rule
	public TemporaryFolder streams = new TemporaryFolder();

	final BlockingQueue<Long> set = new LinkedBlockingQueue<Long>();

	/**
	 * The default zone from before any test, put back after each one because TimeZone.setDefault
	 * changes it for the whole JVM.
	 */
	final TimeZone zone = TimeZone.getDefault();

	@Before
	public void tune() {
		System.setProperty("txporting.streams", streams.getRoot().getPath());
		TunerManager.getInstance().getByIndex(0).tune(new DvbcTuningParameters(474000, 3, 6875), 0);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** A TDT (PID 0x14, table 0x70) carrying t as MJD and BCD. */
	static void writeTdt(java.io.File dir, ZonedDateTime t) throws Exception {
		// Epoch day 0 (1970-01-01) is MJD 40587, so the date goes out as that sum, high byte
		// first; the time fields follow as two-digit BCD.
		int mjd = (int) (t.toLocalDate().toEpochDay() + 40587);
		new TsWriter().add(0x14, TsWriter.shortSection(0x70, new byte[] { (byte) (mjd >> 8), (byte) mjd,
				bcd(t.getHour()), bcd(t.getMinute()), bcd(t.getSecond()) })).write(dir, 474);
	}

	static byte bcd(int v) {
		// Tens go in the high nibble and units in the low one, so 34 becomes 0x34 and 56 becomes
		// 0x56; v must lie in 0 to 99.
		return (byte) ((v / 10) << 4 | v % 10);
	}

	@Test
	public void setsTheClockToTheUtcTimeOfTheTdt() throws Exception {
		// a zone in summer time: the TDT's time is UTC whatever the zone
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		ZonedDateTime t = ZonedDateTime.of(LocalDate.of(2026, 7, 15).atTime(12, 34, 56), ZoneOffset.UTC);
		writeTdt(streams.getRoot(), t);

		Clock.setClockFromTDT(ms -> set.add(ms));
		assertEquals(t.toInstant().toEpochMilli(), (long) set.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void termReleasesTheFiltersOfTdtReadsThatNeverCame() throws Exception {
		Clock.setClockFromTDT(ms -> set.add(ms));
		// a second read replaces the one still pending
		Clock.setClockFromTDT(ms -> set.add(ms));
		// No TDT has been written yet, so neither read can answer.
		assertNull(set.poll(300, TimeUnit.MILLISECONDS));
		Clock.term();
		writeTdt(streams.getRoot(), ZonedDateTime.now(ZoneOffset.UTC));
		// The test expects the filters released by term(), so the TDT written now reaches neither
		// callback.
		assertNull(set.poll(1, TimeUnit.SECONDS));
	}
}
