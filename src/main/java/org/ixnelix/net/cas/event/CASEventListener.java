package org.ixnelix.net.cas.event;

/**
 * Interface implemented by CA Systems in order to receive CA Event
 * notification.
 */
public interface CASEventListener {
    /**
     * This method is called by CA Manager to notify a CA Event receiver.
     * 
     * @param aCASEventInfo
     *            Information about a service that triggered this CA Event.
     * @param aCASAppInfo
     *            Information about the application that triggered this CA
     *            Event.
     * @param isSuccess
     *            Result reported with this CA Event.
     * @param callId
     *            Token identifying the CA request.
     */
    public void receiveCASEvent(CASEventInfo aCASEventInfo,
            CASAppInfo aCASAppInfo, boolean isSuccess, int callId);
}
