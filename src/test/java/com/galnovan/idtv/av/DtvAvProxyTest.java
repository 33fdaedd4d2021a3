/*
 * Checks that the player, a DtvAvProxy, tunes and sets up the decoder shadow from a saved channel
 * list and a written broadcast. start() writes both into a temporary folder, clears the decoder
 * shadow and inits IdtvManager, after which the player has a decoder open. Every player event goes
 * to a queue that expect() reads. The tests cover playing a locator, choosing streams of a data
 * source, refusing unknown sources, closing a decoder replaced by another device type, and passing
 * video, audio and I-frame settings to the decoder.
 */
package com.galnovan.idtv.av;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galnovan.idtv.AudioStream;
import com.galnovan.idtv.DtvAudioControl;
import com.galnovan.idtv.DtvDataSource;
import com.galnovan.idtv.DtvPlayer;
import com.galnovan.idtv.DtvPlayerEvent;
import com.galnovan.idtv.DtvVideoControl;
import com.galnovan.idtv.IdtvManager;
import com.galnovan.idtv.InvalidDataSourceException;
import com.galnovan.idtv.Stream;
import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.ServiceImp;

import device.ShadowTxPortingDtvAv;
import device.ShadowTxPortingDtvAv.Decoder;
import device.ShadowTxPortingTuner;
import device.TsWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.davic.net.dvb.DvbLocator;
import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DtvAvProxyTest {
	@ClassRule
	public static TemporaryFolder data = new TemporaryFolder();

	/** Transport stream 2 at 474 MHz as the scan stores it: tsid (2 << 16) | 474. */
	static final int TSID = 2 << 16 | 474;

	/** Service 0x65 (video 0x101, audio 0x102 and 0x103) and 0x66 (its PMT PID 0x51 is never sent). */
	static final String SAVED = "<idtvdb><id>1</id><name>net</name><nit_version>0</nit_version>"
			+ "<service_cnt>2</service_cnt><tsarray length=\"1\"><ts><tsid>" + Integer.toHexString(TSID)
			+ "</tsid><onid>0001</onid><tuneparam delivtype=\"1\"><freqKHz>474000</freqKHz><symKHz>6875</symKHz>"
			+ "<qamApp>3</qamApp></tuneparam><srvarray length=\"2\">"
			+ srv(0x65, 0x100, 0x50, "<videsarray length=\"1\">" + es(0x101, Stream.VIDEO_STREAM_MPEG2)
					+ "</videsarray><audesarray length=\"2\">" + es(0x102, Stream.AUDIO_STREAM_MPEG1)
					+ es(0x103, Stream.AUDIO_STREAM_MPEG2) + "</audesarray>")
			+ srv(0x66, 0x200, 0x51, "<audesarray length=\"1\">" + es(0x202, Stream.AUDIO_STREAM_MPEG1)
					+ "</audesarray>")
			+ "</srvarray></ts></tsarray></idtvdb>";

	final BlockingQueue<DtvPlayerEvent> events = new LinkedBlockingQueue<DtvPlayerEvent>();

	DtvPlayer player;

	static String srv(int sid, int pcr, int pmt, String streams) {
		// All numbers go in hex, like the tsid of SAVED.
		return String.format("<srv><service_id>%x</service_id><pcrpid>%x</pcrpid><pmtversion>0</pmtversion>"
				+ "<pmtpid>%x</pmtpid><type>1</type><free_ca>0</free_ca><insdt>1</insdt>%s</srv>", sid, pcr, pmt,
				streams);
	}

	static String es(int pid, int type) {
		// type is a Stream constant, also written in hex.
		return String.format("<es><pid>%x</pid><type>%x</type><component_id>0</component_id></es>", pid, type);
	}

	/** PAT of services 0x65 (PMT 0x50) and 0x66 (PMT 0x51); PMT of 0x65: MPEG-2 video, two MPEG audios. */
	static void writeBroadcast(File dir) throws Exception {
		// PAT: table 0 with transport stream ID 2 and, for each program, its number and PMT PID
		// under three reserved bits (0xe050 gives 0x50). Then the PMT of 0x65 on PID 0x50: PCR
		// 0x100, no program descriptors, and ES entries of stream type 2 on 0x101, 3 on 0x102 and
		// 4 on 0x103. Both tables go in the stream file of 474.
		new TsWriter().add(0, TsWriter.section(0, 2, 0, 0, 0, new byte[] { 0, 0x65, (byte) 0xe0, 0x50, 0, 0x66,
				(byte) 0xe0, 0x51 })).add(0x50, TsWriter.section(2, 0x65, 0, 0, 0, new byte[] { (byte) 0xe1, 0,
						(byte) 0xf0, 0, 2, (byte) 0xe1, 1, (byte) 0xf0, 0, 3, (byte) 0xe1, 2, (byte) 0xf0, 0, 4,
						(byte) 0xe1, 3, (byte) 0xf0, 0 })).write(dir, 474);
	}

	@Before
	public void start() throws Exception {
		IdtvManager.mwPreInit(data.getRoot().getPath() + "/");
		// Written before resourceInit, which loads it.
		Files.write(new File(data.getRoot(), "idtv-0-0.xml").toPath(), SAVED.getBytes("UTF-8"));
		writeBroadcast(data.getRoot());
		System.setProperty("txporting.streams", data.getRoot().getPath());
		// Clears the decoder shadow before init opens its decoder.
		ShadowTxPortingDtvAv.reset();
		assertTrue(IdtvManager.resourceInit());
		player = IdtvManager.getInstance().getDtvPlayer();
		player.addListener(events::add);
	}

	@After
	public void term() {
		IdtvManager.resourceForceTerm();
	}

	/** The decoder the player opened. */
	static Decoder decoder() {
		// The first open decoder; get() throws when none is open.
		return ShadowTxPortingDtvAv.decoders.values().stream().filter(d -> d.open).findFirst().get();
	}

	void expect(int type, int reason) throws InterruptedException {
		// If nothing comes within 10 s, e is null and getType() fails the test with a
		// NullPointerException.
		DtvPlayerEvent e = events.poll(10, TimeUnit.SECONDS);
		assertEquals(type, e.getType());
		assertEquals(reason, e.getReason());
	}

	@Test
	public void playsTheServiceOfALocatorAndStops() throws Exception {
		ServiceImp one = IdtvDatabase.get(0).listServices()[0];
		player.setSourceByDvbLocator(one.getDvbLocator());
		player.start();

		// The saved tuning of 474000 kHz reaches tuner 0 as 474.
		assertEquals(474, ShadowTxPortingTuner.frequency(0));
		Decoder d = decoder();
		assertTrue(d.playing);
		assertEquals(0x101, d.vidPid);
		// Of the two audio streams, the first is played.
		assertEquals(0x102, d.audPid);
		assertEquals(0x100, d.pcrPid);
		assertEquals(Stream.VIDEO_STREAM_MPEG2, d.vidType);
		assertEquals(Stream.AUDIO_STREAM_MPEG1, d.audType);
		// START comes before the DCAS result.
		expect(DtvPlayerEvent.TYPE_START, DtvPlayerEvent.REASON_UNKNOWN);
		// no CA descriptor in the PMT: DCAS reports success
		expect(DtvPlayerEvent.TYPE_SUCCESS, DtvPlayerEvent.REASON_UNKNOWN);

		player.stop();
		assertFalse(d.playing);
		expect(DtvPlayerEvent.TYPE_STOP, DtvPlayerEvent.REASON_UNKNOWN);
	}

	@Test
	public void playsTheSelectedStreamsOfADataSourceFromTheNextStart() throws Exception {
		ServiceImp[] services = IdtvDatabase.get(0).listServices();
		DtvDataSource source = new DtvDataSource(services[0].getDvbLocator());
		// Both audio ES of the saved service are listed.
		AudioStream[] audio = source.listAvailableAudioStreams();
		assertEquals(2, audio.length);
		player.setDataSource(source);
		player.start();
		assertTrue(source.selectStream(audio[1]));
		// The selection is accepted while playing, but the decoder keeps 0x102 until the next
		// start.
		assertEquals(0x102, decoder().audPid);

		// a source set while playing is refused
		player.setSourceByDvbLocator(services[1].getDvbLocator());
		// The call throws nothing, and the source stays the same.
		assertSame(source, player.getDataSource());

		player.stop();
		player.start();
		// After the restart the second audio, 0x103 with its MPEG-2 type, is decoded.
		assertEquals(0x103, decoder().audPid);
		assertEquals(Stream.AUDIO_STREAM_MPEG2, decoder().audType);
	}

	@Test
	public void aLocatorThatMatchesNoServiceIsRefused() throws Exception {
		try {
			// Service 0x99 is in neither the saved list nor the PAT.
			player.setSourceByDvbLocator(new DvbLocator(1, TSID, 0x99));
			fail();
		} catch (InvalidDataSourceException e) {
		}
		try {
			// a database the box does not have
			new DtvDataSource(1, new DvbLocator(1, TSID, 0x65));
			fail();
		} catch (InvalidDataSourceException e) {
		}
		// Neither refused source was kept.
		assertNull(player.getDataSource());
	}

	@Test
	public void aDecoderReplacedBySwitchingTunerOrSourceIsClosed() throws Exception {
		DvbLocator one = IdtvDatabase.get(0).listServices()[0].getDvbLocator();
		// The cast reaches setAvProxyParam and the tuner-indexed setSourceByDvbLocator.
		DtvAvProxy proxy = (DtvAvProxy) player;
		player.setSourceByDvbLocator(one);
		player.start();
		Decoder played = decoder();
		// another device type, while playing
		proxy.setAvProxyParam(0, 1);
		// Switching the device type closes the decoder in use.
		assertFalse(played.open);
		player.stop();
		// a data source or a locator with a tuner index goes back to device type 0
		player.setDataSource(new DtvDataSource(one));
		// Exactly one decoder is open after the switch back.
		assertEquals(1, ShadowTxPortingDtvAv.decoders.values().stream().filter(d -> d.open).count());
		proxy.setAvProxyParam(0, 1);
		proxy.setSourceByDvbLocator(0, one);
		// The same holds after a tuner-indexed locator.
		assertEquals(1, ShadowTxPortingDtvAv.decoders.values().stream().filter(d -> d.open).count());
	}

	@Test
	public void videoAudioAndIframeControlsReachTheDecoder() {
		// With no source and no start, the decoder opened at init takes the settings.
		Decoder d = decoder();
		DtvVideoControl video = player.getDtvVideoControl();
		video.setBounds(10, 20, 640, 360);
		assertArrayEquals(new int[] { 10, 20, 640, 360 }, d.rect);
		video.resetBounds();
		// resetBounds sets all four values to 0.
		assertArrayEquals(new int[4], d.rect);
		assertTrue(video.setStopMode(DtvVideoControl.STOP_MODE_FREEZE));
		assertEquals(DtvVideoControl.STOP_MODE_FREEZE, d.stopMode);
		video.setRatioMode(DtvVideoControl.RATIO_MODE_16_BY_9);
		assertEquals(DtvVideoControl.RATIO_MODE_16_BY_9, d.ratioMode);
		video.stopOutput();
		assertFalse(d.videoEnabled);
		video.startOutput();
		assertTrue(d.videoEnabled);

		DtvAudioControl audio = player.getDtvAudioControl();
		audio.setMute(true);
		audio.setMode(2);
		audio.setVolume(30);
		assertTrue(d.mute);
		assertEquals(2, d.audioMode);
		assertEquals(30, d.volume);

		// The bytes reach the decoder unchanged.
		player.showIframe(new byte[] { 0, 0, 1, (byte) 0xb3 });
		assertArrayEquals(new byte[] { 0, 0, 1, (byte) 0xb3 }, d.iframe);
	}
}
