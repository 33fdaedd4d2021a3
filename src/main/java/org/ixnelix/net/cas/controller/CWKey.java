/*
 * A Key with an even or odd parity; TXDescramblerContext loads it into the matching slot.
 */
package org.ixnelix.net.cas.controller;

public class CWKey extends Key {
	private int parity = -1;
	public final static int PARITY_EVEN = 0;
	public final static int PARITY_ODD = 1;
	
	public CWKey(byte[] value, boolean encrypted, int parity) {
		super(value, encrypted);
		this.parity = parity;
	}
	
	public int getParity() {
		return parity;
	}
}
