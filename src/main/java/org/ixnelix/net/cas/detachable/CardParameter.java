/*
 * Fourteen public int smart card interface settings that DetachableSecurityDevice fills from, and
 * writes to, indexes 0 to 13 of a native int buffer, in field order.
 */
package org.ixnelix.net.cas.detachable;

public class CardParameter
{
    public int f;
    public int d;
    public int n;
    public int bwi;
    public int cwi;
    public int bgt;
    public int freq;
    public int recv_invert;
    public int recv_lsb_msb;
    public int recv_no_parity;
    public int xmit_invert;
    public int xmit_lsb_msb;
    public int xmit_retries;
    public int xmit_repeat_dis;
}
