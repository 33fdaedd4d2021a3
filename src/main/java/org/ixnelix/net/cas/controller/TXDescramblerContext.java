/*
 * Descrambler context that keeps its own copy of the PIDs given at construction. It asks native
 * code for descramblers covering those PIDs, loads control words into them and releases them.
 * requestDesResource must run before loadCW, because loadCW throws when no descramblers are held.
 * Encrypted control words go through nativeLoadHCW with the two level keys and the scheme; plain
 * ones go through nativeLoadCW.
 */
package org.ixnelix.net.cas.controller;

public class TXDescramblerContext implements DescramblerContext
{
    /**
     * Private copy of the constructor's PID array; it is null when the constructor was given null.
     */
    private int[] dataPid;
    /**
     * Descrambler ids returned by nativeRequestDesResource; null until requestDesResource runs
     * with a non-null dataPid.
     */
    private int[] desbramblers;
    
    private native int[] nativeRequestDesResource(int[] data_pid);
    private native void  nativeReleaseDesResource(int[] des_ids);
    private native void  nativeLoadCW(int[] des_ids, byte[] ks_even, byte[] ks_odd);
    private native void  nativeLoadHCW(int[] des_ids, byte[] ci_key_even, byte[] ci_key_odd, byte[] ci_dp_key_even, byte[] ci_dp_key_odd, int scheme);
    
    public void requestDesResource()
    {
    	// Without PIDs there is nothing to request, so the method only logs and leaves
    	// desbramblers as it was.
    	if (null != dataPid)
    	{
    		System.out.println("I try to got enough Desbramblers");
    		desbramblers = nativeRequestDesResource(dataPid);
    	} else
    	{
    		System.out.println("dataPid is null");
    	}
    }
    
    public void releaseDesResource()
    {
    	if (null != desbramblers)
    	{
    		System.out.println("I will release my Desbramblers");
    		nativeReleaseDesResource(desbramblers);
    	} else
    	{
    		System.out.println("desbramblers is null");
    	}
    }
    
    @Override
    public void loadCW(int auth_para, CWKey cwkey, Key[] levelKeys, int scheme_id) throws CADriverException
    {
        // The checks run in this order: null key, then, for an encrypted key, a two-element
        // levelKeys with at least one non-null entry, then held descramblers.
        if (null == cwkey)
        {
            throw new CADriverException("Bad param");
        }
        if (true == cwkey.isEncrypted())
        {
            if ((null == levelKeys) || (levelKeys.length != 2))
            {
                throw new CADriverException("Bad param");
            }
            // One of the two level keys may be null; only the case where both are null is
            // rejected.
            if ((null == levelKeys[1]) && (null == levelKeys[0]))
            {
                throw new CADriverException("Bad param");
            }

        }
    	if ( null == desbramblers || desbramblers.length == 0 )
    	{
    		System.out.println("FATAL ERROR:No Desbramblers has been requested");
    		throw new CADriverException("No Desbramblers has been requested");
    	} else
    	{
    		System.out.println("desbramblers.length is " + desbramblers.length );
    	}
        if (cwkey.isEncrypted() && ( (null == levelKeys) || (levelKeys.length != 2)))
        {
        	throw new CADriverException("Bad param");
        }
        // Encrypted keys take the hardware path, with levelKeys[1] and levelKeys[0] as the level
        // keys (null for a missing one) plus scheme_id. Plain keys take the software path.
        if (cwkey.isEncrypted())
        {
            //hardware
        	byte[] level1 = (null == levelKeys[1]) ? null : levelKeys[1].getKeyValue();
        	byte[] level0 = (null == levelKeys[0]) ? null : levelKeys[0].getKeyValue();
        	// Only PARITY_ODD selects the odd slot; parity 0 or any other value fills the even
        	// slot, and the unused slot is passed as null.
        	if (cwkey.getParity() == CWKey.PARITY_ODD)
        	{
        		nativeLoadHCW(desbramblers, null, cwkey.getKeyValue(), level1, level0, scheme_id);
        	} else
        	{
        		nativeLoadHCW(desbramblers, cwkey.getKeyValue(), null, level1, level0, scheme_id);
        	}
        }
        else
        {
            //software
        	if (cwkey.getParity() == CWKey.PARITY_ODD)
        	{
        		nativeLoadCW(desbramblers, null, cwkey.getKeyValue());
        	} else
        	{
        		nativeLoadCW(desbramblers, cwkey.getKeyValue(), null);
        	}
        }

    }

    /**
     * Not supported; always throws.
     */
    @Override
    public void overrideChipContoller(ChipController cc) throws CADriverException
    {
    	throw new CADriverException("overrideChipContoller");        
    }
    
    /**
     * The array is copied so that later changes by the caller don't alter which PIDs are
     * requested.
     */
    public TXDescramblerContext(int[] data_pid)
    {
    	if (null != data_pid)
    	{
    		dataPid = new int[data_pid.length];
    		System.arraycopy(data_pid, 0, dataPid, 0, data_pid.length);
    	}
    	desbramblers = null;
    }
}
