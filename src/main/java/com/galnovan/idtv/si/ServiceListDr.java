/*
 * Decodes a service list descriptor into (service id, service type) pairs in the order they
 * appear, and stores the list on the Descriptor.
 */
package com.galnovan.idtv.si;

import java.util.ArrayList;

public class ServiceListDr {
	public ArrayList<SrvIdType> srvlist = new ArrayList<SrvIdType>();
	
	private ServiceListDr() {
	}
	
	static void decode(Descriptor desc) {
		byte[] data = desc.data;
		// Each entry takes 3 bytes and leftover bytes are ignored; for example, 7 bytes give 2
		// entries and fewer than 3 mark the descriptor invalid.
		int cnt = data.length / 3;
		
		if (cnt == 0) {
			desc.tag = SI.INVALID_DVBPSI_DESC;
			return ;
		}
		
		ServiceListDr sldr = new ServiceListDr();
		
		int i = 0;
		while (cnt > 0) {
			// A big-endian 16-bit id; bytes 0x12 0x34 give 0x1234.
			int srvid  = (data[i] & 0xFF) << 8 | (data[i+1] & 0xFF);
			int srvtype = data[i+2] & 0xFF;
			
			i += 3;
			cnt--;
			
			sldr.srvlist.add(new SrvIdType(srvid, srvtype));
		}
		
		desc.decoded = sldr;
	}
	
	public static class SrvIdType {
		public int service_id;
		public int service_type;
		
		public SrvIdType(int srvid, int type) {
			this.service_id = srvid;
			this.service_type = type;
		}
	}
}
