/*
 * Wraps a key's bytes with a flag that tells whether they are encrypted; the array is stored and
 * returned as given, not copied.
 */
package org.ixnelix.net.cas.controller;

public class Key
{
    private byte[] value    = null;
    private boolean encrypted   = false;

    public Key (byte[] value, boolean encrypted)
    {
        this.value = value;
        this.encrypted = encrypted;
    }

    public byte[] getKeyValue ()
    {
        return value;
    }

    public boolean isEncrypted ()
    {
        return this.encrypted;
    }
}
