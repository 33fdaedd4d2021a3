/*
 * Event object for SI monitoring, with an SIDatabase as its source.
 */
package org.ixnelix.broadcast.dvb.si;

import java.util.Date;
import java.util.EventObject;

/**
 * This event is sent by the Service Information monitoring mechanism.
 *
 */
public class SIUpdateEvent extends EventObject {
	/**
	 * Only source is passed on to EventObject; the table, network, bouquet, service and time
	 * arguments are not stored. So getSource yields the database, while each getter below returns
	 * a fixed 0 or null whatever was passed.
	 */
	public SIUpdateEvent(SIDatabase source, byte tableId, int networkId, int bouquetId, int originalNetworkId, int transportStreamId, int serviceId, Date startTime, Date endTime){
		super(source);
	}

	public int getBouquetID(){
		return 0;
	}

	public Date getEndTime(){
		return null;
	}

	public int getNetworkID(){
		return 0;
	}

	public int getOriginalNetworkID(){
		return 0;
	}

	public int getServiceID(){
		return 0;
	}

	public Date getStartTime(){
		return null;
	}

	public int getTableID(){
		return 0;
	}

	public int getTransportStreamID(){
		return 0;
	}
}
