/*
 * Static facade that brings the digital TV middleware up and down. mwPreInit records the data
 * directory once. resourceInit starts the porting layer's DtvSystem and, only if that succeeds,
 * the tuner manager, SI database and clock. resourceTerm and resourceForceTerm undo this: they
 * stop and release the last player handed out, stop the clock, clear the EPG and terminate the
 * database. The two static flags and the player are shared state, guarded by the class lock in the
 * synchronized static methods.
 */
package com.galnovan.idtv;

import com.galnovan.idtv.av.DtvAvProxy;
import com.galnovan.idtv.epg.IdtvEPG;
import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.system.DtvListener;
import com.galnovan.idtv.system.DtvSystem;
import com.galnovan.idtv.tuner.TunerManager;

import org.ixnelix.broadcast.dvb.tuning.DvbNetworkInterfaceController;

public class IdtvManager {
    
    /**
     * Set only after dtvInit returns true and cleared at the start of either terminate path, so a
     * second terminate call returns false without touching the system.
     */
    private static boolean inited = false;
    private static boolean preInited = false;
    private static IdtvManager idtv=null;
    /**
     * Holds the last player returned by getDtvPlayer so that termination can stop and release it.
     */
    private static DtvPlayer player;
    private static TunerManager tm;


    public static synchronized IdtvManager getInstance() {
        if (idtv == null)
            idtv = new IdtvManager();
        return idtv;
    }
    
    /**
     * Returns true at once if already initialized. Otherwise it returns dtvInit's result, and on
     * failure inited stays false so a later call retries.
     */
    public static synchronized boolean resourceInit() {
        if (!inited) {
          
            boolean ret = true;
            DtvSystem dtvSystem = PortingManager.getDtvSystem();
            ret = dtvSystem.dtvInit();
            if (ret == true) {
                inited = true;
                // The tuner manager, database and clock are set up only after the platform layer
                // reports success.
                tm = TunerManager.getInstance();
                IdtvDatabase.init();
                Clock.setClockFromTDT(null);
            }
            return ret;
        }
        return true;
    }
    
    public synchronized void registerDtvListener(DtvListener listener) {
        DtvSystem dtvSystem = PortingManager.getDtvSystem();
        dtvSystem.registerDtvListener(listener);
    }
    

    /**
     * Same teardown as resourceTerm, but it ends with dtvForceTerm and returns that call's result.
     */
    public static synchronized boolean resourceForceTerm() {
        if (inited) {
            inited = false;

            // The player is stopped and released before the clock, EPG and database are shut down,
            // and the field is nulled so it is not released twice.
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
            Clock.term();
            IdtvEPG.clearAll();
            IdtvDatabase.term();
            DtvSystem dtvSystem = PortingManager.getDtvSystem();
            return dtvSystem.dtvForceTerm();
        }
        return false;
    }

    public static synchronized boolean registerSuperResManager() {
        DtvSystem dtvSystem = PortingManager.getDtvSystem();
        return dtvSystem.registerAsSystemManager();
    }
    
    public static synchronized boolean resourceTerm() {
        if (inited) {
            inited = false;

            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }

            Clock.term();
            IdtvEPG.clearAll();
            IdtvDatabase.term();
            DtvSystem dtvSystem = PortingManager.getDtvSystem();
            return dtvSystem.dtvTerm();
        }
        return false;
    }

    /**
     * Only the first call takes effect; later calls leave MW_DATA_DIR unchanged even if they pass
     * another directory.
     */
    public static void mwPreInit(String appBaseDir) {
        if (preInited)
            return;
        MWConfig.MW_DATA_DIR = appBaseDir;
        preInited = true;
    }
    
    public DtvPlayer getDtvPlayer() {
        // Remembered in the static field so that resourceTerm or resourceForceTerm can stop it
        // later.
        player = DtvAvProxy.getInstance();
        return player;
    }
    
    public DvbNetworkInterfaceController getSystemNIC() {
        return DtvAvProxy.getInstance().getNIC();
    }
    
    public void restoreDefault() {
        IdtvDatabase.restoreDefault();
    }
}
