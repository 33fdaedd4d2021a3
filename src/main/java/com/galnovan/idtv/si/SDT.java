/*
 * Parses Service Description Table sections into a linked list of services, each with its
 * descriptors. writeData runs once per section with index already past the eight-byte header.
 * Services from successive sections are prepended to the same list, so it ends up in reverse
 * arrival order. dump logs the ids and each service descriptor's type, provider and name.
 */
package com.galnovan.idtv.si;

import com.galnovan.idtv.MWLog;

import java.util.Arrays;

public class SDT extends SI {
    /**
     * In one service entry, first_descriptor chains every descriptor that fit, newest first.
     * srvdr, refdr and tsdr keep the decoded service, NVOD reference and time-shifted service
     * descriptors, and privdrs chains copies of all the others.
     */
    public class SdtSrv {
        public int service_id;
        public boolean eit_schedule;
        public boolean eit_present;
        public byte running_status;
        public boolean free_ca;
        public int descriptors_length;
        public Descriptor first_descriptor;

        public ServiceDr srvdr;
        public NvodRefDr refdr;
        public TimeShiftedServiceDr tsdr;

        public Descriptor privdrs;

        public SdtSrv next;

        public SdtSrv(int srvid, boolean eit_sch, boolean eit_pre, byte running, boolean cca) {
            service_id = srvid;
            eit_schedule = eit_sch;
            eit_present = eit_pre;
            running_status = running;
            free_ca = cca;
            first_descriptor = null;
            this.next = null;
        }
    }

    public int ts_id;
    public int orig_network_id;
    public SdtSrv first_service;

    public SDT() {
    }

    @Override
    public void writeData(Object appData, byte[] data) {
        // The table extension from the section header is the transport stream id.
        ts_id = this.extension;
        if (index + 3 > data.length)
            return;
        orig_network_id = ((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF);
        // Skips the two bytes of original_network_id plus one reserved byte.
        index += 3;
        while (index + 4 < data.length) {
            int serviceId = ((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF);
            boolean eit_sch = ((data[index + 2] & 0x2) >>> 1) == 1 ? true : false;
            boolean eit_pre = (data[index + 2] & 0x1) == 1 ? true : false;
            // The top three bits of byte 3 are running_status, bit 4 is free_CA, and the low four
            // bits with byte 4 form the descriptor loop length; e.g. 0x80 0x12 gives status 4,
            // free_CA false, length 18.
            byte running_status = (byte) ((data[index + 3] & 0xFF) >>> 5);
            boolean free_ca = ((data[index + 3] & 0x10) >>> 4) == 1 ? true : false;
            int sdtlen = ((data[index + 3] & 0xF) << 8) | (data[index + 4] & 0xFF);
            SdtSrv srv = new SdtSrv(serviceId, eit_sch, eit_pre, running_status, free_ca);
            index += 5;
            // A service whose five header bytes end the buffer is dropped without being added.
            if (index >= data.length)
                break;
            int it = 0;
            while (it + 2 <= sdtlen && index + 2 <= data.length) {
                byte tag = data[index];
                int i = data[index + 1] & 0xFF;
                // A descriptor is kept only if it fits both the remaining loop length and the
                // buffer. Otherwise it is skipped, but both cursors still move by its declared
                // size.
                if (i + 2 <= sdtlen - it && index + 2 + i <= data.length) {
                    Descriptor desc = new Descriptor(tag, i, Arrays.copyOfRange(data, index + 2, index + 2 + i));
                    desc.next = srv.first_descriptor;
                    srv.first_descriptor = desc;
                    switch (tag) {
                        case SERVICE_DESC:
                            srv.srvdr = (ServiceDr) desc.decoded;
                            break;
                        case NVOD_REF_DESC:
                            srv.refdr = (NvodRefDr) desc.decoded;
                            break;
                        case TSHIFTED_SERVICE_DESC:
                            srv.tsdr = (TimeShiftedServiceDr) desc.decoded;
                            break;
                        default:
                            // A copy is linked because desc's next field already belongs to the
                            // first_descriptor chain, and one object cannot sit in two lists.
                            Descriptor d = desc.copy();
                            d.next = srv.privdrs;
                            srv.privdrs = d;
                            break;
                    }
                }
                it += (i + 2);
                index += (i + 2);
            }

            srv.next = first_service;
            first_service = srv;
        }
    }

    @Override
    public void dump() {
        MWLog.logf("SDT  tsId: 0x%04x  onid: 0x%04x\n", this.ts_id, this.orig_network_id);
        for (SdtSrv srv = this.first_service; srv != null; srv = srv.next) {
            MWLog.logf("     serviceId: 0x%04x  free ca: %d\n", srv.service_id, (srv.free_ca) ? 1 : 0);
            Descriptor desc = srv.first_descriptor;
            while (desc != null) {
                if (desc.tag == SERVICE_DESC) {
                    ServiceDr sdr = (ServiceDr) desc.decoded;
                    MWLog.logf("          type: 0x%02x  provider: %s  name: %s\n", sdr.service_type, sdr.provider_name,
                            sdr.service_name);
                }
                desc = desc.next;
            }
        }
    }
}
