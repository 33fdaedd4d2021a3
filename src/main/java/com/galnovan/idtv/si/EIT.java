/*
 * Parses an event information section body into the service's header fields and an ordered chain
 * of events, each with its start, end, duration, status flags and descriptors. writeData reads
 * from the inherited index cursor and appends through tail_event, so repeated calls extend the
 * same chain. The short event and time-shifted event decodings are pulled out of each event's
 * descriptors for direct access.
 */
package com.galnovan.idtv.si;

import com.galnovan.idtv.MJDBCD;

import java.util.Arrays;
import java.util.Calendar;

public class EIT extends SI {
	public int ts_id;
	public int onid;
	public int service_id;
	public int segment_last_sn;
	public int last_table_id;
	
	public EitEvent first_event;
	public EitEvent tail_event;
	
	public class EitEvent {
		public EitEvent(int eid, Calendar st, int dur, int rs, boolean fc) {
			event_id = eid;
			start_time = st;
			duration = dur;
			running_status = rs;
			free_ca = fc;
			is_nvod = false;
			// end_time is a clone, so adding the duration leaves start_time unchanged; a 20:00
			// start with 5400 seconds ends at 21:30.
			end_time = (Calendar) start_time.clone();
			end_time.add(Calendar.SECOND, dur);
		}
		public int event_id;
		public Calendar start_time;
		public Calendar end_time;
		public int duration;
		public int running_status;
		public boolean free_ca;
		public boolean is_nvod;
		
		public Descriptor first_descriptor;
		public ShortEventDr short_event;
		public TimeShiftedEventDr tshifted_event; 
		public EitEvent next;
	}
	public void writeData(Object appData, byte[] data) {
		int descriptor_loop_length;
		int event_id;
		Calendar start_time;
		int duration;
		int running_status;
		boolean freeca;
		
		service_id = extension;
		// The 6-byte header holds the ts id, network id, segment last section number and last
		// table id.
		if (index + 6 > data.length) return;
		ts_id = ((data[index]&0xff) << 8)|(data[index + 1]&0xff);
		onid = ((data[index + 2]&0xff) << 8)|(data[index + 3]&0xff);
		segment_last_sn = data[index + 4]&0xff;
		last_table_id = data[index + 5]&0xff;
		index += 6;
		// Each event needs 12 header bytes, and the last 4 bytes of data are never read as event
		// data.
		while (index + 12 <= data.length - 4) {
			event_id = ((data[index]&0xff) << 8)|(data[index + 1]&0xff);
			MJDBCD md = new MJDBCD(data, index + 2);
			start_time = md.asCalendar();
			md = new MJDBCD(data[index + 7], data[index + 8], data[index + 9]);
			duration = md.asSecondsHMS();
			// Byte 0x94 gives running status 0x94>>>5 = 4, free_ca true from bit 0x10, and a
			// descriptor loop length whose high nibble is 4.
			running_status = (data[index + 10]&0xff)>>>5;
			freeca = (data[index + 10] & 0x10) == 0x10;
			descriptor_loop_length = ((data[index + 10] & 0xf) << 8)|(data[index + 11]&0xff);

			EitEvent eite = new EitEvent(event_id, start_time, duration, running_status, freeca);
			int ilen ;
			for (ilen = 0, index += 12; ilen < descriptor_loop_length && index + 2 <= data.length; ) {
				byte beg = data[index];
				int len = data[index + 1]&0xff;
				if (len > 0) {
					if (len + 2 <= descriptor_loop_length - ilen && index + 2 + len <= data.length) {
						
						Descriptor desc = new Descriptor(beg, len, 
								Arrays.copyOfRange(data, index + 2, index + 2 + len));
						desc.next = eite.first_descriptor;
						eite.first_descriptor = desc;
						
						
						if (beg == SHORT_EVENT_DESC) {
							// decoded comes from the Descriptor constructor; when several such
							// descriptors exist, the last one read wins.
							eite.short_event = (ShortEventDr)desc.decoded;
						}
						if (beg == TSHIFTED_EVENT_DESC) {
							eite.tshifted_event = (TimeShiftedEventDr)desc.decoded;
						}
					}
				}
				ilen += len + 2;
				index += len + 2;
			}
			// Events are appended at the tail so the chain keeps the order found in data, whereas
			// descriptors are prepended.
			if (first_event == null) 
			{
				first_event = eite;
				tail_event = eite;
			}
			else
			{
				tail_event.next = eite;
				tail_event = eite;
			}
		}
		
			
	}
}
