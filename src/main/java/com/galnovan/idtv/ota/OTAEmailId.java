/*
 * Pairs a provider id with a message id; setDefault sets both to 0xFFFF instead of zero, and
 * toString prints the two values.
 */
package com.galnovan.idtv.ota;

public class OTAEmailId {
	private int uProvID;
	private int uMsgID;

	public int getuProvID() {
		return uProvID;
	}

	public void setuProvID(int uProvID) {
		this.uProvID = uProvID;
	}

	public int getuMsgID() {
		return uMsgID;
	}

	public void setuMsgID(int uMsgID) {
		this.uMsgID = uMsgID;
	}
	
	public void setDefault(){
		uProvID = 0xFFFF;
		uMsgID = 0xFFFF;
	}
	
	@Override
	public String toString(){
		return "uProvID: "+uProvID+", uMsgID: "+uMsgID;
	}
}
