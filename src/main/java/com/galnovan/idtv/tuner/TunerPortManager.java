package com.galnovan.idtv.tuner;

/**
 * 调谐器总管 该类提供Tuner的得到、释放、设置
 */
public interface TunerPortManager {
	/**
	 * 取得单个的tuner
	 */
	Tuner getTuner(int index);

	/**
	 * 释放Tuner
	 */
	void release(Tuner tuner);
	
	// 预定
	boolean reserve(Tuner tuner);
	boolean isValid(Tuner tuner);

	/**
	 * 取得tuner个数
	 */
	int getCount();

}
