/*
 * Adapts a RawES record to both the DvbElementaryStream base and the SIElementaryStream interface.
 * PID and component id are passed to the base, and the other getters answer from the record and
 * its linked service and transport stream.
 */
package com.galnovan.idtv.si;

import org.davic.mpeg.dvb.DvbElementaryStream;
import org.ixnelix.broadcast.dvb.si.SIDatabase;
import org.ixnelix.broadcast.dvb.si.SIDescriptor;
import org.ixnelix.broadcast.dvb.si.SIElementaryStream;

public class ElementaryStreamImp extends DvbElementaryStream implements SIElementaryStream {
	IdtvDatabase idtv;
	
	private RawES raw;
	protected ElementaryStreamImp(ServiceImp srv, RawES raw, IdtvDatabase idtv) {
		super(srv, raw.pid, raw.component_id);
		this.raw = raw;
		this.idtv = idtv;
	}
	@Override
	public int getType() {
		return SI_ES;
	}

	@Override
	public SIDescriptor[] getDescriptors() {
		// No descriptors are exposed; callers always get null.
		return null;
	}

	@Override
	public SIDatabase getSIDatabase() {
		return idtv.getSIDatabase();
	}

	@Override
	public byte getComponentTag() {
		return (byte)raw.component_id;
	}

	@Override
	public short getElementaryPID() {
		return (short)raw.pid;
	}

	/**
	 * This is read through raw.srv.ts, so the record must already be linked to its service and
	 * transport stream.
	 */
	@Override
	public int getOriginalNetworkID() {
		return raw.srv.ts.onid;
	}

	@Override
	public int getServiceID() {
		return raw.srv.service_id;
	}

	/**
	 * Only the low 8 bits survive: a raw type of 0x11B reports 0x1B here, while getStreamRawType
	 * returns the full 0x11B.
	 */
	@Override
	public byte getStreamType() {
		return (byte)(raw.type&0xff);
	}
	
	public int getStreamRawType() { return raw.type; }
	
	@Override
	public int getTransportStreamID() {
		return raw.srv.ts.ts_id;
	}

}
