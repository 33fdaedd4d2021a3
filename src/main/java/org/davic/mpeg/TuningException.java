/*
 * Resource exception that may carry the transport stream involved; it stays null unless the
 * TransportStream constructor was used.
 */
package org.davic.mpeg;

public class TuningException extends ResourceException {
	TransportStream ts;

	public TuningException() {
	}

	public TuningException(String s) {
		super(s);
	}

	public TuningException(TransportStream ts) {
		this.ts = ts;
	}

	public TransportStream getTransportStream() {
		return ts;
	}
}
