/*
 * Decodes a conditional access descriptor into a system id, a PID and any remaining private bytes,
 * and stores the result on the descriptor.
 */
package com.galnovan.idtv.si;

import java.util.Arrays;

public class CADr {
	public int ca_system_id;
	public int ca_pid;
	public byte[] private_data;
	private CADr(int id, int pid, byte[] data) {
		ca_system_id = id;
		ca_pid = pid;
		private_data = data;
	}
	static void decode(Descriptor desc) {
		byte[] data = desc.data;
		if (data.length < 4) {
			// Fewer than four bytes cannot hold both id and PID, so the descriptor is retagged
			// invalid and decoded stays unset.
			desc.tag = SI.INVALID_DVBPSI_DESC;
			return;
		}
		int id = ((data[0]&0xff)<<8)|(data[1]&0xff);
		// Only the low 13 bits form the PID: bytes 0xE1 0x23 give (0x01<<8)|0x23 = 0x123.
		int pid = ((data[2]&0x1f)<<8)|(data[3]&0xff);
		
		int privlen = data.length - 4;
		// Private data is capped at 251 bytes.
		if (privlen > 251) privlen = 251;
		byte[] priv = new byte[0];
		if (privlen > 0) {
			try {
				priv = Arrays.copyOfRange(data, 4, 4+privlen);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		desc.decoded = new CADr(id, pid, priv);
	}

	@Override
	public boolean equals(Object _obj) {
		// Equality compares only system id and PID; private data is ignored.
		if (!(_obj instanceof CADr)) return false;
		CADr o = (CADr)_obj;
		if (this.ca_system_id == o.ca_system_id &&
			this.ca_pid == o.ca_pid ) return true;
		return false;
	}

	
}
