/*
 * Service that answers its elementary-stream lookups by component tag, by PID or as a full list,
 * by asking the IdtvDatabase given at construction.
 */
package org.davic.mpeg.dvb;

import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.ServiceImp;

import org.davic.mpeg.ElementaryStream;
import org.davic.mpeg.Service;

public class DvbService extends Service {
	protected IdtvDatabase idtv = null;

	protected DvbService() {
	}

	public DvbService(DvbTransportStream ts, int id, IdtvDatabase idtv) {
		super(ts, id);
		this.idtv = idtv;
	}

	public DvbElementaryStream retrieveDvbElementaryStream(int componentTag) {
		// Each lookup casts this to ServiceImp, so the object must be of that subtype or a
		// ClassCastException is thrown.
		return idtv.getElementaryStreamByTag((ServiceImp)this, componentTag);
	}

	public ElementaryStream retrieveElementaryStream(int pid) {
		return idtv.getElementaryStreamByPid((ServiceImp)this, pid);
	}

	public ElementaryStream[] retrieveElementaryStreams() {
		return idtv.listElementaryStreams((ServiceImp)this);
	}
}
