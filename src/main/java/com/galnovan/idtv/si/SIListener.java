/*
 * Callback delivering an SI table object with an SI_RETRIEVE_* result code and the caller's
 * context.
 */
package com.galnovan.idtv.si;

public interface SIListener {
	public final static int SI_RETRIEVE_SUCCESS = 0x1;
	public final static int SI_RETRIEVE_TMO = 0x2;
	public final static int SI_RETRIEVE_NOTFOUND = 0x3;
	public final static int SI_RETRIEVE_NORES = 0x4;

	public void onSIResult(SI si, int result, Object appData);
}
