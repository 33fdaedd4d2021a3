package com.galnovan.idtv.dmx;

import com.galnovan.idtv.tuner.Tuner;

/**
 * Platform port for demux allocation; DemuxFactory obtains it from PortingManager.getDmxManager().
 */
public interface DmxPortManager {
	/**
	 * 获取指定Tuner过所有解码器数量
	 * @param tuner
	 * @return
	 */
	int getTotalDemuxInDevice(Tuner tuner);
	
	/**
	 * 打开可用的解码器
	 * @param tuner
	 * @param pid
	 * @param crcCheck
	 * @param repeateMode
	 * @return 解码器
	 */
	Demux openDemux(Tuner tuner, int pid, boolean crcCheck, int repeateMode);
	
	boolean isValid(Demux demux);
}
