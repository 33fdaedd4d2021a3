/*
 * Parses a bouquet section body into bouquet-level descriptors followed by a chain of
 * per-transport-stream entries, each with its own descriptors. writeData reads from the inherited
 * index cursor and advances it field by field, so it expects index to already point past the
 * section header. Each list is built by prepending, so items end up in the reverse of their order
 * in data. Copies of bouquet name and service list descriptors also go into separate lists, so
 * they can be looked up directly.
 */
package com.galnovan.idtv.si;

import java.util.Arrays;

public class BAT extends SI {
	/**
	 * One transport stream entry of the bouquet: first_descriptor holds all of its descriptors,
	 * and service_list holds copies of the service list ones only.
	 */
	public class BatTs {
		public BatTs(int ts_id, int onid) {
			this.ts_id = ts_id;
			this.onid = onid;
			first_descriptor = null;
			next = null;
		}
		
		public int ts_id;
		public int onid;
		
		public Descriptor first_descriptor;
		public Descriptor service_list;
		
		public BatTs next; 
	}
	public int bouquet_id;
	/**
	 * Holds copies of the bouquet name descriptors only, linked separately so that
	 * first_descriptor's chain is left intact.
	 */
	public Descriptor bouquet_name;
	
	public Descriptor first_descriptor;
	public BatTs first_bat_ts;
	
	public void writeData(Object appData, byte[] data) {
		int descriptor_loop_length;
		bouquet_id = extension;
		Descriptor d;
		int l;

		if (index + 2 > data.length) return;
		// The loop length is 12 bits: bytes 0xF0 0x12 give (0x0<<8)|0x12 = 18, since the upper
		// nibble is masked off.
		descriptor_loop_length = ((data[index] & 0xf) << 8)|(data[index + 1]&0xff);

		for (l = 0,  index+= 2; l + 2 <= descriptor_loop_length && index + 2 <= data.length; ) {
			byte beg = data[index];
			int descriptor_length = data[index + 1]&0xff;
			if (descriptor_length > 0) {
				// A descriptor that would run past the declared loop or the end of data is
				// dropped, but the cursor still advances below, so the loop still ends.
				if (descriptor_length + 2 <= descriptor_loop_length - l && index + 2 + descriptor_length <= data.length) {
					d = new Descriptor(
							beg,
							descriptor_length, 
							Arrays.copyOfRange (data, index + 2, index + 2 + descriptor_length));
					d.next = first_descriptor;
					first_descriptor = d;
					if (beg == BOUQUET_NAME_DESC) {
						// A copy is linked because each Descriptor has a single next field, and
						// that field is already used by first_descriptor's chain.
						Descriptor bd = d.copy();
						bd.next = bouquet_name;
						bouquet_name = bd;
					}
				}
			}
			// Zero-length descriptors are not stored but still consume their two header bytes.
			l += 2 + descriptor_length;
			index += 2 + descriptor_length;
		}
		
		//bat transport_stream_loop_length
		if (index + 2 > data.length) return;
		int transport_stream_loop_length = ((data[index]&0xf) << 8)|(data[index+1]&0xff);
		index += 2;

		BatTs b;
		
		// Each entry needs a 6-byte header: a 16-bit ts id, a 16-bit network id and a 12-bit
		// descriptor loop length.
		for (l = 0; l + 6 <= transport_stream_loop_length && index + 6 <= data.length;) {

			int ts_id = ((data[index]&0xff) << 8)|(data[index + 1]&0xff);
		    int onid = ((data[index + 2]&0xff) << 8)|(data[index + 3]&0xff);
			descriptor_loop_length = ((data[index + 4] & 0xf) << 8)|(data[index + 5]&0xff);
			
			index += 6;
			b = new BatTs(ts_id, onid);
			
			int ilen;
			for (ilen = 0; ilen + 2 <= descriptor_loop_length && index + 2 <= data.length; ) {
				byte beg = data[index];
				int descriptor_length = data[index + 1] & 0xff;
				if (descriptor_length > 0) {
					if (descriptor_length + 2 <= descriptor_loop_length - ilen && index + 2 + descriptor_length <= data.length) {
						d = new Descriptor(
								beg,
								descriptor_length, 
								Arrays.copyOfRange (data, index + 2, index + 2 + descriptor_length));
						d.next = b.first_descriptor;
						b.first_descriptor = d;
						if (beg == SERVICE_LIST_DESC) {
							Descriptor bd = d.copy();
							bd.next = b.service_list;
							b.service_list = bd;
						}

					}
				}
				ilen+= (2 + descriptor_length);
				index += 2 + descriptor_length;
			}
			b.next = first_bat_ts;
			first_bat_ts = b;
			// l advances by the declared loop length, not by how far index moved, so a truncated
			// inner loop does not shift the outer count.
			l += (6 + descriptor_loop_length);
		}
	}
}
