/*
 * Defines the native event callback, plus constants for the system event type and its initialized
 * and released actions.
 */
package com.galnovan.idtv.system;

public interface DtvListener {

	/**
	 *  底层数据类型
	 */

	/** 系统事件 */ 
	public final static int TYPE_SYS_EVENT= 0;



	/**
	 * 底层的各事件类型(ACTION)
	 */

	// 系统初始化完成
	public final static int ACTION_SYS_INITED = 0;
	// 系统释放完成
	public final static int  ACTION_SYS_RELEASED = 1;


	
	/**
	 * 底层回调接口
	 */
	public void OnIdtvEvent( int type,  int subtype,  int param);
	
}
