/*
 * Lazily created singleton that links to a remote CA event manager and passes its events on to
 * local CASEventListener objects. The constructor first tries the "dvb" system service from
 * ServiceManager. If that service is not found, it binds through an intent limited to the app's
 * own package, using the Context stored by beforeInstance. For this fallback to work,
 * beforeInstance must be called before the first getInstance. In both cases this object registers
 * itself as the remote listener, and each remote receiveCASEvent call is fanned out to the local
 * list.
 */
package org.ixnelix.net.cas.event;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.galnovan.service.IDvbService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ixnelix.net.cas.event.interfaces.ICASEventListener;
import org.ixnelix.net.cas.event.interfaces.ICASEventManager;

/**
 * The CA Event Manager receives CA Events from the remote DVB service and
 * forwards them to the registered CA Event listeners.
 */
public class CASEventManager extends ICASEventListener.Stub {
    /**
     * Denotes a CA status event.
     */
    public static final int CAS_EVENT_CAS_STATUS = 0;

    /**
     * Denotes the CA Event that triggers when a Module is registered.
     */
    public static final int CAS_EVENT_MODULE_REGISTER = 1;

    /**
     * Denotes the CA Event that triggers when a Module is unregistered.
     */
    public static final int CAS_EVENT_MODULE_UNREGISTER = 2;

    private static final String TAG = "CASEventManager";

    /**
     * Set by whichever connection path succeeds. It is null before that and again after the bound
     * service disconnects.
     */
    private ICASEventManager remoteCASEventManager;

    private static CASEventManager casEventManager;

    private static Context resContext = null;

    /**
     * Lets only the first beforeInstance call take effect.
     */
    private static boolean beforeInit = false;

    private CASEventManager() {
        // The list is created before registering remotely, because once addListener returns, a
        // remote event can reach notifyListener.
        casEventListenerList = Collections.synchronizedList(new ArrayList());
        IBinder ibinder = ServiceManager.getService("dvb");
        // Null when no service is published under "dvb". In that case the bind fallback is used.
        if (ibinder != null) {
            IDvbService dvbservie = IDvbService.Stub.asInterface(ibinder);
            try {
                remoteCASEventManager = dvbservie.getICASEventManager();
                Log.i(TAG, "I try to register my self");
                remoteCASEventManager.addListener(this);
            } catch (Exception ex) {
                Log.e(TAG, "register to the dvb service failed: " + ex);
            }
        } else {
            // Does nothing when no Context has been stored. No remote manager is then connected,
            // and no events arrive.
            binderDcasService();
        }

    }

    /**
     * Returns the single instance of the CAS event manager.
     */
    public static CASEventManager getInstance() {
        if (casEventManager == null)
            casEventManager = new CASEventManager();
        return casEventManager;
    }

    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            IDvbService dvbservie = IDvbService.Stub.asInterface(service);
            try {
                remoteCASEventManager = dvbservie.getICASEventManager();
                Log.i(TAG,
                        "I try to register my self**********************************************");
                // Registers again on each connection, so a service that restarts and reconnects
                // gets this listener back.
                remoteCASEventManager.addListener(CASEventManager.this);
            } catch (RemoteException x) {
                x.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            remoteCASEventManager = null;
        }
    };

    private void binderDcasService() {
        System.out.println("EventManager inBinderDcasService!!!!!!!!!!!!!!!::"
                + resContext);
        if (resContext != null) {
            System.out
                    .println("try binde service!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            Intent dcasIntent = new Intent(
                    "com.galnovan.dcas.service.start");
            dcasIntent.setPackage(resContext.getPackageName());
            // BIND_AUTO_CREATE starts the service if it is not running. The connection callbacks
            // fire asynchronously, later.
            resContext.bindService(dcasIntent, connection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Registers a listener for CA Events.
     * 
     * @param aCASEventListener
     */
    public void addListener(CASEventListener aCASEventListener) {
        if (aCASEventListener == null)
            return;
        // The list permits duplicates, so a listener added twice is notified twice. Each
        // removeListener call removes one occurrence.
        casEventListenerList.add(aCASEventListener);
    }

    /**
     * Unregisters a listener for CA Events.
     * 
     * @param aCASEventListener
     */
    public void removeListener(CASEventListener aCASEventListener) {
        if (aCASEventListener == null)
            return;
        casEventListenerList.remove(aCASEventListener);
    }

    private void notifyListener(boolean isSuccess, int callId) {
        // A copy taken under the list's lock: listeners remove themselves while they are called.
        Object[] listeners = casEventListenerList.toArray();
        int size = listeners.length;
        if (size == 0) {
            System.out.println("[DCAS]======no listener");
            return;
        } else {
            Log.d(TAG, "I try notify client :" + isSuccess);
            Log.d(TAG, "size is  :" + size);
            for (int i = 0; i < size; i++) {
                CASEventListener aCASEventListener = (CASEventListener) listeners[i];
                // Service and application info are always null here. Listeners only get the result
                // and the callId.
                aCASEventListener.receiveCASEvent(null, null, isSuccess,
                        callId);
            }
        }
    }

    private List casEventListenerList = null;

    /**
     * Binder entry point, reached through Stub.onTransact when the remote manager sends an event.
     */
    public void receiveCASEvent(boolean isSuccess, int callId) {
        notifyListener(isSuccess, callId);
    }

    public static void beforeInstance(Object context) {
        System.out.println("in eventManager beforeInstance");
        if (beforeInit)
            return;
        // A non-Context argument is ignored, but beforeInit is still set, so later calls cannot
        // supply a Context.
        if (context instanceof Context) {
            resContext = (Context) context;
        }
        beforeInit = true;
    }

}
