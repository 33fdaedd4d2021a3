/*
 * Parses a network information section body into network-level descriptors and a chain of
 * transport stream entries; dump can then log the network name and each stream's cable parameters.
 * writeData reads from the inherited index cursor and advances it as it goes. As in BAT, each list
 * is built by prepending, so it runs in reverse of data order. Unlike BAT, zero-length descriptors
 * are kept.
 */
package com.galnovan.idtv.si;

import com.galnovan.idtv.MWLog;

import java.util.Arrays;

public class NIT extends SI {
	
	public class NitTs {
		public NitTs(int ts_id, int orig_network_id) {
			this.ts_id = ts_id;
			this.orig_network_id = orig_network_id;
			this.first_descriptor = null;
			this.next = null;
		}
		
		public int ts_id;
		public int orig_network_id;
		
		public Descriptor first_descriptor;
		
		public NitTs next;
	}
	
	
	public int network_id;
	
	public Descriptor first_descriptor = null;
	public NitTs first_ts = null;

	@Override
	public void writeData(Object appData, byte[] data) {
		int descriptor_loop_length;
		network_id = extension;
		Descriptor d;
		int l, len;
		
		if (index + 2 > data.length) return;
		// The loop length is 12 bits; the upper nibble of the first byte is masked off.
		descriptor_loop_length = ((data[index] & 0xf) << 8)|(data[index + 1]&0xff);
		for (l = 0, index += 2; l + 2 <= descriptor_loop_length && index + 2 <= data.length; ) {
			byte beg = data[index];
			len = data[index + 1]&0xff;

			// A descriptor that overruns the loop or the data is skipped, but l and index still
			// advance past it.
			if (len + 2 <= descriptor_loop_length - l && index + 2 + len <= data.length) {
				d = new Descriptor( 
						beg, len, 
						Arrays.copyOfRange (data, index + 2, index + 2 + len));
				d.next = first_descriptor;
				first_descriptor = d;
			}
			l += len + 2;
			index += len + 2;
		}
		if (index + 2 > data.length) return;
		descriptor_loop_length = ((data[index] & 0xf) << 8)|(data[index + 1]&0xff);
		index += 2;
		
		NitTs ts;
		for (l = 0; l + 6 <= descriptor_loop_length && index + 6 <= data.length; ) {
			int ts_id = ((data[index]&0xff) << 8)|(data[index + 1]&0xff);
		    int orig_network_id = ((data[index + 2]&0xff) << 8)|(data[index + 3]&0xff);
			// Each entry holds a ts id, an original network id, then a 12-bit descriptor loop
			// length.
			len = ((data[index + 4] & 0xf) << 8)|(data[index + 5]&0xff);
			ts = new NitTs(ts_id, orig_network_id);
			int ilen;
			index += 6;
			// l counts the 6-byte header here and adds the declared loop length after the inner
			// loop, regardless of what the inner loop actually consumed.
			l += 6;
			for (ilen = 0; ilen + 2<= len && index + 2 <= data.length; ) {
				byte beg = data[index];
				int descriptor_length = data[index + 1] & 0xff;
				if (ilen + descriptor_length + 2 <= len && index + 2 + descriptor_length <= data.length) {
					Descriptor desc = new Descriptor(
						beg,
						descriptor_length, 
						Arrays.copyOfRange(data, index + 2, index + 2 + descriptor_length));
					desc.next = ts.first_descriptor;
					ts.first_descriptor = desc;
				}
				ilen += descriptor_length + 2;
				index += descriptor_length + 2;
			}
			l+= len;
			ts.next = first_ts;
			first_ts = ts;
		}
	}
	
	@Override
	public void dump() {
		MWLog.logf("TS nid: 0x%04x\n", network_id);
		NetworkNameDr nd = null;
		// Because the list is prepended, the first match is the last network name that appeared in
		// data.
		for (Descriptor dr = first_descriptor; dr != null; dr = dr.next) {
			if (dr.tag == NETWORK_NAME_DESC) {
				nd = (NetworkNameDr)dr.decoded;
				break;
			}
		}
		if (nd != null) {
			MWLog.log("     network name: "+nd.networkName);
		}
		
		Descriptor desc;
		for (NitTs ts = first_ts; ts != null; ts = ts.next) {
			CableDelivSysDr cable = null;
			for (desc = ts.first_descriptor; desc != null; desc = desc.next) {
				if (desc.tag == CABLE_DELIVSYS_DESC) {
					cable = (CableDelivSysDr)desc.decoded;
					break;
				}
			}
			// A stream with no cable delivery descriptor logs a marker line instead of its
			// parameters.
			if (cable == null) MWLog.log("what happen!!!\n");
			else
			MWLog.logf("     tsid: 0x%04x onid: 0x%04x freq: %d  sym: %d  qam: %d\n", 
					ts.ts_id, ts.orig_network_id, 
					cable.freqMHz, cable.symKHz, cable.qamApp);
		}
	}
}
