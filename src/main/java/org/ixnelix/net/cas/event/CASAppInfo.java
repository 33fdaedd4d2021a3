package org.ixnelix.net.cas.event;

/**
 * This interface may be used to request access to information about an
 * application for which a CA Event has been received.
 */
public interface CASAppInfo {
    /**
     * Returns the AID of the application that the CA Event concerns.
     */
    public int getAID();

    public int getOID();
}
