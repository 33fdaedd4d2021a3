package com.galnovan.idtv.des;

import com.galnovan.idtv.tuner.Tuner;

/**
 * Descrambler handle; keys are loaded afterwards as odd/even control word pairs through setCW.
 */
public interface Descrambler {
	public static final int CHANNEL_TYPE_VIDEO = 0x1;
	public static final int CHANNEL_TYPE_AUDIO = 0x2;
	public static final int CHANNEL_TYPE_DATA  = 0x4;
	
	/**
	 * 获取解扰器ID
	 * @return
	 */
	int getId();
	
	/**
	 * 获取Pid
	 * @return
	 */
	int getPid();
	
	/**
	 * 设置控制字
	 * @param odd
	 * @param even
	 */
	void setCW(byte[] odd, byte[] even);
	
	/**
	 * 获取Tuner对象
	 * @return
	 */
	Tuner getTuner();
}
