/*
 * Base description of one stream within a service: its owning service, PID and association tag,
 * with -1 marking an unset PID or tag.
 */
package org.davic.mpeg;

public abstract class ElementaryStream {
	protected Service service = null;

	protected int pid = -1;

	protected int tag = -1;

	protected ElementaryStream() {
	}

	protected ElementaryStream(Service service, int pid, int tag) {
		this.service = service;
		this.pid = pid;
		this.tag = tag;
	}

	public Service getService() {
		return service;
	}

	public int getPID() {
		return pid;
	}

	/**
	 * An unset tag (-1) yields null rather than an Integer.
	 */
	public Integer getAssociationTag() {
		if (tag == -1) {
			return null;
		} else {
			return new Integer(tag);
		}
	}
}
