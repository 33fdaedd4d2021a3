/*
 * Wraps one decoder handle of the txporting native library, opened in the constructor from the
 * tuner's device id and the device type. Apart from avRelease, every public call passes the
 * current handle straight to its native method. After a failed open or after avRelease, those
 * calls therefore receive -1. The video output setters and getters share one native pair, told
 * apart by the item constants. avRelease is the only call that changes the handle.
 */
package com.galnovan.idtv.av;

import com.galnovan.idtv.MWLog;
import com.galnovan.idtv.tuner.Tuner;

/**
 * One A/V decoder of the txporting device, fed from one tuner's stream. Each call goes to the
 * device with the decoder's handle.
 */
public class TxPortingDtvAv implements DtvAv {
	static {
		// Runs once when the class is initialised, before any native method here can be called.
		// The other txporting classes load the same library, and a repeated load is ignored.
		System.loadLibrary("txporting");
	}

	/** Items of av_set_video_output and av_get_video_output. */
	static final int VIDEO_OUTPUT_MATCH_METHOD = 0;
	static final int VIDEO_OUTPUT_BRIGHTNESS = 1;
	static final int VIDEO_OUTPUT_CONTRAST = 2;
	static final int VIDEO_OUTPUT_SATURATION = 3;
	/**
	 * These numbers reach the native side unchanged, so editing one changes which setting a call
	 * affects.
	 */
	static final int VIDEO_OUTPUT_TRANSPARENCY = 4;

	/**
	 * The manager compares this by identity to decide whether an open decoder can be reused for a
	 * request.
	 */
	private final Tuner tuner;
	/** Native handle, -1 when the open failed or after avRelease. */
	private volatile int handle;

	TxPortingDtvAv(Tuner tuner, int deviceType) {
		this.tuner = tuner;
		// A negative result marks failure. isOpen reads that sign, and the manager discards a
		// decoder that failed to open.
		this.handle = av_open(tuner.getDeviceId(), deviceType);
		if (handle < 0) {
			MWLog.logf("av open failed, tuner(%d) device type(%d)\n", tuner.getDeviceId(), deviceType);
		}
	}

	boolean isOpen() {
		return handle >= 0;
	}

	/**
	 * drmInfo is not passed on; the tree always gives null.
	 */
	public void avPlay(int vidpid, int audpid, int pcrpid, int vidtype, int audtype, Object drmInfo) {
		av_play(handle, vidpid, audpid, pcrpid, vidtype, audtype);
	}

	/**
	 * (0,0,0,0) means full screen.
	 */
	public void avSetVideoRect(int x, int y, int width, int height) {
		av_set_video_rect(handle, x, y, width, height);
	}

	public void avStop() {
		av_stop(handle);
	}

	/**
	 * Closes the decoder; a second call does nothing.
	 */
	public synchronized void avRelease() {
		// The check and the reset share the lock, so two concurrent releases close the handle only
		// once. Setting -1 afterwards makes isOpen false and makes a later call return early.
		if (handle < 0)
			return;
		av_close(handle);
		handle = -1;
	}

	public void avDisableVideo() {
		av_enable_video(handle, false);
	}

	public void avEnableVideo() {
		av_enable_video(handle, true);
	}

	public void avSetMute(boolean mute) {
		av_set_mute(handle, mute);
	}

	public void avSetVolume(int newVolume) {
		av_set_volume(handle, newVolume);
	}

	public void avSetAudioMode(int audioMode) {
		av_set_audio_mode(handle, audioMode);
	}

	public void avSetVideoStopMode(int value) {
		av_set_video_stop_mode(handle, value);
	}

	public void avSetVideoOutputMatchMethod(int value) {
		av_set_video_output(handle, VIDEO_OUTPUT_MATCH_METHOD, value);
	}

	public void avSetVideoOutputBrightness(int value) {
		av_set_video_output(handle, VIDEO_OUTPUT_BRIGHTNESS, value);
	}

	public void avSetVideoOutputContrast(int value) {
		av_set_video_output(handle, VIDEO_OUTPUT_CONTRAST, value);
	}

	public void avSetVideoOutputSaturation(int value) {
		av_set_video_output(handle, VIDEO_OUTPUT_SATURATION, value);
	}

	public void avSetVideoOutputStandard(int mode, int theme) {
		av_set_video_output_standard(handle, mode, theme);
	}

	public void avSetVideoOutputTransparency(int value) {
		av_set_video_output(handle, VIDEO_OUTPUT_TRANSPARENCY, value);
	}

	public int avGetVideoBrightness() {
		return av_get_video_output(handle, VIDEO_OUTPUT_BRIGHTNESS);
	}

	public int avGetVideoContrast() {
		return av_get_video_output(handle, VIDEO_OUTPUT_CONTRAST);
	}

	public int avGetVideoSaturation() {
		return av_get_video_output(handle, VIDEO_OUTPUT_SATURATION);
	}

	public void avShowVideoIframe(byte[] data) {
		av_show_iframe(handle, data);
	}

	public void avSetVideoRatioMode(int mode) {
		av_set_video_ratio_mode(handle, mode);
	}

	/**
	 * Returns {width, height} of the decoded picture.
	 */
	public int[] avGetVideoDisplaySize() {
		// The native call fills both slots in place; any slot it leaves unwritten stays 0.
		int[] size = new int[2];
		av_get_video_display_size(handle, size);
		return size;
	}

	public int getId() {
		// Returns the raw handle, so it is -1 after a failed open or after avRelease.
		return handle;
	}

	public Tuner getTuner() {
		return tuner;
	}

	// --------- native av method
	native int av_open(int tunerId, int deviceType);

	native void av_play(int handle, int vidpid, int audpid, int pcrpid, int vidtype, int audtype);

	native void av_stop(int handle);

	native void av_close(int handle);

	native void av_set_video_rect(int handle, int x, int y, int width, int height);

	native void av_enable_video(int handle, boolean enable);

	native void av_set_mute(int handle, boolean mute);

	native void av_set_volume(int handle, int volume);

	native void av_set_audio_mode(int handle, int mode);

	native void av_set_video_stop_mode(int handle, int mode);

	native void av_set_video_ratio_mode(int handle, int mode);

	/**
	 * item is one of the VIDEO_OUTPUT_ constants declared above.
	 */
	native void av_set_video_output(int handle, int item, int value);

	native int av_get_video_output(int handle, int item);

	native void av_set_video_output_standard(int handle, int mode, int theme);

	native void av_show_iframe(int handle, byte[] data);

	native void av_get_video_display_size(int handle, int[] result);
}
