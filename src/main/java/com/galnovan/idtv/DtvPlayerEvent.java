/*
 * Carries a player event's type code, reason code and source, and toString turns both codes into
 * short names.
 */
package com.galnovan.idtv;

import java.util.EventObject;

public class DtvPlayerEvent extends EventObject {

	public static final int TYPE_SUCCESS = 0;
	public static final int TYPE_START = 1;
	public static final int TYPE_STOP = 2;
	public static final int TYPE_FAIL = 3;
	
	public static final int REASON_UNKNOWN = 0;
	public static final int REASON_CA_NOAUTH = 1;
	public static final int REASON_SIGNAL_LOCKFAIL = 2;
	public static final int REASON_EXTERNAL_SOURCE_SI_FAIL = 3;

	
	int type;
	int reason;
	
	/**
	 * @param source if registered to this player, then the source is player.
	 */
	public DtvPlayerEvent(int type, int reason, Object source) {
		super(source);
		this.type = type;
		this.reason = reason;
	}

	public int getType(){
		return type;
	}
	
	public int getReason(){
		return reason;
	}
	
	/**
	 * Indexed directly by the TYPE_ values 0 to 3, as reasonstr is by the REASON_ values.
	 */
	static final private String[] typestr = new String[]{
		"success", "start", "stop", "fail"
	};
	
	static final private String[] reasonstr = new String[]{
		"unknown", "noauth", "lockfail", "sifail"
	};

	@Override
	public String toString(){
		// A reason out of range prints as unknown, while a type out of range prints as its number.
		// For example, type 11 with reason 5 gives "type: 11  reason: unknown".
		String rea = reasonstr[0];
		if(reason >= 0 && reason < reasonstr.length){
			rea = reasonstr[reason];
		}
		// subclasses use type values beyond the names above
		String typ = (type >= 0 && type < typestr.length) ? typestr[type] : String.valueOf(type);
		return "type: " + typ + "  reason: " + rea;
	}
}
