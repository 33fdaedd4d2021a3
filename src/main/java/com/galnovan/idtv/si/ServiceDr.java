/*
 * Decodes a service descriptor into its service type, provider name and service name, and stores
 * the result on the Descriptor. If the data is too short or the text cannot be parsed, the tag is
 * marked INVALID_DVBPSI_DESC instead.
 */
package com.galnovan.idtv.si;

import java.util.Arrays;

public class ServiceDr {
	public short service_type;
	public String provider_name;
	public String service_name;
	
	private ServiceDr(short type, String provider_name, String service_name) {
		this.service_type = type;
		this.provider_name = provider_name;
		this.service_name = service_name;
	}
	
	static void decode(Descriptor desc) {
		byte[] data = desc.data;
		if (data == null || data.length < 2) {
			desc.tag = SI.INVALID_DVBPSI_DESC;
			return;
		}
		// Layout: type byte, provider length, provider bytes, name length, name bytes.
		short srv_type = (short) (data[0] & 0xFF);
		int len = data[1] & 0xFF;
		
		// The provider bytes and the name-length byte must fit; for example, len 5 needs at least
		// 8 bytes, and the name length is read from data[7].
		if ((len + 3) > data.length) {
			desc.tag = SI.INVALID_DVBPSI_DESC;
			return;
		}
		
		String provider = null;
		String name = null;
		
		int slen = data[2+len] & 0xFF;
		// For example, len 5 and slen 4 need 12 bytes, and the name is copied from 8 to 12.
		if ((len + slen + 3) > data.length) {
			desc.tag = SI.INVALID_DVBPSI_DESC;
			return;
		}
		
		try {
			provider = CharCode.parseCharacters(Arrays.copyOfRange(data, 2, 2+len));
			name = CharCode.parseCharacters(Arrays.copyOfRange(data, 3+len, 3+len+slen));
		} catch (Exception e) {
			e.printStackTrace();
			desc.tag = SI.INVALID_DVBPSI_DESC;
			return ;
		}
		
		desc.decoded = new ServiceDr(srv_type, provider, name);
		
	}
}
