/*
 * Serves as the single ICASModuleManager Binder endpoint that CA modules register with and that
 * libdcas.so drives. Each registered module is kept as a CASModuleProxy in allModules.
 * startDescrambling picks the matching proxy with the highest priority, stops the current one and
 * starts the new one, so only one proxy started here is current at a time. When no module matches,
 * the request's service id and system ids are remembered until a module with one of those ids
 * registers or stopDescrambling runs. Registration events go to LocalCASEventManager, and OSD
 * messages and mails go to CASNotifyMessage once setContext has run.
 */
package org.ixnelix.net.cas.module.service;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.ixnelix.net.cas.event.service.LocalCASEventManager;
import org.ixnelix.net.cas.module.CASNotifyMessage;
import org.ixnelix.net.cas.module.interfaces.ICASModule;
import org.ixnelix.net.cas.module.interfaces.ICASModuleManager;
import org.ixnelix.net.cas.module.interfaces.TXDesInfo;

public class LocalCASModuleManager extends ICASModuleManager.Stub {
	/**
	 * Holds CASModuleProxy entries in registration order, which decides ties in getCASModuleProxy.
	 */
	private LinkedList allModules = new LinkedList();

    private CASModuleProxy currentModule = null;

    private static LocalCASModuleManager instance = null;
	
    private static final String TAG = "LocalCASModuleManager";
	
	private Context context = null;
	private CASNotifyMessage message = null;
	
	/**
	 * -1 means no request is pending. Otherwise it is the service id of the request that found no
	 * module, and waitForCAModule lists the system ids asked for under that service.
	 */
	private int dcasServiceId = -1;//这两个变量一般情况下为空，只有当新来一个描述对象，
	                               //而又找不到相应的ca module时有效
	private LinkedList waitForCAModule = new LinkedList();//这两个变量一般情况下为空，只有当新来一个描述对象，
												//而又找不到相应的ca module时有效
	
	private HashSet<String> modulesPackages = new HashSet<String>();
	
	/**
	 * message stays null until this runs, so receiveOsdMsg and receiveTvMail drop their input
	 * before then.
	 */
	public void setContext(Context ctx) {
		this.context = ctx;
		message = new CASNotifyMessage(ctx);
	}
	
	public static synchronized LocalCASModuleManager getInstance() throws SecurityException {
        if (instance == null) {
            instance = new LocalCASModuleManager();
        }
        return instance;
	}
	
	protected void removeCASModule(CASModuleProxy module) {
		if(module.getStatus() != 0) // not stopped
		   module.stopDescrambling();
		allModules.remove(module);
	}
	
	private CASModuleProxy findCASModule(ICASModule module) {
        Iterator itor = allModules.iterator();
        while (itor.hasNext()) {        	
            CASModuleProxy m = (CASModuleProxy)itor.next();
            try{
            	// Modules are matched by the id they report, which registerCASModule sets to the
            	// proxy's hashCode. The first failing getId ends the search with null, even if a
            	// later entry would match.
            	if (m.getData().getId() == module.getId()) {
                    Log.d(TAG,"in findCASModule ,i got it");
                    return m;
                }
            } catch(Exception e) {
            	Log.d(TAG,"error when call getId");
            	return null;
            }
            
        }
        return null;
	}
	
	/**
    * 加载ICASModule
    * 
    */
	public synchronized void registerCASModule(ICASModule aModule, int caSystemId, int networkCaPriority, String packageName)
		throws IllegalArgumentException {
		// -1 is rejected for both ids, so every stored proxy has a priority other than -1.
		if(aModule == null ||
   		   caSystemId == -1 ||
   		   networkCaPriority == -1) {
   		 throw new IllegalArgumentException();
   	    }

   	    // findCASModule compares reported ids, so a module that still reports an id given by an
   	    // earlier registration is refused.
   	    CASModuleProxy m = findCASModule(aModule);
   	    if(m != null) {
   		//Do not allow register the module twice!
   		    throw new IllegalArgumentException();
   	    }
   	    m = new CASModuleProxy(aModule, caSystemId, networkCaPriority);
		
		Log.d(TAG,"registerCASModule is called");
		Log.d(TAG,"caSystemId is "+caSystemId);
		Log.d(TAG,"networkCaPriority is "+ networkCaPriority);
   		allModules.add(m);  
   		modulesPackages.add(packageName);
   		sendDescramblingEvent(false, (caSystemId << 16) | LocalCASEventManager.CAS_EVENT_MODULE_REGISTER);
   		
   		try {
   			// The module's id becomes the proxy's hashCode, which findCASModule compares later. If
   			// setting it fails, the proxy is dropped from allModules again.
   			aModule.setId(m.hashCode());
   		}
		catch(Exception e) {
   			Log.d(TAG,"error when call setId");
   			allModules.remove(m);
   		}
   		   		
   		// The arrival of a waited-for system id only clears the pending request; descrambling is
   		// not started here.
   		if(dcasServiceId != -1) {
   			if(waitForCAModule.contains(caSystemId)) {
   			Log.d(TAG,"a module which we need is coming,so try it");
   		    dcasServiceId = -1;   		    
   		    waitForCAModule.clear();   		    	
   			}
   		} 		
    }
    
    /**
    * 卸载ICASModule
    * 
    */
	public synchronized void unregisterCASModule(ICASModule aModule)
		throws IllegalArgumentException {
		if(aModule == null) {
			Log.d(TAG,"in unregisterCASmodule aModule is null");
			throw new IllegalArgumentException();
		}
		
		CASModuleProxy m = findCASModule(aModule);
		if(m == null) {
			Log.d(TAG,"in unregisterCASmodule m is null");
			throw new IllegalArgumentException();
		}
		Log.d(TAG,"in unregisterCASmodule ,i got it");
		
		// The proxy's stopDescrambling acts only when its status is 1.
		if(m.getStatus() != 0) // not stopped
	    	m.stopDescrambling();
	    
	    allModules.remove(m);
	    sendDescramblingEvent(false, (m.getSystemId() << 16) | LocalCASEventManager.CAS_EVENT_MODULE_UNREGISTER);
	}
    
    /**
    * 更新ICASModule的CA系统标识
    * 
    */
	public synchronized void updateCASystemId(ICASModule aModule, int caSystemId)
		throws IllegalArgumentException {
		if(aModule == null || caSystemId == -1) {
			throw new IllegalArgumentException();
		}
		
		CASModuleProxy m = findCASModule(aModule);
        if(m == null) {
        	throw new IllegalArgumentException();
        }
        
        m.setSystemId(caSystemId);
    }
	
	public void sendDescramblingEvent(boolean isSuccess, int caToken) throws IllegalArgumentException {
		Log.d(TAG,"in  sendDescramblingEvent I got  status = "+isSuccess);
		LocalCASEventManager.getInstance().notifyListener(isSuccess, caToken);
	}
	
	@Override
	public void setServiceListFilter(int filterData) {
		
	}

	public synchronized void receiveOsdMsg(byte[] msg, int[] flags){	
		if(message != null){
			message.receiveOsdMsg(msg, flags);
		}		
	}
	
	public synchronized void receiveTvMail(int casId, int priority, String packageName,String className, int mailCount){
		if(message != null){
			message.receiveTvMail(casId, priority, packageName, className, mailCount);
		}
	}
	

	    /**
	    * 接收libdcas.so调用传递过来的过滤数据
	    * @param systemid 
	    * 	对应于CA系统的标识信息。 
	    * 	@param desObj
	    * 	加扰流PID描述信息，如果节目加扰，字段代表了被加扰的音视频流的PID。
	    *  	@param serviceId
	    *  	服务标识。
	    * 
	    */    
		public synchronized void startDescrambling(int systemid, TXDesInfo[] desObj, int serviceId)
		{
			// desObj must hold at least one element, because the first one is logged before
			// anything else.
			desObj[0].dump();
			CASModuleProxy m = getCASModuleProxy(systemid);
			if (null != m)
			{
				
				 // The running module is stopped before the new one starts, even when both are the
				 // same proxy, which lets that proxy start again from status 0.
				 if (this.currentModule != null)
				 {
				 	 this.currentModule.stopDescrambling();
					 currentModule = null;
				 }
				 
				 m.startDescrambling(desObj, serviceId);
				 this.currentModule = m;
			}
			else
			{

				Log.d(TAG,"no suitable ca module find for id "+systemid);
				// A failure event with token 0 is sent for every request that finds no module.
				sendDescramblingEvent(false, 0);
				// Example: a first miss for service 7, system 3 stores 7 and [3]. A second miss
				// for service 7, system 4 gives [3, 4]. A miss for service 8 while 7 is pending
				// records nothing.
				if(dcasServiceId == -1) {
					dcasServiceId = serviceId;
					if(waitForCAModule.size() != 0) {
						Log.e(TAG,"fatal error:This is the first time we need a suitable ca module,so waitForCAModule must be empty!");
		   		    	return;
		   		    }
					waitForCAModule.add(systemid);
				} else {
					if(dcasServiceId != serviceId) {
						Log.e(TAG,"fatal error:I think libdcas.so is drunk!");
   		    			return; 
					} else {
						if(waitForCAModule.size() == 0) {
							Log.e(TAG,"fatal error:This is not the first time we need a suitable ca module,so waitForCAModule must not be empty!");
			   		    	return;
			   		    }
						waitForCAModule.add(systemid);
					}
				}
			}
	    }
	    
	    /**
	    * 停止当前CA模块的解扰
	    */  
	    public synchronized void stopDescrambling() {
	    	/*DCAS stop descrambling in ca module,so dcasServiceid should be -1*/
	    	System.out.println("[DCAS]===========stopDescrambling"); 
	    	// Any pending wait for a module is dropped before the current module is stopped.
	    	dcasServiceId = -1;
	    	waitForCAModule.clear();
	    	
			if (allModules.isEmpty()) { 								
				System.out.println("[DCAS]===========startDescrambling:no casmoudle is registered"); 			 									
				return;				
			}
				
			if (currentModule == null) { 								
				System.out.println("[DCAS]======currentDescObj is null");
				return; 	
			} else {
				currentModule.stopDescrambling();
	        	currentModule = null;
			}
		}
	    
	    private CASModuleProxy getCASModuleProxy(int systemId) {

	       	if (allModules.size() == 0) {
	       		return null;
	       	}

	       	int tempNetworkCAPriority = -1;
	       	CASModuleProxy tempm = null;

	       	// pick the matching module with the highest priority
	       	for (Iterator itor = allModules.iterator(); itor.hasNext();) {
	    		CASModuleProxy m = (CASModuleProxy)itor.next();
	    		if (m.getSystemId() != systemId) {
	    			continue;
	    		} else {
	    			int networkCAPriority = m.getpPriority();
	    			// Only a strictly higher priority replaces the pick, so among equal priorities
	    			// the earliest registered wins. For example, priorities 2, 5, 5 for the same
	    			// system id select the first 5. Starting from -1, only matches with a priority
	    			// of 0 or more can be picked.
	    			if (networkCAPriority > tempNetworkCAPriority) {
	    				tempm = m;
	    				tempNetworkCAPriority = networkCAPriority;
	    			} else {
	    				continue;
	    			}
	    		}    		
	    	}   
	       	
	    	return tempm;  	
	    }
	
	    
	    
		public String[] getAllRegisterModulePackage() throws RemoteException {
			// Returns null rather than an empty array when no package was recorded. The set
			// collapses duplicate names, and unregisterCASModule leaves it unchanged.
			if(modulesPackages.size() != 0) {
				return modulesPackages.toArray(new String[0]);
			}
			return null;
		}
	
}
