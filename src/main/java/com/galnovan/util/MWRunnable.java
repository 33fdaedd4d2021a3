/*
 * Callback run by an MWThread, given that thread and its three stored parameters.
 */
package com.galnovan.util;

public interface MWRunnable {
	public void run(MWThread thread, Object p1, Object p2, Object p3);
}
