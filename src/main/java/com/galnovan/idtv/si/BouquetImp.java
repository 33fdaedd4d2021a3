/*
 * Exposes one bouquet record from BatDB as an SIBouquet. Id, name and service locators are read
 * from the held store, and database and service lookups are delegated to the IdtvDatabase. A null
 * store makes each store-backed getter return -1 or null. Descriptors, the short name and
 * transport stream retrieval all return null.
 */
package com.galnovan.idtv.si;

import com.galnovan.idtv.scan.BatDB;

import java.util.ArrayList;

import org.davic.net.dvb.DvbLocator;
import org.ixnelix.broadcast.dvb.si.SIBouquet;
import org.ixnelix.broadcast.dvb.si.SIDatabase;
import org.ixnelix.broadcast.dvb.si.SIDescriptor;
import org.ixnelix.broadcast.dvb.si.SIRequest;
import org.ixnelix.broadcast.dvb.si.SIRetrieveListener;
import org.ixnelix.broadcast.dvb.si.SIService;

public class BouquetImp implements SIBouquet {
	IdtvDatabase db;
	int bouquet_id;
	BatDB batdb;
	String name;
	
	BatDB.BatStore store;
	
	protected BouquetImp(IdtvDatabase db, BatDB.BatStore store) {
		this.db = db;
		this.store = store;
	}
	@Override
	public int getType() {
		return SI_BOUQUET;
	}

	@Override
	public SIDescriptor[] getDescriptors() {
		return null;
	}

	@Override
	public SIDatabase getSIDatabase() {
		return db.getSIDatabase();
	}

	@Override
	public int getBouquetID() {
		if (store == null) return -1;
		return store.id;
	}

	@Override
	public String getBouquetName() {
		if (store == null) return null;
		return store.name;
	}

	@Override
	public String getShortBouquetName() {
		return null;
	}

	@Override
	public SIService getService(DvbLocator locator) {
		// A service is returned only when one locator in the store matches both the transport
		// stream id and the service id. For example, tsid 0x0001 and service 0x0065 must both
		// appear in the same stored locator. The match is then resolved through db using the
		// caller's locator.
		if (store == null) return null;
		ArrayList<DvbLocator> locators = store.getServiceLocators();
		int size = locators.size(), i;
		for (i = 0; i < size; i++) {
			DvbLocator loc = locators.get(i);
			if (loc.getTransportStreamId() == locator.getTransportStreamId() &&
				loc.getServiceId() == locator.getServiceId()) {
				break;
			}
		}
		// i equals size only when the loop finished without a break, meaning no locator matched.
		if (i == size) return null;
		return db.getService(locator);
	}

	@Override
	public DvbLocator[] getServiceLocators() {
		if (store == null) return null;
		ArrayList<DvbLocator> locators = store.getServiceLocators();
		// toArray fills a new array, so reordering or replacing its slots does not change the
		// store's list.
		return locators.toArray(new DvbLocator[0]);
	}

	@Override
	public SIRequest retrieveTransportStreams(Object appData,
			SIRetrieveListener listener, short[] transportStreamIDs)
			throws IllegalArgumentException {
		return null;
	}
}
