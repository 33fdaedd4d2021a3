package device;

import com.galnovan.idtv.av.TxPortingDtvAv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the A/V decoders behind the txporting native library. Each open gives a fresh
 * handle; the decoder does what it is told and keeps it in decoders; nothing is rendered. The
 * decoded picture is 1280x720.
 */
@Implements(TxPortingDtvAv.class)
public class ShadowTxPortingDtvAv {
	/** What one decoder was told. */
	public static class Decoder {
		public volatile int tunerId, deviceType;

		/** True from the open to the close. */
		public volatile boolean open = true;

		/** True from a play to a stop. */
		public volatile boolean playing;

		public volatile int vidPid, audPid, pcrPid, vidType, audType;

		/** x, y, width, height; (0,0,0,0) is full screen. */
		public volatile int[] rect = new int[4];

		public volatile boolean videoEnabled = true;

		public volatile boolean mute;

		public volatile int volume, audioMode, stopMode, ratioMode;

		/** Video output items: match method, brightness, contrast, saturation, transparency. */
		public final int[] output = { 0, 50, 50, 50, 0 };

		/** Video output standard: mode, theme. */
		public volatile int[] standard = new int[2];

		/** The last I-frame shown, null when none. */
		public volatile byte[] iframe;
	}

	/** Each decoder opened, by handle (kept after its close). */
	public static final Map<Integer, Decoder> decoders = new ConcurrentHashMap<Integer, Decoder>();

	static final AtomicInteger lastHandle = new AtomicInteger();

	@Resetter
	public static void reset() {
		decoders.clear();
	}

	/** The decoder of handle; calls on a handle never opened go nowhere. */
	private static Decoder of(int handle) {
		Decoder d = decoders.get(handle);
		return d != null ? d : new Decoder();
	}

	@Implementation
	protected int av_open(int tunerId, int deviceType) {
		Decoder d = new Decoder();
		d.tunerId = tunerId;
		d.deviceType = deviceType;
		int handle = lastHandle.incrementAndGet();
		decoders.put(handle, d);
		return handle;
	}

	@Implementation
	protected void av_play(int handle, int vidpid, int audpid, int pcrpid, int vidtype, int audtype) {
		Decoder d = of(handle);
		d.vidPid = vidpid;
		d.audPid = audpid;
		d.pcrPid = pcrpid;
		d.vidType = vidtype;
		d.audType = audtype;
		d.playing = true;
	}

	@Implementation
	protected void av_stop(int handle) {
		of(handle).playing = false;
	}

	@Implementation
	protected void av_close(int handle) {
		Decoder d = of(handle);
		d.playing = false;
		d.open = false;
	}

	@Implementation
	protected void av_set_video_rect(int handle, int x, int y, int width, int height) {
		of(handle).rect = new int[] { x, y, width, height };
	}

	@Implementation
	protected void av_enable_video(int handle, boolean enable) {
		of(handle).videoEnabled = enable;
	}

	@Implementation
	protected void av_set_mute(int handle, boolean mute) {
		of(handle).mute = mute;
	}

	@Implementation
	protected void av_set_volume(int handle, int volume) {
		of(handle).volume = volume;
	}

	@Implementation
	protected void av_set_audio_mode(int handle, int mode) {
		of(handle).audioMode = mode;
	}

	@Implementation
	protected void av_set_video_stop_mode(int handle, int mode) {
		of(handle).stopMode = mode;
	}

	@Implementation
	protected void av_set_video_ratio_mode(int handle, int mode) {
		of(handle).ratioMode = mode;
	}

	@Implementation
	protected void av_set_video_output(int handle, int item, int value) {
		int[] output = of(handle).output;
		if (item >= 0 && item < output.length)
			output[item] = value;
	}

	@Implementation
	protected int av_get_video_output(int handle, int item) {
		int[] output = of(handle).output;
		return item >= 0 && item < output.length ? output[item] : 0;
	}

	@Implementation
	protected void av_set_video_output_standard(int handle, int mode, int theme) {
		of(handle).standard = new int[] { mode, theme };
	}

	@Implementation
	protected void av_show_iframe(int handle, byte[] data) {
		of(handle).iframe = data == null ? null : data.clone();
	}

	@Implementation
	protected void av_get_video_display_size(int handle, int[] result) {
		result[0] = 1280;
		result[1] = 720;
	}
}
