package org.ixnelix.net.cas.event;

import org.davic.net.tuning.NetworkInterface;

/**
 * This interface may be used to request access to information about the
 * service for which a CA Event has been received.
 */
public interface CASEventInfo {
    /**
     * Type values are single bits (0x1, 0x2, 0x4), so they can be tested with a bitwise AND.
     */
    public final static int TYPE_PRESENTATION = 0x1;

    public final static int TYPE_RECORDING = 0x2;

    public final static int TYPE_BUFFERING = 0x4;

    public int getType();

    public NetworkInterface getNetworkInterface();

    public Object getAssociatedService();

    public Object getServiceContext();
}
