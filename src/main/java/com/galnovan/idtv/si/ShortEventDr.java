/*
 * Decodes a short event descriptor into a language code, an event name and an event text.
 */
package com.galnovan.idtv.si;

import java.util.Arrays;

public class ShortEventDr {
	public String iso639code;
	public String event_name;
	public String event_text;
	
	private ShortEventDr(String isocode, String name, String text) {
		this.iso639code = isocode;
		this.event_name = name;
		this.event_text = text;
	}
	
	static void decode(Descriptor desc) {
		byte[] data = desc.data;
		String code = null;
		String name = null;
		String text = null;
		
		try {
			// Three language bytes, decoded with the platform default charset.
			code = new String(data, 0, 3);
			int len = data[3] & 0XFF;
			// A zero length leaves the field null instead of empty.
			if (len > 0)
				name = CharCode.parseCharacters(Arrays.copyOfRange(data, 4, 4+len));
			int len2 = data[4+len] & 0XFF;
			if (len2 > 0)
				text = CharCode.parseCharacters(Arrays.copyOfRange(data, 4+len+1, 5+len+len2));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Stored even when parsing threw; fields not reached stay null, and the tag is never
		// marked invalid here.
		desc.decoded = new ShortEventDr(code, name, text);
	}
}
