package com.galnovan.idtv.si;

/**
 * One raw descriptor. The constructor runs the decoder for its tag, which may set tag to -1 when
 * data is too short.
 */
public class Descriptor {

	public byte 	tag;
	public final int length;
	public final byte[] data;

	Object decoded;
	Descriptor next;
	public Descriptor(byte beg, int l, byte[] dt) {
		tag = beg;
		length = l;
		data = dt;
		next = null;
		decoded = null;
		
		// Called last, because decoders read data and write tag and decoded.
		decode();
	}
	
	public Descriptor copy() {
		// The copy shares data, decodes again, then takes this object's decoded value. Its next
		// starts null.
		Descriptor desc = new Descriptor(tag, length, data);
		desc.decoded = this.decoded;
		return desc;
	}
	
	public Object getDecoded() {
		return decoded;
	}
	
	public Descriptor getNext() { return next; }
	
	private void decode() {
		// Tags not listed leave decoded null.
		switch(tag) {
		case (byte)(0x09): 
			CADr.decode(this);
			break;
		case (byte)(0x40):
			NetworkNameDr.decode(this);
			break;
		case (byte)(0x41):
			ServiceListDr.decode(this);
			break;
		case (byte)(0x44): 
			CableDelivSysDr.decode(this);
			break;
		case (byte)(0x47):
			BouquetNameDr.decode(this);
			break;
		case (byte)(0x48):
			ServiceDr.decode(this);
			break;	
		case (byte)(0x4B): 
			NvodRefDr.decode(this);
			break;
		case (byte)(0x4C): 
			TimeShiftedServiceDr.decode(this);
			break;
		case (byte)(0x4D): 
			ShortEventDr.decode(this);
			break;
		case (byte)(0x4F): 
			TimeShiftedEventDr.decode(this);
			break;
		case (byte)(0x52):
			StreamIdentifierDr.decode(this);
			break;	
		}
	}
}
