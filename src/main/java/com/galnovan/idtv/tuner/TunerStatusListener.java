package com.galnovan.idtv.tuner;

/**
 * 监听信号状态变化
 */
public interface TunerStatusListener {
	/**
	 * 当信号状态变化时调用
	 */
	public void OnSignalStatusChanged(Tuner tuner, int status);
}
