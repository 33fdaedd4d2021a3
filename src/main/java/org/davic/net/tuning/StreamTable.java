package org.davic.net.tuning;

import com.galnovan.idtv.si.IdtvDatabase;

import org.davic.mpeg.TransportStream;
import org.davic.mpeg.dvb.DvbTransportStream;
import org.davic.net.Locator;
import org.davic.net.dvb.DvbLocator;

/**
 * The StreamTable class is a collection of static methods that are used to access the full set of transport stream Locators or an array of transport streams that are req'd to be acquired during the lifetime of an application.
 * The method listTransportStreams() is used to access all transport stream Locators in the table. 
 * The method getTransportStreams() is used to access all the Streams matching the specified Locator.
 *
 */
public class StreamTable {
	/**
	 * Package-private; all access goes through the static methods.
	 */
	StreamTable(){};
	
	public static TransportStream[] getTransportStreams(Locator locator)
	throws NetworkInterfaceException
	{
		if(locator==null)throw new NullPointerException();
		if(!(locator instanceof DvbLocator))throw new IncorrectLocatorException();
		
		DvbLocator loc=(DvbLocator)locator;
		
		// There is one stream per database, in the same order as the databases. If any database
		// lacks the stream, the whole call fails.
		int cnt=IdtvDatabase.getCount();
		
		DvbTransportStream[] ts=new DvbTransportStream[cnt];
		for(int i=0;i<cnt;i++){
			IdtvDatabase idtv=IdtvDatabase.get(i);
			ts[i]=idtv.getTransportStream(loc.getOriginalNetworkId(), loc.getTransportStreamId());
			if(ts[i]==null)throw new IncorrectLocatorException();
		}
		return ts;
	}

	public static Locator[] listTransportStreams(){
		int cnt=IdtvDatabase.getCount();
		DvbTransportStream[][] ts=new DvbTransportStream[cnt][];
		int total  = 0;
		for(int i=0;i<cnt;i++){
			IdtvDatabase db=IdtvDatabase.get(i);
			ts[i]=db.listTransportStreams();
			total+= ts[i].length;
		}
		
		// Locators are joined database by database. For example, databases holding 2 and 3 streams
		// give 5 locators, the first two from database 0.
		DvbLocator[] locs=new DvbLocator[total];
		int i=0;
		for(int k=0;k<cnt;k++){
			DvbTransportStream[] t=ts[k];
			for(int j=0;j<t.length;j++){
				try {
					// i++ runs before the constructor, so a locator that fails to build leaves a
					// null slot.
					locs[i++] = new DvbLocator(t[j].getOriginalNetworkId(),t[j].getTransportStreamId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return locs;
	};
	
}
