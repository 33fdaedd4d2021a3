/*
 * Called by the status poller when a card is inserted (true) or removed (false).
 */
package org.ixnelix.net.cas.detachable;

public interface SMCStatusChangListener
{
    public void onSMCStatusChange(boolean bInsert);
}
