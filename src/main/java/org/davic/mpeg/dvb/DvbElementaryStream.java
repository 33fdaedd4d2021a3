/*
 * Elementary stream owned by a DvbService; toString reads the service id, so it requires a
 * non-null service, which the no-arg constructor leaves unset.
 */
package org.davic.mpeg.dvb;

import org.davic.mpeg.ElementaryStream;

public class DvbElementaryStream extends ElementaryStream {
	protected DvbElementaryStream() {
	}

	protected DvbElementaryStream(DvbService service, int pid, int tag) {
		super(service, pid, tag);
	}

	public String toString() {
		return "DvbElementaryStream service_id="+service.getServiceId() + " pid="+pid + " tag="+tag;
	}
}
