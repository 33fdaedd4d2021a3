/*
 * Value key for one service, made of transport stream id, original network id and service id. It
 * is usable in hash-based collections because equals and hashCode use the same three fields.
 */
package com.galnovan.idtv.si;

public class TsTriples {
	public int tsid;
	public int onid;
	public int serviceid;
	
	public TsTriples(int tsid, int onid, int serviceid) {
		this.tsid = tsid;
		this.onid = onid;
		this.serviceid = serviceid;
	}
	
	public boolean equals(Object o) {
		if (!(o instanceof TsTriples))
			return false;
		
		TsTriples obj = (TsTriples)o;
		if (this.tsid == obj.tsid &&
				this.onid == obj.onid &&
				this.serviceid == obj.serviceid)
			return true;
		
		return false;
	}
	
	public int hashCode() {
		// For example, tsid 1, onid 2 and serviceid 3 give (1*31+2)*31+3 = 1026.
		return (tsid * 31 + onid) * 31 + serviceid;
	}
	
	public String toString() {
		return "TsTriples tsid:" + tsid +
				" onid:" + onid +
				" serviceid:" + serviceid;
	}
}
