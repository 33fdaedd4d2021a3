/*
 * Decodes a descriptor payload of six-byte entries into a list of distinct TsTriples and stores it
 * on the descriptor.
 */
package com.galnovan.idtv.si;

import java.util.ArrayList;

public class NvodRefDr {
	public ArrayList<TsTriples> nref;
	private NvodRefDr(ArrayList<TsTriples> nref) {
		this.nref = nref;
	}
	static void decode(Descriptor desc) {
		int i;
		byte[] data = desc.data; 
		// Trailing bytes that do not fill a whole entry are dropped; for example, 14 bytes give 2
		// entries.
		int cnt = data.length / 6;
		ArrayList<TsTriples> refs = new ArrayList<TsTriples>();
		for (i = 0; i < cnt; i++) {
			int pos = i * 6;
			// Each field is a big-endian 16-bit value; the 0xff masks stop sign extension of
			// Java's signed bytes.
			int tsid = ((data[pos] & 0xff) << 8) | (data[pos+1] & 0xff);
			int onid = ((data[pos+2] & 0xff) << 8) | (data[pos+3] & 0xff);
			int srvid = ((data[pos+4] & 0xff) << 8) | (data[pos+5] & 0xff);
			TsTriples nr = new TsTriples(tsid, onid, srvid);
			// Duplicates are skipped by contains, which compares entries with TsTriples.equals.
			if ( ! refs.contains(nr) )
				refs.add(nr);
		}
		desc.decoded =  new NvodRefDr(refs);
	}
}
