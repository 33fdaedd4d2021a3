/*
 * Decodes a time-shifted service descriptor into its big-endian 16-bit reference service id; data
 * shorter than 2 bytes marks it invalid.
 */
package com.galnovan.idtv.si;

public class TimeShiftedServiceDr {
    public int ref_service_id;
    
    private TimeShiftedServiceDr(int ref_service_id) {
        this.ref_service_id = ref_service_id;
    }
    
    static void decode(Descriptor desc) {
        byte[] data = desc.data;
        if (data == null || data.length < 2) {
            desc.tag = SI.INVALID_DVBPSI_DESC;
            return;
        }
        
        int srvid = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
        
        desc.decoded = new TimeShiftedServiceDr(srvid);
    }
}
