/*
 * Decodes a time-shifted event descriptor into the referenced service id and event id.
 */
package com.galnovan.idtv.si;

public class TimeShiftedEventDr {
	public int ref_service_id;
	public int ref_event_id;
	
	private TimeShiftedEventDr(int serviceid, int eventid) {
		this.ref_service_id = serviceid;
		this.ref_event_id = eventid;
	}
	
	static void decode(Descriptor desc) {
		byte[] data = desc.data;
		if (data == null || data.length < 4) {
			desc.tag = SI.INVALID_DVBPSI_DESC;
			return;
		}
		
		// Both ids are big-endian 16-bit values; bytes 00 05 01 02 give service 5 and event
		// 0x0102.
		int serviceid = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
		int eventid   = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
		
		desc.decoded = new TimeShiftedEventDr(serviceid, eventid);
	}
}
