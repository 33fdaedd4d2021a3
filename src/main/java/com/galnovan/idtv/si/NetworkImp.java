/*
 * Presents one network through the SINetwork interface. It holds only the network id and name, and
 * hands database, service and transport-stream lookups to the IdtvDatabase given at construction.
 * Descriptors, the short name, service locators and transport-stream retrieval all return null.
 */
package com.galnovan.idtv.si;

import org.davic.net.dvb.DvbLocator;
import org.ixnelix.broadcast.dvb.si.SIDatabase;
import org.ixnelix.broadcast.dvb.si.SIDescriptor;
import org.ixnelix.broadcast.dvb.si.SINetwork;
import org.ixnelix.broadcast.dvb.si.SIRequest;
import org.ixnelix.broadcast.dvb.si.SIRetrieveListener;
import org.ixnelix.broadcast.dvb.si.SIService;
import org.ixnelix.broadcast.dvb.si.SITransportStream;

public class NetworkImp implements SINetwork {
	private int           network_id;
	private String        name;
	private IdtvDatabase  idtv;
	
	/**
	 * Protected, so instances come only from this package or from subclasses. The database must be
	 * non-null, because getSIDatabase, getService and listTransportStreams all dereference it.
	 */
	protected NetworkImp(int _network_id, String _name, IdtvDatabase _idtv) {
		network_id = _network_id;
		name       = _name;
		idtv       = _idtv;
	}
	
	@Override
	public int getType() {
		return SI_NETWORK;
	}

	@Override
	public SIDescriptor[] getDescriptors() {
		return null;
	}

	@Override
	public SIDatabase getSIDatabase() {
		return idtv.getSIDatabase();
	}

	@Override
	public int getNetworkID() {
		return network_id;
	}

	@Override
	public String getNetworkName() {
		return name;
	}

	@Override
	public String getShortNetworkName() {
		return null;
	}

	@Override
	public SIRequest retrieveTransportStreams(Object appData, SIRetrieveListener listener, short[] someDescriptorTags)
			throws IllegalArgumentException {
		return null;
	}

	@Override
	public SIService getService(DvbLocator locator) {
		// The locator is passed straight to the database, with no check that it belongs to this
		// network id.
		return idtv.getService(locator);
	}

	@Override
	public DvbLocator[] getServicesLocators() {
		return null;
	}

	@Override
	public SITransportStream[] listTransportStreams() {
		return idtv.listTransportStreams();
	}

}
