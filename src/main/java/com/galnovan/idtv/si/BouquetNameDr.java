/*
 * Decodes a bouquet name descriptor's bytes into a string and attaches the result to the
 * descriptor.
 */
package com.galnovan.idtv.si;

public class BouquetNameDr {
	String batname;
	
	private BouquetNameDr(String name) {
		batname = name;
	}
	
	static void decode(Descriptor desc) {
		String name = null;
		try {
			// Any decoding exception leaves the name null rather than failing the descriptor.
			name = CharCode.parseCharacters(desc.data);
		}catch(Exception e) {
		}
		desc.decoded = new BouquetNameDr(name);
	}
	
	public String getName() {return batname;}
}
