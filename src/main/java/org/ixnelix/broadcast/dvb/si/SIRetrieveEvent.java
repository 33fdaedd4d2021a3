package org.ixnelix.broadcast.dvb.si;

/**
 * The base class of the events sent to an SIRetrieveListener. Both values may be null: the
 * request can be posted before the caller has stored it.
 */
public abstract class SIRetrieveEvent {
	Object appData;

	SIRequest request;

	protected SIRetrieveEvent(Object appData, SIRequest request) {
		this.appData = appData;
		this.request = request;
	}

	/**
	 * Returns the application data passed to the retrieve call.
	 */
	public Object getAppData() {
		return appData;
	}

	/**
	 * Returns the request this event answers.
	 */
	public SIRequest getSIRequest() {
		return request;
	}
}
