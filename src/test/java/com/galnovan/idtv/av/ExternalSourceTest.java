/*
 * Checks startByExternalSource on a tuned stream with no saved channel list. Given only a service
 * ID, the player finds the PMT through the PAT; given PIDs and types, it plays them directly. The
 * broadcast and the decoder lookup come from DtvAvProxyTest, the decoder being the one open after
 * init, and every player event is queued for expect().
 */
package com.galnovan.idtv.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galnovan.idtv.DtvExternalSource;
import com.galnovan.idtv.DtvPlayer;
import com.galnovan.idtv.DtvPlayerEvent;
import com.galnovan.idtv.IdtvManager;
import com.galnovan.idtv.Stream;

import device.ShadowTxPortingDtvAv;
import device.ShadowTxPortingDtvAv.Decoder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.ixnelix.broadcast.dvb.tuning.DvbcTuningParameters;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plays from tuning parameters with no channel list; no start() runs in this class. */
@RunWith(RobolectricTestRunner.class)
public class ExternalSourceTest {
	@ClassRule
	public static TemporaryFolder streams = new TemporaryFolder();

	/**
	 * The same tuning as the stream file written for 474.
	 */
	final DvbcTuningParameters params = new DvbcTuningParameters(474000, 3, 6875);

	final BlockingQueue<DtvPlayerEvent> events = new LinkedBlockingQueue<DtvPlayerEvent>();

	DtvPlayer player;

	Decoder decoder;

	@Before
	public void start() throws Exception {
		DtvAvProxyTest.writeBroadcast(streams.getRoot());
		System.setProperty("txporting.streams", streams.getRoot().getPath());
		ShadowTxPortingDtvAv.reset();
		// No channel list is written to this folder, so init starts without one.
		IdtvManager.mwPreInit(streams.getRoot().getPath() + "/");
		assertTrue(IdtvManager.resourceInit());
		player = IdtvManager.getInstance().getDtvPlayer();
		player.addListener(events::add);
		decoder = DtvAvProxyTest.decoder();
	}

	@After
	public void term() {
		IdtvManager.resourceForceTerm();
	}

	void expect(int type, int reason) throws InterruptedException {
		DtvPlayerEvent e = events.poll(10, TimeUnit.SECONDS);
		assertEquals(type, e.getType());
		assertEquals(reason, e.getReason());
	}

	@Test
	public void playsTheServiceFoundThroughThePatOrTheGivenPidsAndStops() throws Exception {
		player.startByExternalSource(new DtvExternalSource(params, 0x65));
		// The PIDs and types come from the PMT of 0x65 on PID 0x50, using its first audio stream.
		expect(DtvPlayerEvent.TYPE_START, DtvPlayerEvent.REASON_UNKNOWN);
		assertTrue(decoder.playing);
		assertEquals(0x101, decoder.vidPid);
		assertEquals(0x102, decoder.audPid);
		assertEquals(0x100, decoder.pcrPid);
		assertEquals(Stream.VIDEO_STREAM_MPEG2, decoder.vidType);
		assertEquals(Stream.AUDIO_STREAM_MPEG1, decoder.audType);
		player.stop();
		assertFalse(decoder.playing);
		expect(DtvPlayerEvent.TYPE_STOP, DtvPlayerEvent.REASON_UNKNOWN);

		// Video 0x201 as H.264, audio 0x202 as AC3 and PCR 0x200, none of which is in the written
		// PMT.
		player.startByExternalSource(new DtvExternalSource(params, 0x201, Stream.VIDEO_STREAM_H264, 0x202,
				Stream.AUDIO_STREAM_AC3, 0x200));
		assertEquals(0x201, decoder.vidPid);
		assertEquals(Stream.AUDIO_STREAM_AC3, decoder.audType);
		expect(DtvPlayerEvent.TYPE_START, DtvPlayerEvent.REASON_UNKNOWN);
		player.stop();
		expect(DtvPlayerEvent.TYPE_STOP, DtvPlayerEvent.REASON_UNKNOWN);
	}

	@Test
	public void failsForAServiceNotInThePatOrWhosePmtNeverComes() throws Exception {
		// 0x99 is not in the PAT; 0x66 is, but nothing is written on its PMT PID 0x51.
		for (int sid : new int[] { 0x99, 0x66 }) {
			player.startByExternalSource(new DtvExternalSource(params, sid));
			// Both end in a failure with the external-source SI reason, and the decoder is not
			// playing.
			expect(DtvPlayerEvent.TYPE_FAIL, DtvPlayerEvent.REASON_EXTERNAL_SOURCE_SI_FAIL);
			assertFalse(decoder.playing);
			// Stopping after a failure still sends TYPE_STOP, which is taken off the queue here so
			// the next round starts from an empty queue.
			player.stop();
			expect(DtvPlayerEvent.TYPE_STOP, DtvPlayerEvent.REASON_UNKNOWN);
		}
	}
}
