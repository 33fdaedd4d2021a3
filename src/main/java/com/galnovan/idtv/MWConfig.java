package com.galnovan.idtv;

/**
 * Holds the data directory default; IdtvManager.mwPreInit replaces it once with the application
 * base directory.
 */
public class MWConfig {
    
    /**
     * The data dir of applications
     */
    public static String MW_DATA_DIR = "/data/system/";
}
