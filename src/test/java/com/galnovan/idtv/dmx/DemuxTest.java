/*
 * Writes a 474 MHz stream holding three sections on PID 0x11, tunes tuner 0 to it and opens a
 * section filter for table 0x42 with extension 5. The listener queues each event, with the tuned
 * parameters attached to each. The test expects the good section twice, then nothing after a
 * double release.
 */
package com.galnovan.idtv.dmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galnovan.idtv.tuner.TunerManager;

import device.TsWriter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ixnelix.broadcast.dvb.tuning.DvbcTuningParameters;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemuxTest {
	@Rule
	public TemporaryFolder streams = new TemporaryFolder();

	@Test
	public void deliversMatchingSectionsWithTheTunedParametersUntilReleased() throws Exception {
		byte[] wanted = TsWriter.section(0x42, 5, 0, 0, 0, new byte[] { 1, 2, 3 });
		byte[] bad = wanted.clone();
		// Flipping a bit at index 9 changes the bytes without recomputing the CRC, so the header
		// still matches the filter but the section must be dropped.
		bad[9] ^= 1;
		new TsWriter().add(0x11, TsWriter.section(0x42, 6, 0, 0, 0, new byte[] { 9 }))
				.add(0x11, bad).add(0x11, wanted).write(streams.getRoot(), 474);
		// The folder property is set before the tune, so the tune finds the stream just written
		// for 474.
		System.setProperty("txporting.streams", streams.getRoot().getPath());
		DvbcTuningParameters tuned = new DvbcTuningParameters(474000, 3, 6875);
		TunerManager.getInstance().getByIndex(0).tune(tuned, 0);

		// Filter on tuner 0, PID 0x11, table 0x42, extension 5. The first section written has
		// extension 6, so it never matches.
		Demux dmx = new DemuxFactory().allocDemux(0, 0x11, (byte) 0x42, 5);
		BlockingQueue<DemuxEvent> events = new LinkedBlockingQueue<DemuxEvent>();
		Object sender = new Object();
		dmx.registerListener(sender, (s, e) -> {
			assertSame(sender, s);
			events.add(e);
		});
		assertTrue(dmx.control(Demux.ACTION_START));

		DemuxEvent e = events.poll(5, TimeUnit.SECONDS);
		assertEquals(Demux.EVENT_DATA_READY, e.getType());
		assertEquals(java.util.Arrays.toString(wanted), java.util.Arrays.toString(e.getData()));
		assertEquals(tuned, e.getTuningParameters());
		// the carousel repeats the section, never the other service's one or the one with a bad CRC
		DemuxEvent again = events.poll(5, TimeUnit.SECONDS);
		assertEquals(java.util.Arrays.toString(wanted), java.util.Arrays.toString(again.getData()));

		dmx.release();
		// A second release on an already released demux throws nothing.
		dmx.release();
		// The sleep lets any delivery already under way land before the queue is cleared. The
		// empty 200 ms poll then shows that delivery has stopped.
		Thread.sleep(100);
		events.clear();
		assertNull(events.poll(200, TimeUnit.MILLISECONDS));
	}
}
