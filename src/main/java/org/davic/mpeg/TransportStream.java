package org.davic.mpeg;

/**
 * An MPEG-2 transport stream, identified by its transport stream id on one tuner.
 */
public abstract class TransportStream {
	protected int tunerMask;

	protected int tsid;

	protected TransportStream() {
	}

	public TransportStream(int tunerMask, int tsid) {
		this.tunerMask = tunerMask;
		this.tsid = tsid;
	}

	public int getTransportStreamId() {
		return tsid;
	}

	/**
	 * The index of the tuner the stream is received on.
	 */
	public int getTunerMask() {
		return tunerMask;
	}

	public abstract Service retrieveService(int serviceId);

	public abstract Service[] retrieveServices();

	/**
	 * Equal when the transport stream id and the tuner match.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof TransportStream))
			return false;
		TransportStream o = (TransportStream) obj;
		return tsid == o.tsid && tunerMask == o.tunerMask;
	}

	public int hashCode() {
		return tsid * 31 + tunerMask;
	}
}
