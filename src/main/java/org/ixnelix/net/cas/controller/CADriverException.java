/*
 * Checked exception that the card and descrambler driver classes throw when a native call or an
 * argument check fails.
 */
package org.ixnelix.net.cas.controller;

@SuppressWarnings("serial")
public class CADriverException extends Exception
{
    public CADriverException()
    {
        super();
    }

    public CADriverException(String msg)
    {
        super(msg);
    }
}
