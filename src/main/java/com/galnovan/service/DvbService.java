/*
 * Exposes the CAS module manager and CAS event manager through an AIDL stub: the constructor takes
 * the shared instances from their getInstance calls and gives the context to the module manager,
 * and both getters return those stored references.
 */
package com.galnovan.service;

import android.content.Context;

import org.ixnelix.net.cas.event.interfaces.ICASEventManager;
import org.ixnelix.net.cas.event.service.LocalCASEventManager;
import org.ixnelix.net.cas.module.interfaces.ICASModuleManager;
import org.ixnelix.net.cas.module.service.LocalCASModuleManager;

/**
 * 功能描述：
 * 1.为Module提供DVBService，一般为非xlet类型的应用 通过AIDL向上提供接口。
 */
public class DvbService extends IDvbService.Stub {

	public DvbService(Context ctx) {
		this.localCASModuleManager = LocalCASModuleManager.getInstance();
		this.localCASEventManager = LocalCASEventManager.getInstance();
		((LocalCASModuleManager)this.localCASModuleManager).setContext(ctx);
	}
	/**
	 * These null initializers run before the constructor body, so the instances assigned there are
	 * kept.
	 */
	private ICASModuleManager localCASModuleManager = null;
	private ICASEventManager localCASEventManager = null;
	/**
	 * 功能描述：
	 * 获取ICAS模块管理维护接口。
	 *
	 * @return
	 * ICAS模块管理维护接口
	 */
	@Override
	public ICASModuleManager getICasModuleManager(){
		return this.localCASModuleManager;
	}
	/**
	 * 功能描述：
	 * 获取ICAS事件管理维护接口。
	 *
	 * @return
	 * ICAS事件管理维护接口
	 */
	@Override
	public ICASEventManager getICASEventManager(){
		return this.localCASEventManager;
	}
}
