/*
 * Holds the fields of one EPG event: IDs, start, end, duration, running status, CA flag, nibbles,
 * title and description. The constructor sets only the three stream and service IDs.
 */
package com.galnovan.idtv.epg;

import java.util.Calendar;

public class RawEvent {
	public int ts_id;
	public int onid;
	public int service_id;
	public int event_id;
	public Calendar start;
	public Calendar end;
	public int duration;
	public int running_status;
	public boolean free_ca;
	public byte [] nibbles;
	public String title;
	public String description;
	public RawEvent(int ts_id, int onid,int service_id) {
		this.ts_id = ts_id;
		this.onid = onid;
		this.service_id = service_id;		
	}
}
