/*
 * Callback for data received from a DetachableSecurityDevice, registered through registerListener.
 */
package org.ixnelix.net.cas.detachable;

public interface DetachableSecurityDeviceListener
{
    public void receiveData(byte[] data);
}
