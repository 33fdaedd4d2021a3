/*
 * Callbacks through which a CAS module is told to start, update or stop descrambling for a
 * session.
 */
package org.ixnelix.net.cas.module;

public interface CASModule {
    public void startDescrambling(CASSession casSession, CAServiceComponentInfo[] caCompInfoArray);
    public void updateDescrambling(CASSession casSession, CAServiceComponentInfo[] caCompInfoArray);
    public void stopDescrambling(CASSession casSession);
}
