/*
 * Decodes a stream identifier descriptor into its one-byte component tag, read as an unsigned
 * value from 0 to 255.
 */
package com.galnovan.idtv.si;

public class StreamIdentifierDr {
	public int component_tag;
	
	private StreamIdentifierDr(int tag) {
		component_tag = tag;
	}
	
	static void decode(Descriptor desc) {
		if (desc.data == null || desc.data.length < 1) {
			desc.tag = SI.INVALID_DVBPSI_DESC;
			return;
		}
		int tag = desc.data[0] & 0xFF;
		desc.decoded = new StreamIdentifierDr(tag);
	}
}
