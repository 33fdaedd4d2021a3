/*
 * Defines the result codes a scan reports with the database being filled; a scan that has not been
 * cancelled ends with SCAN_FINISHED.
 */
package com.galnovan.idtv.scan;

import com.galnovan.idtv.si.IdtvDatabase;

public interface ScanListener {
	public static final int SCAN_SIGNAL_LOCK_FAILED = 0;
	public static final int SCAN_PAT_FAILED = 1;
	public static final int SCAN_NIT_SUCCESSED = 2;
	public static final int SCAN_SUCCESSED = 3;
	public static final int SCAN_FINISHED = 4;
	public static final int SCAN_NIT_FAILED = 5;
	public static final int SCAN_BAT_FAILED = 6;
	public static final int SCAN_PMT_FAILED = 7;
	public static final int SCAN_SDT_FAILED = 8;
	void scanResult(IdtvDatabase scanDb, final int result);
}
