/*
 * Wraps one registered ICASModule with its CA system id, its priority and a status flag that is 0
 * when stopped and 1 when running, starting at 0. startDescrambling acts only from 0, while
 * stopDescrambling and updateDescrambling act only from 1, so repeated calls are ignored. The flag
 * is changed before the remote call, and exceptions from that call are swallowed. The proxy links
 * itself to the module's binder; when the remote process dies, it removes itself from
 * LocalCASModuleManager and announces the unregistration.
 */
package org.ixnelix.net.cas.module.service;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import org.ixnelix.net.cas.event.service.LocalCASEventManager;
import org.ixnelix.net.cas.module.interfaces.ICASModule;
import org.ixnelix.net.cas.module.interfaces.TXDesInfo;

public class CASModuleProxy implements IBinder.DeathRecipient {
    ICASModule data;
    int systemId;
    int priority;
    int status;
    
    private static final String TAG = "CASModuleProxy local";

    public CASModuleProxy(ICASModule module,int systemId,int priority) {
        this.data = module;    
        this.systemId = systemId;
        this.priority = priority;
     
        try {
        	// If linking fails only an error is logged, and binderDied is then not delivered for
        	// this module.
        	module.asBinder().linkToDeath(this,0);
        } catch (RemoteException rex) {
        	Log.e(TAG, "Failed to link to module death");
        }
        Log.d(TAG,"a new module is coming,hoho");
		Log.d(TAG,"systemId is "+systemId);
		Log.d(TAG,"priority is "+priority);
    }

    public void startDescrambling(TXDesInfo[] pids,int serviceId) {
        // only a stopped module (status 0) can be started
        if (status != 0) {
            return;
        }
        
        try{
            this.status = 1; // running
            this.data.startDescrambling(pids, serviceId);            
                
        } catch (Exception e) {
        }
    }
    

    public void updateDescrambling(TXDesInfo[] pids)
    {
    	if (status != 1)
    		return;
    	
    	try{
    		status =  1; // running
    		this.data.updateDescrambling(pids);
    	}catch(Exception e)
    	{
    		
    	}
    }
    
    public void stopDescrambling() {
        if (this.status != 1) { // running
            return;
        }

        try{
            this.status = 0; // stopped
            data.stopDescrambling();
            
        } 
        catch (Exception e) {
        }
    }
    
    public ICASModule getData() {
        return data;
    }
    
    public int getSystemId() {
        return systemId;
    }
    
    public int getpPriority() {
        return priority;
    }
    
    public void setSystemId(int systemId){
    	this.systemId = systemId;
    }
    
    public int getStatus() {
        return status;
    }

    public void binderDied() {
        Log.d(TAG,"An ICASModule has died!");
		
        synchronized(data) {
        	// removeCASModule first stops descrambling if this proxy is still running.
        	LocalCASModuleManager.getInstance().removeCASModule(this);
        	// The token shifts the system id into the upper 16 bits and ORs in the event code. For
        	// example, systemId 3 gives 3 << 16 = 196608, ORed with CAS_EVENT_MODULE_UNREGISTER.
        	LocalCASModuleManager.getInstance().sendDescramblingEvent(false, (this.systemId << 16) | LocalCASEventManager.CAS_EVENT_MODULE_UNREGISTER);
        	data.asBinder().unlinkToDeath(this, 0);
       	
        }

    }
}
