/*
 * ChipController backed by the native txporting library, which loads when the class initialises.
 * The public id and the three int-returning authenticate overloads pass straight through to native
 * methods. Before its native call, the fullest overload turns its provider, hardware type and
 * destination strings into length-prefixed byte arrays. The byte-returning authenticate and the
 * chip type and property getters return null, and encryptData and decryptData always throw
 * CADriverException.
 */
package org.ixnelix.net.cas.controller;

public class TXChipController implements ChipController
{
    /**
     * These have the same values as the ChipController constants, which this class also inherits.
     */
    public final static int SCHEME_3DES = 0;
    public final static int SCHEME_AES = 1;

    public final static int PROCESSING_MODE_REGULAR = 0;
    public final static int PROCESSING_MODE_POST_PRCOESSING = 1;

    public final static int BOXISVALID = 1100;
    public final static int BURNISNEEDED = 1101;
    public final static int BURNFLASH = 1102;
    public final static int GETRAND = 1203;
    public final static int SETRAND = 1204;
    public final static int GETNEEDED = 1205;
    public final static int SETNEEDED = 1206;
    public final static int GETCOMDATA = 2105;

    static
    {
        // The library must load before any native method runs; if it is missing, class
        // initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("txporting");
    }

    private native byte[] nativeGetPublicId();
    
    private native int nativeAuthenticate(int auth_para);
    
    private native int nativeAuthenticateBuf(int auth_para, byte[] buf);

    private native int nativeAuthenticateGetRandbuf(int auth_para, byte[] randbuf, byte[] provider, byte[] hardType, byte[] destination);

    @Override
    public byte[] getPublicId() throws CADriverException
    {
        return nativeGetPublicId();
    }

    @Override
    public byte[] getChipType() throws CADriverException
    {
    	return null;
    }

    @Override
    public String getChipControllerProperty(String propertyname) throws CADriverException
    {
    	return null;
    }

    @Override
    public byte[] authenticate(int auth_para,byte[] auth_data, Key[] levelKeys, int scheme_id, int prcessing_mode) throws CADriverException
    {
    	
    	return null;
    }

    @Override
	public int authenticate(int typeId) throws CADriverException {
		// typeId is passed on as the native auth_para, and the native int result is returned
		// without any check on the Java side.
		return nativeAuthenticate(typeId);
	}

    @Override
	public int authenticate(int typeId, byte[] buf) throws CADriverException {
		return nativeAuthenticateBuf(typeId, buf);
	}
	/**
	 * A null provider, hardType or destination throws NullPointerException at getBytes before any
	 * native call is made.
	 */
	@Override
	public int authenticate(int typeId,
			byte[] randbuf,
			String provider,
			String hardType,
			String destination) throws CADriverException {
		// convert provider string to byte[], and append data length to byte[] header
		int len = provider.getBytes().length;
		// Each string becomes [length, bytes...] in the platform default charset; for example,
		// "ABC" becomes {3, 'A', 'B', 'C'}.
		byte[] providerWithLen = new byte[len + 1];
		// The byte cast keeps only the low 8 bits of the length, so a 300-byte string would be
		// prefixed with 44.
		providerWithLen[0] = (byte) len;
		System.arraycopy(provider.getBytes(), 0, providerWithLen, 1, len);
		// convert hardType string to byte[], and append data length to byte[] header
		len = hardType.getBytes().length;
		byte[] hardTypeWithLen = new byte[len + 1];
		hardTypeWithLen[0] = (byte) len;
		System.arraycopy(hardType.getBytes(), 0, hardTypeWithLen, 1, len);
		// convert destination string to byte[], and append data length to byte[] header
		len = destination.getBytes().length;
		byte[] destinationWithLen = new byte[len + 1];
		destinationWithLen[0] = (byte) len;
		System.arraycopy(destination.getBytes(), 0, destinationWithLen, 1, len);
		// randbuf is handed over as given, and the native result code is returned unchanged.
		return nativeAuthenticateGetRandbuf(typeId, randbuf, providerWithLen, hardTypeWithLen, destinationWithLen);
	}

	@Override
    public void encryptData(int auth_para, CWKey cwkey_test, Key[] levelKeys, int scheme_id, int dataType, byte[] src, int srcPos, byte[] dest, int destPos, int length) throws CADriverException
    {
    	throw new CADriverException();
    }

    @Override
    public void decryptData(int auth_para, CWKey cwkey_test, Key[] levelKeys, int scheme_id, int dataType, byte[] src, int srcPos, byte[] dest, int destPos, int length) throws CADriverException
    {
    	throw new CADriverException();
    }
}
