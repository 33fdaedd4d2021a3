/*
 * Base callback for bouquet retrieval; subclasses override onBouquet, which receives the store or
 * null together with the app data, listener and request captured here. retrieveBouquet sets the
 * request before the worker starts.
 */
package com.galnovan.idtv.scan;

import com.galnovan.idtv.MWLog;

import org.ixnelix.broadcast.dvb.si.SIRequest;
import org.ixnelix.broadcast.dvb.si.SIRetrieveListener;

public class BouquetListener {
	Object appData;
	SIRetrieveListener listener;
	SIRequest sourceRequest;

	public BouquetListener(Object appData, SIRetrieveListener listener) {
		this.appData = appData;
		this.listener = listener;
	}

	void onBouquetGot(BatDB.BatStore store) {
		onBouquet(store, appData, listener, sourceRequest);
	}

	void setSourceRequest(SIRequest request) {
		sourceRequest = request;
	}

	public void onBouquet(BatDB.BatStore store, Object appData,
			SIRetrieveListener listener, SIRequest source) {
		MWLog.log("BouquetListener.onBouquet should be override.");
	}
};
