/*
 * Holds one raw descriptor (tag, length and payload bytes) and, on construction, decodes it into a
 * tag-specific object chosen by tag. Tags without a case leave decoded null. Descriptors form
 * singly linked lists through next.
 */
package com.galnovan.idtv.si;

public class Descriptor {

	public byte 	tag;
	public final int length;
	public final byte[] data;

	Object decoded;
	Descriptor next;
	/**
	 * A decoder may change tag to SI.INVALID_DVBPSI_DESC when the payload is too short, which is
	 * why tag is not final.
	 */
	public Descriptor(byte beg, int l, byte[] dt) {
		tag = beg;
		length = l;
		data = dt;
		next = null;
		decoded = null;
		
		decode();
	}
	
	/**
	 * The copy shares the same data array and takes the original's decoded object, replacing the
	 * one its own constructor produced. Its next starts null, so it can join a separate list.
	 */
	public Descriptor copy() {
		Descriptor desc = new Descriptor(tag, length, data);
		desc.decoded = this.decoded;
		return desc;
	}
	
	public Object getDecoded() {
		return decoded;
	}
	
	public Descriptor getNext() { return next; }
	
	private void decode() {
		switch(tag) {
		case SI.CA_DESC: 
			CADr.decode(this);
			break;
		case SI.NETWORK_NAME_DESC:
			NetworkNameDr.decode(this);
			break;
		case SI.SERVICE_LIST_DESC:
			ServiceListDr.decode(this);
			break;
		case SI.CABLE_DELIVSYS_DESC: 
			CableDelivSysDr.decode(this);
			break;
		case SI.BOUQUET_NAME_DESC:
			BouquetNameDr.decode(this);
			break;
		case SI.SERVICE_DESC:
			ServiceDr.decode(this);
			break;	
		case SI.NVOD_REF_DESC: 
			NvodRefDr.decode(this);
			break;
		case SI.TSHIFTED_SERVICE_DESC: 
			TimeShiftedServiceDr.decode(this);
			break;
		case SI.SHORT_EVENT_DESC: 
			ShortEventDr.decode(this);
			break;
		case SI.TSHIFTED_EVENT_DESC: 
			TimeShiftedEventDr.decode(this);
			break;
		case SI.STREAM_IDENTIFIER_DESC:
			StreamIdentifierDr.decode(this);
			break;	
		}
	}
}
