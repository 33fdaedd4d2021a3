/*
 * Callback given the tuner and its new demodulator type after a change.
 */
package com.galnovan.idtv.tuner;

/**
 * 监听解调器类型变化
 */
public interface TunerDmdTypeListener {
	public void OnDmdTypeChanged(Tuner tuner, int type);
}
