/*
 * Decodes a cable delivery system descriptor from packed BCD digits into frequency, symbol rate,
 * modulation and FEC values, and stores the result on the descriptor. Input shorter than 11 bytes
 * is retagged invalid instead.
 */
package com.galnovan.idtv.si;

public class CableDelivSysDr {
	public int freqMHz;
	public int symKHz;
	public int qamApp;
	public byte fec_inner;
	public byte fec_outer;
	
	private CableDelivSysDr(int freq, int sym, int qam, byte outer, byte inner) {
		freqMHz = freq;
		symKHz = sym;
		qamApp = qam;
		fec_inner = inner;
		fec_outer = outer;
	}
	
	static void decode(Descriptor desc) {
		byte[] data = desc.data;
		if (data.length < 11) {
			desc.tag = SI.INVALID_DVBPSI_DESC;
			return;
		}
		int freq = data[0]&0xff;
		// Each byte holds two BCD digits. Bytes 0x03 0x46 0x00 0x00 build 3, 346, 34600 and
		// 3460000, and dividing by 10000 gives 346.
		freq = ((freq>>>4)&0xf) * 10 + (data[0]&0xf);
		freq = freq * 100 + (((data[1]&0xff)>>>4)&0xf) * 10 + (data[1]&0xf);
		freq = freq * 100 + (((data[2]&0xff)>>>4)&0xf) * 10 + (data[2]&0xf);
		freq = freq * 100 + (((data[3]&0xff)>>>4)&0xf) * 10 + (data[3]&0xf);
		freq/= 10000;
		
		byte outer = (byte) (data[5] & 0xf);
		
		int qam = data[6]&0xff;

		// Values 1 to 5 map to themselves, and any other raw value passes through unchanged.
		switch(qam) {
		case 1: qam = 1; break;
		case 2: qam = 2; break;
		case 3: qam = 3; break;
		case 4: qam = 4; break;
		case 5: qam = 5; break;
		}
		
		int sym = data[7]&0xff;
		sym = ((sym>>>4)&0xf) * 10 + (data[7]&0xf);
		sym = sym * 100 + (((data[8]&0xff)>>>4)&0xf) * 10 + (data[8]&0xf);
		sym = sym * 100 + (((data[9]&0xff)>>>4)&0xf) * 10 + (data[9]&0xf);
		// The seventh digit is the high nibble of data[10]; its low nibble is the inner FEC. Bytes
		// 0x00 0x68 0x75 0x00 build 0, 68, 6875 and 68750, which becomes 6875 after dividing by
		// 10.
		sym = sym * 10 + (((data[10]&0xff)>>>4)&0xff);
		sym/=10;
		
		byte inner = (byte) (data[10] & 0xf);
		
		desc.decoded = new CableDelivSysDr(freq, sym, qam, outer, inner);
	}
}
