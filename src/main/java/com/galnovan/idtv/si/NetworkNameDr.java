/*
 * Decodes a network name descriptor payload into a string and attaches the result to the
 * descriptor.
 */
package com.galnovan.idtv.si;

public class NetworkNameDr {
	public String networkName;
	private NetworkNameDr(String networkName) {
		this.networkName = networkName;
	}
	static void decode(Descriptor desc) {
		String networkName = null;
		// Any parse failure is swallowed, so the decoded object then carries a null networkName.
		try { networkName = CharCode.parseCharacters(desc.data); } catch (Exception e) {}
		desc.decoded =  new NetworkNameDr(networkName);
	}
}
