/*
 * Lets a caller cancel a pending bouquet retrieval: cancelRequest cancels the BAT wait, then joins
 * the worker so its callback has run before returning; later calls do nothing.
 */
package com.galnovan.idtv.scan;

import com.galnovan.idtv.si.BAT;
import com.galnovan.util.MWThread;

import org.ixnelix.broadcast.dvb.si.SIRequest;

public class BatRequest implements SIRequest {
	MWThread thread;
	BAT bat;

	public BatRequest(MWThread thread, BAT bat) {
		this.thread = thread;
		this.bat = bat;
	}

	public void cancelRequest() {
		if (thread == null)
			return;
		bat.cancel();
		try {
			thread.join();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		
		bat = null;
		thread = null;
	}
}
