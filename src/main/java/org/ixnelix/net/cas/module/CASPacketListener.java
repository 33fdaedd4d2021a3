/*
 * Callback receiving descriptor and private-data bytes for a channel id.
 */
package org.ixnelix.net.cas.module;

public interface CASPacketListener {
	 public void casPacketArrived(int channelID, byte[] descriptor, byte[] privdata);
}
