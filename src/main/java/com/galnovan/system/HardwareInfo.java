package com.galnovan.system;

import java.util.HashMap;

/**
 * Static lookup of hardware properties, fetched from the native library once per key and then
 * cached.
 */
public class HardwareInfo {
     /** Hardware version */
     public static final String HW_VERSION = "hw_version";

     /** RAM size */
     public static final String RAM_SIZE = "ram_size";

     /** the provider of Soc */ 
     public static final String SOC_PROVIDER = "soc_provider";

     /** the provider of Device */	 
     public final static String DEVICE_PROVIDER = "device_provider";
     /** Device Serial Number */
     public static final String DEVICE_SERIAL_NUMBER = "device_serial_number";
     
     /** Device CA ID Number */
     public static final String DEVICE_CA_NUMBER = "device_ca_number";
     
     public static final String TRANSPORT_TYPE = "transport_type";

    static {
        // Loaded during class initialisation so getHWInfo is bound before any getProperty call.
        System.loadLibrary("txplatform");
    }

    /*
     * You can't make instances of this class.
     */
    private HardwareInfo() {
    }

    /**
     * Searches for a named property.
     *
     * @param key  the name of the property
     * @return
     *   the property value.
     * @throws java.lang.IllegalArgumentException
     *   if the argument is not a known property name (this indicates a
     *   programming error, not a runtime error).
     */
    public static String getProperty(String key)
                                         throws IllegalArgumentException {
        // The first call seeds the map with the seven known keys. An empty value means the key has
        // not been fetched yet.
        if(hwinfo_map.size() == 0){
            synchronized(hwinfo_map){
                if (hwinfo_map.size() == 0) {
                    hwinfo_map.put(HW_VERSION, "");
                    hwinfo_map.put(RAM_SIZE, "");
                    hwinfo_map.put(SOC_PROVIDER, "");
                    hwinfo_map.put(DEVICE_SERIAL_NUMBER, "");
                    hwinfo_map.put(DEVICE_CA_NUMBER, "");
                    hwinfo_map.put(TRANSPORT_TYPE, "");
                    hwinfo_map.put(DEVICE_PROVIDER, "");
                }
            }
        }

        // A key outside the seeded set yields null and is rejected below. Read under the lock, so
        // a map still being seeded is not seen.
        String val;
        synchronized(hwinfo_map){
            val = hwinfo_map.get(key);
        }
        if (val == null) {
            throw new IllegalArgumentException(
                               "Invalid property key: " + key);
        }
        
        // Not cached yet: query the native layer and remember the result
        if (val.equals("")) {
            // If the native layer returns "", the key stays uncached and is queried again on the
            // next call.
            val = getHWInfo(key);
            synchronized(hwinfo_map){
                hwinfo_map.put(key, val);
            }
        }

        return val;
    }

    static native String getHWInfo(String key); 

    /**
     * Holds every accepted key and also serves as the lock for its reads and writes.
     */
    static HashMap<String, String> hwinfo_map = new HashMap<String, String>();
                                            
}
