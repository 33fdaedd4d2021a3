package com.galnovan.idtv.des;

import com.galnovan.idtv.tuner.Tuner;

/**
 * Platform port that hands out descramblers bound to a tuner and PID, and closes them again.
 */
public interface DesPortManager {
	/**
	 * 打开解扰器
	 * @param tuner
	 * @param pid PID
	 * @param cw 控制字
	 * @param channelType 频道类型
	 * @return 解扰器
	 */
	Descrambler openDes(Tuner tuner, int pid, int cw, int channelType);
	
	/**
	 * 关闭解扰器
	 * @param des
	 * @return 是否关闭成功
	 */
	boolean close(Descrambler des);
	
	/**
	 * 指定的解扰器是否可用
	 * @param des
	 * @return
	 */
	boolean isValid(Descrambler des);
}
