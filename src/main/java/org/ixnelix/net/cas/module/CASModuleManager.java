/*
 * Holds one CAS module registration and forwards it to a remote manager taken from a binder
 * service, together with descrambling start, update and stop requests, descrambling results, OSD
 * messages and TV mail. Each queued request puts its arguments into a message, drops any
 * still-queued message of the same kind and posts to one background HandlerThread, so only the
 * latest request of each kind waits. The handler polls once a second until the remote reference
 * exists, then calls it under the instance lock. That reference comes from a system service lookup
 * in the constructor or from binding a service with a known context.
 */
package org.ixnelix.net.cas.module;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.galnovan.service.IDvbService;
import com.galnovan.util.TXLog;

import org.ixnelix.net.cas.controller.ChipController;
import org.ixnelix.net.cas.controller.TXChipController;
import org.ixnelix.net.cas.event.CASEventManager;
import org.ixnelix.net.cas.module.interfaces.ICASModule;
import org.ixnelix.net.cas.module.interfaces.ICASModuleManager;
import org.ixnelix.net.cas.module.interfaces.TXDesInfo;

public class CASModuleManager implements CATNotifier {
    /**
     * Message kinds for the handler thread; each kind is coalesced on its own by removeMessages
     * just before sending.
     */
    private static final int REGISTER_MODULE = 1;
    private static final int UNREGISTER_MODULE = 3;
    private static final int START_DESCRAMBLING = 4;
    private static final int STOP_DESCRAMBLING = 5;
    private static final int UPDATE_SYSTEM_ID = 6;
    private static final int SEND_DESCRMBLING_EVENT = 7;
    private static final int RECEIVE_OSD_MSG = 8;
    private static final int RECEIVE_TV_MAIL = 9;
    private final static String TAG = "CASModuleManager";
    /**
     * Context used to bind the service and to read the package name; the first one set stays,
     * whether it came from beforeInstance or from registerCASModule.
     */
    private static Context resContext = null;
    private static boolean beforeInit = false;
    
    private static CASModuleManager instance = null;
    /**
     * Created lazily on the first call; the lock makes concurrent first calls share one instance.
     */
    public synchronized static CASModuleManager getInstance() throws SecurityException {
        if (instance == null) {
            instance = new CASModuleManager();
        }
        return instance;
    }
    
    /**
     * Proxy wrapping the single registered module; null means none is registered, which
     * registerCASModule requires and which unregisterCASModule and updateCASystemId reject.
     */
    private CASModuleProxy curModule;
    private ChipController curChipController = null;
    private ChipController chips[];
    
    private HandlerThread handlerThread; 
    private Handler handler;
    
    /**
     * Set by the constructor and the service connection callbacks and read by the handler thread;
     * null until a service is reached, and again after the bound service disconnects.
     */
    private ICASModuleManager remoteCasModuleManager;
    
    private ServiceConnection connection;
    
    /**
     * Does nothing while no context is known; otherwise it binds by action within this app's own
     * package, and onServiceConnected fills in the remote reference later.
     */
    private void binderDcasService() {
        System.out.println("CASManager inBinderDcasService!!!!!!!!!!!!!!!");
        if(resContext != null){
            Intent dcasIntent = new Intent("com.galnovan.dcas.service.start");
            dcasIntent.setPackage(resContext.getPackageName());
            resContext.bindService(dcasIntent, connection, Context.BIND_AUTO_CREATE);
        }
    }
    
    public CASModuleManager() {
        connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The bound service hands out the remote CAS manager; a RemoteException leaves the
                // reference null, so queued messages keep waiting.
                IDvbService dvbservie = IDvbService.Stub.asInterface(service);
                try {
                    remoteCasModuleManager = dvbservie.getICasModuleManager();
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            public void onServiceDisconnected(ComponentName name) {
                remoteCasModuleManager = null;
            }
        };
        
        handlerThread = new HandlerThread("dcasManagerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            public void handleMessage(Message msg) {
                // wait until the remote CAS module manager is available
                while (true) {
                    synchronized (CASModuleManager.this) {
                        if (remoteCasModuleManager != null) {
                            break;
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                
                // Each remote call runs under the instance lock, so it cannot interleave with
                // registration or unregistration changing curModule.
                synchronized (CASModuleManager.this) {
                    switch (msg.what) {
                    case REGISTER_MODULE:
                        try {
                            int caSystemId = msg.getData().getInt("caSystemId");
                            int networkCaPriority =  msg.getData().getInt("networkCaPriority");
                            String packageName = msg.getData().getString("packageName");
                            final ICASModule aModule = (ICASModule) msg.obj;
                            remoteCasModuleManager.registerCASModule(aModule, caSystemId, networkCaPriority, packageName);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to register CAS module");
                            curModule = null;
                        }
                        break;
                    case UNREGISTER_MODULE:
                        // This is the proxy captured when the request was made, so the remote
                        // unregister still works after unregisterCASModule has already cleared
                        // curModule.
                        final ICASModule aModule = (ICASModule) msg.obj;
                        try {
                            remoteCasModuleManager.unregisterCASModule(aModule);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "Failed to unregister CAS module");
                        }
                        break;
                    case START_DESCRAMBLING:
                        int systemid =msg.getData().getInt("systemid");
                        TXDesInfo desInfo[] = (TXDesInfo[]) msg.getData().getParcelableArray("desInfo");
                        int serviceId = msg.getData().getInt("serviceId");
                        try {
                            remoteCasModuleManager.startDescrambling(systemid,desInfo,serviceId);
                        } catch (Exception e) {
                            // A failed start is passed to CASEventManager as false with token 0.
                            CASEventManager.getInstance().receiveCASEvent(false, 0);
                            Log.e(TAG, "Failed to unregister CAS module");
                        }
                        break;
                    case STOP_DESCRAMBLING:
                        try {
                            remoteCasModuleManager.stopDescrambling();
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to unregister CAS module");
                        }
                        break;
                    case UPDATE_SYSTEM_ID:
                        int caSystemId = msg.getData().getInt("caSystemId");
                        try {
                            // curModule is read when the message is handled, not when it was sent;
                            // the proxy's own system id changes only after the remote call
                            // returns.
                            remoteCasModuleManager.updateCASystemId(curModule, caSystemId);
                            curModule.setSystemId(caSystemId);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to unregister CAS module");
                        }
                        break;
                    case SEND_DESCRMBLING_EVENT:
                        boolean isSuccess = msg.getData().getBoolean("caStatus");
                        int caToken = msg.getData().getInt("caToken");
                        try {
                            Log.d(TAG, "I try to send event :" + isSuccess);
                            remoteCasModuleManager.sendDescramblingEvent(isSuccess, caToken);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to sendDescramblingEvent");
                        }
                        break;
                    case RECEIVE_OSD_MSG:
                        final byte[] msgs = msg.getData().getByteArray("msgs");
                        final int[] flags = msg.getData().getIntArray("flags");
                        try {
                            remoteCasModuleManager.receiveOsdMsg(msgs, flags);;
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to receiveOsdMsg");
                        }
                        break;
                    case RECEIVE_TV_MAIL:
                        int casId = msg.getData().getInt("casId");
                        int priority = msg.getData().getInt("priority");
                        String packageName = msg.getData().getString("packageName");
                        String className = msg.getData().getString("className");
                        int mailCount = msg.getData().getInt("mailCount");
                        try {
                            remoteCasModuleManager.receiveTvMail(casId, priority, packageName, className, mailCount);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to receiveTvMail");
                        }
                        break;
                    }
                }
            }
        };
        // A system service registered as dvb is used directly when present; otherwise binding
        // falls back to a service intent, which needs resContext from beforeInstance.
        IBinder binder = ServiceManager.getService("dvb");
        if(binder != null){
            IDvbService dvbservie = IDvbService.Stub.asInterface(binder);
            try {
                remoteCasModuleManager = dvbservie.getICasModuleManager();
            }
            catch (Exception e) {
            }
        }else{
            binderDcasService();
        }
        // Only one TXChipController is created, and setCurrentController accepts only this
        // instance.
        chips = new TXChipController[1];
        chips[0] = new TXChipController();
        curChipController = chips[0];
        curModule = null;
    }

    /**
     * Allows one module at a time and needs a non-null module and context and ids other than -1;
     * each breach throws IllegalArgumentException. A context that is not a Context is accepted
     * only when the remote manager is already reachable, and it then registers with an empty
     * package name. A Context supplies the package name, becomes resContext if none was set, and
     * triggers a bind while the remote is missing. curModule is set before the remote call, so a
     * second register fails at once even while the first is still queued.
     */
    public synchronized void registerCASModule(CASModule aModule, int caSystemId, int networkCaPriority, Object context) throws IllegalArgumentException {
        if (curModule != null) {
            TXLog.logln(TXLog.LOG_LEVEL_ERROR, "You have more than one module?!");
            throw new IllegalArgumentException();
        }
        if (aModule == null) {
            throw new IllegalArgumentException();
        }
        if (caSystemId == -1 || networkCaPriority == -1) {
            throw new IllegalArgumentException();
        }
        if (context == null) {
            throw new IllegalArgumentException();
        }
        String packageName = "";
        if(!(context instanceof Context)){
            if(remoteCasModuleManager == null)
            throw new RuntimeException("current enviroment is error!\n" +
                                        " dcas platform service is not register as system service!\n" +
                                        " your context must implements Context!");
        }else{
            if(resContext == null){
                resContext = (Context)context;
            }
            if(remoteCasModuleManager == null){
                binderDcasService();
            }
            packageName = resContext.getPackageName();
        }
        curModule = new CASModuleProxy(aModule, caSystemId, networkCaPriority);
        Message msg = handler.obtainMessage();
        msg.what = REGISTER_MODULE;
        msg.obj = curModule;
        Bundle bundle = new Bundle();
        bundle.putInt("caSystemId", caSystemId);
        bundle.putInt("networkCaPriority", networkCaPriority);
        bundle.putString("packageName", packageName);
        msg.setData(bundle);
        handler.removeMessages(REGISTER_MODULE);
        handler.sendMessage(msg);
    }

    /**
     * The module must be the very object the proxy wraps (reference comparison). curModule is
     * cleared at once, before the remote call runs, so a new module can register right away.
     */
    public synchronized void unregisterCASModule(CASModule aModule) throws IllegalArgumentException {
        if (aModule == null) {
            throw new IllegalArgumentException();
        }
        if (curModule == null) {
            throw new IllegalArgumentException();
        }
        if (curModule.getData() != aModule) {
            throw new IllegalArgumentException();
        }
        Message msg = handler.obtainMessage();
        msg.what = UNREGISTER_MODULE;
        msg.obj = curModule;
        handler.removeMessages(UNREGISTER_MODULE);
        handler.sendMessage(msg);
        curModule = null;
    }

    /**
     * aModule is only checked for null, not compared with the registered module; the id goes to
     * the handler, which applies it to whichever module is current then.
     */
    public synchronized void updateCASystemId(CASModule aModule, int caSystemId) throws IllegalArgumentException {
        if (aModule == null) {
            throw new IllegalArgumentException();
        }
        if (caSystemId == -1) {
            throw new IllegalArgumentException();
        }
        if (curModule == null) {
            throw new IllegalArgumentException();
        }
        Message msg = handler.obtainMessage();
        msg.what = UPDATE_SYSTEM_ID;
        Bundle bundle = new Bundle();
        bundle.putInt("caSystemId", caSystemId);
        msg.setData(bundle);
        handler.removeMessages(UPDATE_SYSTEM_ID);
        handler.sendMessage(msg);
    }

    /**
     * Not synchronized, unlike the other request methods. aCAStatus must be non-null because its
     * fields are read here. Only the success flag and the token are forwarded, and a newer event
     * replaces one still queued, so quick successive results can collapse into the last one.
     */
    public void sendDescramblingEvent(CASModule aModule, CASSession casSession, CAStatus aCAStatus) throws IllegalArgumentException {
        if (aModule == null) {
            throw new IllegalArgumentException();
        }
        if (casSession == null) {
            throw new IllegalArgumentException();
        }
        Message msg = handler.obtainMessage();
        msg.what = SEND_DESCRMBLING_EVENT;
        Bundle bundle = new Bundle();
        bundle.putBoolean("caStatus", aCAStatus.isSuccess());
        bundle.putInt("caToken", aCAStatus.getCAToken());
        msg.setData(bundle);
        handler.removeMessages(SEND_DESCRMBLING_EVENT);
        handler.sendMessage(msg);
    }

    public ChipController[] getChipControllers() {
        return chips;
    }

    /**
     * Only validates: the controller must be the single one created in the constructor, otherwise
     * IllegalArgumentException; nothing is stored.
     */
    public void setCurrentController(CASModule aModule, ChipController aChipController) throws IllegalArgumentException {
        if (aChipController == null) {
            throw new IllegalArgumentException();
        }
        if (aChipController != chips[0]) {
            throw new IllegalArgumentException();
        }
    }

    public void setCCIBits(ICASModule aModule, CASSession casSession, int cciBits) {
    }

    public void setServiceListFilter(int filterData) {
    }

    /**
     * This and unregisterCASPacketListener throw IllegalArgumentException for every input.
     */
    public void registerCASPacketListener(int casId, CASPacketListener casPacketListener) throws IllegalArgumentException {
        throw new IllegalArgumentException();
    }

    public void unregisterCASPacketListener(CASPacketListener casPacketListener) throws IllegalArgumentException {
        throw new IllegalArgumentException();
    }

    /**
     * A newer OSD message replaces one still waiting on the handler thread before it reaches the
     * remote manager.
     */
    public void receiveOsdMsg(byte[] msg, int flags[]) {
        android.os.Message mesg = handler.obtainMessage();
        mesg.what = RECEIVE_OSD_MSG;
        Bundle bundle = new Bundle();
        bundle.putByteArray("msgs", msg);
        bundle.putIntArray("flags", flags);
        mesg.setData(bundle);
        handler.removeMessages(RECEIVE_OSD_MSG);
        handler.sendMessage(mesg);
        
        System.out.println("receiveOsdMsg: " + msg);
    }

    /**
     * As with receiveOsdMsg, only the newest pending mail notice is kept; all five values pass
     * unchanged to the remote receiveTvMail.
     */
    public void receiveTvMail(int casId, int priority, String packageName, String className, int mailCount) {
        android.os.Message msg = handler.obtainMessage();
        msg.what = RECEIVE_TV_MAIL;
        Bundle bundle = new Bundle();
        bundle.putInt("casId", casId);
        bundle.putInt("priority", priority);
        bundle.putString("packageName", packageName);
        bundle.putString("className", className);
        bundle.putInt("mailCount", mailCount);
        msg.setData(bundle);
        handler.removeMessages(RECEIVE_TV_MAIL);
        handler.sendMessage(msg);
        Log.i(TAG, "receiveTvMail");
    }

    public void receiveTuningAlert(int serviceIdentifiers[], int flags[]) {
    }

    /**
     * The manager itself is the notifier because it implements CATNotifier; its CAT listener
     * methods have no effect.
     */
    public CATNotifier getCATNotifier() {
        return this;
    }
    
    /**
     * desInfo must be non-null and hold at least one element, because its first entry is dumped
     * before queueing. A newer start replaces a pending one, and a remote failure is reported
     * through CASEventManager by the handler.
     */
    public synchronized void startDescrambling(int systemid,TXDesInfo[] desInfo, int serviceId) {
        desInfo[0].dump();
        android.os.Message msg = handler.obtainMessage();
        msg.what = START_DESCRAMBLING;
        Bundle bundle = new Bundle();
        bundle.putInt("systemid", systemid);
        bundle.putParcelableArray("desInfo", desInfo);
        bundle.putInt("serviceId", serviceId);
        msg.setData(bundle);
        handler.removeMessages(START_DESCRAMBLING);
        handler.sendMessage(msg);
    }
    
    /**
     * Stop carries no arguments, so an empty message is enough. Only a pending stop is replaced,
     * and a queued start is left in place, so a start followed by a stop still runs in that order.
     */
    public synchronized void stopDescrambling() {
        System.out.println("[DCAS]===========stopDescrambling");
        handler.removeMessages(STOP_DESCRAMBLING);
        handler.sendEmptyMessage(STOP_DESCRAMBLING);
    }

    public void registerCATListener(int casId, CATListener catListener) {
    }

    public void unregisterCATListener(int casId, CATListener catListener) {
    }
    
    /**
     * Only the first call counts: beforeInit is set even when the argument is not a Context, so
     * later calls cannot supply one. Call this before getInstance so the constructor can bind the
     * service when no system service is found.
     */
    public static void beforeInstance(Object context){
        if(beforeInit)
            return;
        if((context instanceof Context)){
            resContext = (Context)context;
        }
        beforeInit = true;
    }
    
    /**
     * 请在调用registerCASModule后再执行本函数,如果DCAS服务没有连接本函数将返回null.
     */
    public String[] getAllRegisterModulePackage(){
        // Unlike the other requests, this calls the remote manager directly on the caller's
        // thread, without the lock or the handler queue; a RemoteException also yields null.
        if(remoteCasModuleManager == null)
            return null;
        try {
            return remoteCasModuleManager.getAllRegisterModulePackage();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
}
