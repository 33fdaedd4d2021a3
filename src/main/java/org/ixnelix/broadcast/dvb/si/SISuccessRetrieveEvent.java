package org.ixnelix.broadcast.dvb.si;

/**
 * This event is sent by the Service Information Retrieval Mechanism when a
 * retrieve operation has successfully completed.
 *
 */
public class SISuccessRetrieveEvent extends SIRetrieveEvent {
	/**
	 * The array passed in is stored without a copy.
	 */
	SICommonInformation[] result;

	public SISuccessRetrieveEvent(Object appData,SIRequest request, SICommonInformation[] result){
		super(appData,request);
		// getResult() hands back this same array. Changes made through it are seen by every holder
		// of the event.
		this.result = result;
	}

	/**
	 * Returns the result of the retrieve operation.
	 *
	 * @return The result of the retrieve operation.
	 */
	public SICommonInformation[] getResult(){return result;}
};
