/*
 * Declares a tuner that reports signal status, strength, quality and bit error rate, tunes with a
 * timeout, and runs in one demodulator type at a time. The STATUS_ constants are the values
 * getStatus returns, and the DMD_TYPE_ constants are the values the demodulator type methods take
 * and return. Listeners are told of signal status changes and of demodulator type changes.
 */
package com.galnovan.idtv.tuner;

import org.ixnelix.broadcast.dvb.tuning.TuningParameters;

/**
 * 调谐器的定义,用于获取信号的强度、质量以及调谐
 */
public interface Tuner {
	// 信号状态
	/** 信号未锁定 */
	public static final int STATUS_UNLOCKED  		= 0x00;
	/** 信号锁定 */
	public static final int STATUS_LOCKED    		= 0x01;
	/** 正在扫描*/
	public static final int STATUS_SCANNING 		= 0x02;
	
	//解调器类型定义
	/** C制(数字电缆) */
	public static final int DMD_TYPE_DVBC 		= 0;
	/** T制(地面)  */
	public static final int DMD_TYPE_DVBT 		= 1;
	/** S制(卫星) */
	public static final int DMD_TYPE_DVBS 		= 2;
	/** DTMB制(中国标准) */
	public static final int DMD_TYPE_DTMB 		= 3;

	/**
	 * 取得信号状态
	 */
	int getStatus();

	/**
	 * 取得信号强度
	 */
	int getSignalStrength();

	/**
	 * 取得信号质量
	 */
	int getSignalQuality();
	
	/**
	 * 取得BER误码率
	 */
	double getSignalBitErrorRate();
		
	/**
	 * 取得解调器编号
	 */
	int getDeviceId();
	
	/**
	 * 取得当前的解调器类型
	 */
	int getCurrentDmdType();
	
	/**
	 * 设置解调器类型
	 */
	boolean setDmdType(int type);
	
	/**
	 * 判断解调器是否支持给定的类型
	 */
	boolean isDmdTypeSupported(int type);
	
	/**
	 * 取得当前的调谐参数
	 */
	TuningParameters getTuningParameters();
	
	/**
	 * 调谐
	 */
	int tune(TuningParameters tuningParameters, int timeout);
	
	/**
	 * 监听信号的状态以及解调器类型的更新
	 */
	void addStatusListener(TunerStatusListener listener);
	/**
	 * In TxPortingTuner, removing the last status listener also switches native signal watching
	 * off.
	 */
	void removeStatusListener(TunerStatusListener listener);
	
	void addDmdTypeListener(TunerDmdTypeListener listener);
	void removeDmdTypeListener(TunerDmdTypeListener dmdlistener);

}
