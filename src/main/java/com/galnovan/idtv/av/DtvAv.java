/*
 * Declares one audio/video decoder bound to a Tuner. It plays a program from video, audio and PCR
 * PIDs and stream types, stops and releases, and places or enables the video window. It also
 * adjusts picture and audio settings and reports picture values and display size. DtvAvProxy
 * routes its playback and control calls through these methods.
 */
package com.galnovan.idtv.av;

import com.galnovan.idtv.tuner.Tuner;

public interface DtvAv {
    /**
     * DtvAvProxy passes -1 for an absent stream when playing a data source and 0x1fff for one
     * missing from a PMT; every shown call passes null for drmInfo.
     */
    public void avPlay(int vidpid, int audpid, int pcrpid, 
			int vidtype, int audtype, Object drmInfo);
    public void avSetVideoRect(int x, int y, int width, int height);
    public void avStop();
    public void avRelease();
    public void avDisableVideo();
    public void avEnableVideo();
    public void avSetMute(boolean mute);
    public void avSetVolume(int newVolume);
    public void avSetAudioMode(int audioMode);

	/**
	 * 设置视频停止的时候显示模式（已停止，未停止支持的具体参数）
	 * @param value
	 */
	public void avSetVideoStopMode(int value);
	/**
	 * 设置视频输出匹配模式
	 * @param value
	 */
    public void avSetVideoOutputMatchMethod(int value);
    /**
     * 设置视频亮度
     * @param value
     */
    public void avSetVideoOutputBrightness(int value);
    /**
     * 设置视频对比度
     * @param value
     */
    public void avSetVideoOutputContrast(int value);
    /**
     * 设置视频饱和度
     * @param value
     */
    public void avSetVideoOutputSaturation(int value);
    /**
     * 设置视频输出格式
     * @param mode
     * @param theme
     */
    public void avSetVideoOutputStandard(int mode,int theme);
    /**
     * 设置视频透明度
     * @param value
     */
    public void avSetVideoOutputTransparency(int value);
    
    public int avGetVideoBrightness();
    public int avGetVideoContrast();
    public int avGetVideoSaturation();
    public void avShowVideoIframe(byte[] data);

    public void avSetVideoRatioMode(int mode);

    public int[] avGetVideoDisplaySize();
    
    public int getId();

    public Tuner getTuner();
}
