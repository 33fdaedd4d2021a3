package org.ixnelix.net.cas.module;

/**
 * This interface provides methods to retrieve information of a CA Descriptor
 * attaching to NIT's transport descriptor loop or PMT's program descriptor
 * loop.
 *
 */
public interface CADescriptor {

    /**
     * Returns the CA system ID of this CA Descriptor.
     *
     */
    public int getCASystemId();

    /**
     * Returns the PID of the stream that is carrying related entitlement management messages.
     *
     */
    public int getPid();

    /**
     * Returns the private data field. 
     */
    public byte[] getPrivateData();
}
