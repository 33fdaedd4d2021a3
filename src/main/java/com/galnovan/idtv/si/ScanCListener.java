/*
 * Callback through which a scan reports a database together with one of the status codes below.
 */
package com.galnovan.idtv.si;

public interface ScanCListener {

	/**
	 * The nine codes run from 0 to 8 with no gaps; the status argument of scanResult carries one
	 * of them.
	 */
	public static final int SCANC_SIGNAL_LOCK_FAILED = 0;
	public static final int SCANC_PAT_FAILED = 1;
	public static final int SCANC_NIT_SUCCESSED= 2;
	public static final int SCANC_SUCCESSED = 3;
	public static final int SCANC_FINISHED = 4;
	public static final int SCANC_NIT_FAILED = 5;
	public static final int SCANC_BAT_FAILED = 6;
	public static final int SCANC_PMT_FAILED = 7;
	public static final int SCANC_SDT_FAILED = 8;
	
	public void scanResult(IdtvDatabase database, int status);
}
