/*
 * Turns DVB text bytes into a String, choosing the charset from a leading marker byte or, when
 * there is none, by guessing between GBK and Big5. The two guessers count well-formed double-byte
 * characters and add to shared static tallies. Once one tally leads the other by more than 8,
 * later unmarked text skips guessing and uses the leading charset.
 */
package com.galnovan.idtv.si;

public class CharCode {
	static final byte ISO_IEC_10646_FLAG = 0x11;
	static final byte GB2312_FLAG = 0x13;
	static final byte GB13000_FLAG = 0x14;
	static final int GB2312_BIG5_DEVIATION = 8;
	
	/**
	 * These tallies are shared by every caller and never reset, so earlier strings steer how later
	 * ones are decoded.
	 */
	static int gb_catched = 0;
	static int big5_catched = 0;
	public static String parseCharacters(byte[] data) {
		
		// Input shorter than three bytes returns without any decoding.
		if (data.length < 3) return "";
		String s = "";
		try {
			if (data[0] == ISO_IEC_10646_FLAG) {
				s = new String(data, 1, data.length - 1, "UTF-16");
			}else if (data[0] == GB13000_FLAG) {
				// With marker 0x14, a second byte from 1 to 6 is also skipped before UTF-16
				// decoding.
				if (data[1] > 0 && data[1] < 7)
					s = new String(data, 2, data.length - 2, "UTF-16");
				else s = new String(data, 1, data.length - 1, "UTF-16");
			}else if (data[0] == GB2312_FLAG) {
				s = new String(data, 1, data.length - 1, "GBK");
			}else if (gb_catched - big5_catched > 8) {
				s = new String(data, "GBK");
			}else if (big5_catched - gb_catched > 8) {
				s = new String(data, "BIG5");
			}else {
				if (gb2312_hanChars(data)) s = new String(data, "GBK");
				else if (big5_tradChars(data)) s = new String(data, "BIG5");
				else s = new String(data, "GBK");
			}
		}catch(Exception e) {
			// A failed decode leaves s as it was before the error.
			e.printStackTrace();
		}
			
		return s;
	}

	/**
	 * Returns true only when every non-ASCII byte belongs to a valid GB2312 pair. For 'A', 0xB0,
	 * 0xA1 one pair is found, and 1*2 equals the 2 non-ASCII bytes, so the check passes.
	 */
	static boolean gb2312_hanChars(byte[] data) {
		int gbcnt = 0;
		int asciicnt = 0;
		for (int i = 0;i < data.length; i ++) {
			int c = data[i]&0xff;
			if ((c >>>7) == 0) // ascii
				asciicnt ++;
			else {
				// The second byte of a pair is consumed here, so the loop's own increment moves on
				// to the next character.
				i ++;
				if (i >= data.length) break;
				if (c < 0xb0 || c > 0xd7) continue; //gb2312 first byte
				c = data[i]&0xff;
				if (c < 0xa1 || c > 0xfe) continue; // gb2312 second byte
				gbcnt ++;
			}
		}
		int hancnt = data.length - asciicnt;
		if (gbcnt * 2 == hancnt) {
			gb_catched += gbcnt;
			return true;
		}
		return false;
	}

	static boolean big5_tradChars(byte[] data) {
		int big5cnt = 0;
		int asciicnt = 0;
		for (int i = 0;i < data.length; i ++) {
			int c = data[i]&0xff;
			if ((c >>>7) == 0)// ascii
				asciicnt++;
			else {
				i++;
				if (i >= data.length) break;
				if (c >= 0xa4 && c <= 0xc6) { //trad chinese chars first byte
					c = data[i]&0xff;
					// The second byte must lie in 0x40-0x7E or 0xA1-0xFE.
					if ((c < 0x40 || c > 0x7e) && (c < 0xa1 || c > 0xfe)) continue;// trad chinese chars second byte
					big5cnt ++;
				}
			}
		}
		int hancnt = data.length - asciicnt;
		if (big5cnt * 2 == hancnt) {
			big5_catched += big5cnt;
			return true;
		}
		return false;
	}
}
