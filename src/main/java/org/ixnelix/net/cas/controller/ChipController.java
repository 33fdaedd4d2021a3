/*
 * Interface for a security chip that reads its identifiers and properties, runs authentication in
 * several forms, and encrypts or decrypts a buffer region with a control word and level keys. The
 * scheme constants select 3DES or AES, and the processing-mode constants select regular or
 * post-processing handling.
 */
package org.ixnelix.net.cas.controller;

public interface ChipController
{

    public final static int SCHEME_3DES = 0;
    public final static int SCHEME_AES = 1;

    public final static int PROCESSING_MODE_REGULAR = 0;
    public final static int PROCESSING_MODE_POST_PRCOESSING = 1;

    public byte[] getPublicId() throws CADriverException;

    public byte[] getChipType() throws CADriverException;

    public String getChipControllerProperty(String propertyname) throws CADriverException;

    /**
     * Returns a byte array, unlike the int-returning authenticate overloads that follow.
     */
    public byte[] authenticate(int auth_para,byte[] auth_data, Key[] levelKeys, int scheme_id, int processing_mode) throws CADriverException;

    public int authenticate(int typeId) throws CADriverException;

    public int authenticate(int typeId, byte[] buf) throws CADriverException;

    public int authenticate(int typeId, byte[] randbuf, String provider, String hardType, String destination) throws CADriverException;

    public void encryptData(int auth_para, CWKey cwkey_test, Key[] levelKeys, int schemeId, int dataType, byte[] src, int srcPos, byte[] dest, int destPos, int length) throws CADriverException;

    public void decryptData(int auth_para, CWKey cwkey_test, Key[] levelKeys, int schemeId, int dataType, byte[] src, int srcPos, byte[] dest, int destPos, int length) throws CADriverException;

}
