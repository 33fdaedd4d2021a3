/*
 * Static lookup for the device; getAllDevices returns null here.
 */
package org.ixnelix.net.cas.detachable;

public class DetachableSecurityDeviceManager
{
    public DetachableSecurityDeviceManager()
    {

    }

    public static DetachableSecurityDevice getAllDevices()
    {
        return null;
    }
}
