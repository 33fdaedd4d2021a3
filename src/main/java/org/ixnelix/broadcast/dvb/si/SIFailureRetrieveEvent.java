package org.ixnelix.broadcast.dvb.si;

/**
 * This event is sent by the Service Information Retrieval Mechanism when a
 * retrieve operation has failed.
 *
 */
public class SIFailureRetrieveEvent extends SIRetrieveEvent {
	/**
	 * Stored as given. A null reason is not replaced, so getReason() can return null.
	 */
	SIRequestFailureType reason;

	/**
	 * appData and request go to SIRetrieveEvent, so the listener can match this failure to the
	 * call that made the request.
	 */
	public SIFailureRetrieveEvent(Object appData,SIRequest request, SIRequestFailureType reason){
		super(appData,request);
		this.reason = reason;
	}

	/**
	 * Returns the failure reason responsible for the retrieve
	 * failing.
	 *
	 * @return The reason for the failure.
	 */
	public SIRequestFailureType getReason(){return reason;}
};
