/*
 * Declares calls to initialize, terminate or force-terminate the system, register listeners or the
 * system manager, and get its pid.
 */
package com.galnovan.idtv.system;

/**
 * 用于系统初始化释放以及控件注册
 *
 */
public interface DtvSystem {

	boolean dtvInit();

	boolean dtvTerm();

	boolean dtvForceTerm();

	boolean registerAsSystemManager();

	boolean registerDtvListener(DtvListener listener);
	
	int getSystemManagerPid();
	
}
