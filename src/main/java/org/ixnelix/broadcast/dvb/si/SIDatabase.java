package org.ixnelix.broadcast.dvb.si;

import com.galnovan.idtv.si.IdtvDatabase;
import com.galnovan.idtv.si.NetworkImp;

import java.util.Date;

import org.davic.net.dvb.DvbLocator;

/**
 * This is an abstraction of a database. It is where the binded informations
 * reside. Each instance wraps one IdtvDatabase.
 *
 */
public class SIDatabase {
	/**
	 * A single table shared by every caller. Null means it has not been built yet or term() has
	 * cleared it.
	 */
	static SIDatabase[] db = null;

	/**
	 * Every lookup below is passed to this object. It is null after term().
	 */
	IdtvDatabase idtv;
	/**
	 * The position of this instance in the static table, which is also its argument to
	 * IdtvDatabase.get.
	 */
	int index;

	/**
	 * Protected, so outside callers get instances only through getDatabase(). That keeps index
	 * equal to the IdtvDatabase position.
	 */
	protected SIDatabase(IdtvDatabase idtv,int index){
		this.idtv = idtv;
		this.index = index;
	}

	/**
	 * Builds the table on the first call. Later calls return the same array until term() runs. The
	 * array itself is returned, not a copy, so writing into it changes the table every caller
	 * sees.
	 */
	public static SIDatabase[] getDatabase(){
		// A table with no entries is still non-null, so a count of zero is cached like any other.
		if (db != null) return db;
		
		// construct SIDatabase

		int cnt = IdtvDatabase.getCount();
		// The table is sized once from the count at build time. Databases added to IdtvDatabase
		// later are not picked up until term() and a rebuild.
		db = new SIDatabase[cnt];

		for (int i=0;i<cnt;i++){
			// Entry i wraps the IdtvDatabase at the same index, so getID() matches its position on
			// both sides.
			IdtvDatabase idb = IdtvDatabase.get(i);

			db[i] = new SIDatabase(idb,i);

			// Back-link so the IdtvDatabase can hand out this wrapper. It is set only after the
			// wrapper is stored in the table.
			idb.setSIDatabase(db[i]);
		}
		// Later calls get this same array back through the null check at the top.
		return db;
	}

	/**
	 * Clears the shared table. The next getDatabase() call builds new wrappers and links them
	 * again.
	 */
	public static void term(){
		if (db == null) return;
		// Returns at once if the table was never built or is already cleared, so calling this
		// twice does nothing.
		for (int i=0;i<db.length;i++){
			// Detaches each wrapper. Any SIDatabase a caller still holds now has a null idtv, so
			// its delegating methods throw NullPointerException.
			db[i].idtv = null;
		}
		// Clearing the reference lets the next getDatabase() start a fresh build.
		db = null;
	}

	/** 
	 * Returns the id of the database
	 *
	 * @return 0-based index (also in Idtv)
	 */
	public int getID(){ return index; }

	/**
	 * Adds a listener for BAT updates. Not supported.
	 *
	 * @param listener The SIUpdateListener listener object that will receive the notifications
	 * @param bouquet_id The Bouquet identifier the event is associated with. If all bouquets
	 *                      are to be monitored, 0x0000 must be used.
	 * @return always false
	 */
	public  boolean addBATUpdateListener(SIUpdateListener listener, int bouquet_id) throws IllegalArgumentException { return false;}

	/**
	 * Removes a listener for BAT updates. Not supported.
	 * @param listener The SIUpdateListener listener object that should not anymore receive the notifications
	 * @param bouquet_id The Bouquet identifier the event is associated with. If all bouquets
	 *                   are to be monitored, 0x0000 must be used.
	 * @return always false
	 */
	public  boolean removeBATUpdateListener(SIUpdateListener listener, int bouquet_id) throws IllegalArgumentException{return false;}

	/**
	 * Adds a listener for NIT updates. Not supported.
	 *
	 * @param listener The SIUpdateListener listener object that will receive the notifications
	 * @param network_id The network identifier the event is associated with
	 * @return always false
	 */
	public  boolean addNITUpdateListener(SIUpdateListener listener, int network_id) throws IllegalArgumentException { return false;}

	/**
	 * Removes a listener for NIT updates. Not supported.
	 *
	 * @param listener The SIUpdateListener listener object that should not anymore receive the notifications
	 * @param network_id The network identifier the event is associated with
	 * @return always false
	 */
	public  boolean removeNITUpdateListener(SIUpdateListener listener, int network_id) throws IllegalArgumentException{return false;}

	/**
	 * Adds a listener for PAT updates. Does nothing.
	 *
	 * @param listener The SIUpdateListener listener object that will receive the notifications
	 */
	public  void addPATUpdateListener	(SIUpdateListener listener){}

	/**
	 * Removes a listener. Does nothing.
	 * @param listener The SIUpdateListener listener object that should not anymore receive the notifications
	 */
	public  void 	removeBATUpdateListener(SIUpdateListener listener){}

	/**
	 * Adds a listener for PMT updates. Not supported.
	 *
	 * @param listener The SIUpdateListener listener object that will receive the notifications
	 * @param orginalNetworkId The original network identifier the PMT is associated with
	 * @param transportStreamId The TS identifier the PMT is associated with
	 * @param serviceId The service identifier containning the associated PMT
	 * @return always false
	 */
	public  boolean addPMTUpdateListener(SIUpdateListener listener, int orginalNetworkId,int transportStreamId, int serviceId) throws IllegalArgumentException { return false;}
	
	/**
	 * Removes a listener for PMT updates. Not supported.
	 *
	 * @param listener The SIUpdateListener listener object that should not anymore receive the notifications
	 * @param orginalNetworkId The original network identifier the PMT is associated with
	 * @param transportStreamId The TS identifier the PMT is associated with
	 * @param serviceId The service identifier containning the associated PMT
	 * @return always false
	 */
	public  boolean removePMTUpdateListener(SIUpdateListener listener, int orginalNetworkId,int transportStreamId, int serviceId) throws IllegalArgumentException{return false;}

	/**
	 * Adds a listener for SDT updates. Not supported.
	 *
	 * @param listener The SIUpdateListener listener object that will receive the notifications
	 * @param orginalNetworkId The original network identifier the event is associated with
	 * @param transportStreamId The TS identifier the event is associated with If all TSs are to be monitored then set it to 0xffff
	 * @return always false
	 */
	public  boolean addSDTUpdateListener(SIUpdateListener listener, int orginalNetworkId,int transportStreamId) throws IllegalArgumentException { return false;}

	/**
	 * Removes a listener for SDT updates. Not supported.
	 *
	 * @param listener The SIUpdateListener listener object that should not anymore receive the notifications
	 * @param orginalNetworkId The original network identifier the event is associated with
	 * @param transportStreamId The TS identifier the event is associated with If all TSs are to be monitored then set it to 0xffff
	 * @return always false
	 */
	public  boolean removeSDTUpdateListener(SIUpdateListener listener, int orginalNetworkId,int transportStreamId) throws IllegalArgumentException{return false;}

	/**
	 * Adds a listener for table updates. Not supported.
	 *
	 * @param listener The SIUpdateListener listener object that will receive the notifications
	 * @param pid The PID
	 * @param tableId The table identifier
	 * @param offset The offset in the table mask data byte array expected
	 * @param cofe the table mask data to be looked for in the table data byte array
	 * @param mask is the mask to be applied on the data expected
	 * @return always false
	 */
	public  boolean addTableUpdateListener(SIUpdateListener listener, int pid,int tableId, int offset, byte [] cofe, byte [] mask) throws IllegalArgumentException { return false;}

	/**
	 * Removes a listener for table updates. Not supported.
	 *
	 * @param listener The SIUpdateListener listener object that should not anymore receive the notifications
	 * @param pid The PID
	 * @param tableId The table identifier
	 * @return always false
	 */
	public  boolean removeTableUpdateListener(SIUpdateListener listener, int pid,int tableId) throws IllegalArgumentException{return false;}

	/**
	 * Initiate a request to retrieve bouquets (and their set of services)
	 * signalled in the database.
	 *
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @param bouquetId The bouquet identifier.
	 * @param someDescriptorTags Optional list of tags indicating the
	 *            specific descriptors to be searched for when searching for
    * bouquet.  If null, no restriction will be made based on
    * descriptor tags, and all descriptors should be included
    * when bouquets are returned.
	 */
	public  SIRequest retrieveBouquets(Object appData, SIRetrieveListener receiver, int bouquetId, short [] someDescriptorTags) throws IllegalArgumentException{
		// The request and its result come from the IdtvDatabase. This class adds no argument
		// checks of its own.
		return idtv.retrieveBouquets(appData,receiver,bouquetId,someDescriptorTags);
	}

	/**
	 * Get SIBouquet object for the specified bouquet_id
	 *
	 * @param bouquet_id the bouquet id
	 * @return The SIBouquet object for the specified id, null if there is no such bouquet
	 */
	public  SIBouquet getBouquet(int bouquet_id){
		// Passed straight through. Null comes back when the wrapped database has no bouquet with
		// that id.
		return idtv.getBouquet(bouquet_id);
	}

	/**
	 * This method will return a list of SIBouquet.
	 * @return An array of SIBouquet as described above.
	 */
	public  SIBouquet [] listBouquets(){
		// Returns whatever array the wrapped database gives.
		return idtv.listBouquets();
	}

	/**
	 * Not supported.
	 *
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @param someDescriptorTags Optional list of tags indicating the
	 *            specific descriptors to be searched for when issdding
    * the request.
	 * @return always null
	 */
	public  SIRequest retrieveActualNetwork(Object appData, SIRetrieveListener receiver, short [] someDescriptorTags) throws IllegalArgumentException { return null;}

	/**
	 * This method will return a list of SINetwork, one per database.
	 * @return An array of SINetwork as described above
	 */
	public  SINetwork [] listNetworks(){
		// Reads the static table, not this instance. The result has one network per database
		// whichever instance is asked, and it needs the table built by getDatabase().
		NetworkImp[] nks = new NetworkImp[db.length];
		for (int i=0;i<db.length;i++){
			// Index i is the same position used when the table was built, so entry i belongs to
			// database i.
			nks[i] = IdtvDatabase.get(i).getNetwork();
		}
		// The array's runtime type is NetworkImp[]. Storing any other SINetwork into the returned
		// array throws ArrayStoreException.
		return nks;
	}

	/**
	 * Not supported.
	 *
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @param networkId the networkID if specific desired networks
	 * @param someDescriptorTags Optional list of tags indicating the
	 *            specific descriptors to be searched for when issdding
    * the request.
	 * @return always null
	 */
	public  SIRequest retrieveNetworks(Object appData, SIRetrieveListener receiver, int networkId, short [] someDescriptorTags) throws IllegalArgumentException { return null;}

	/**
	 * Not supported.
	 *
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @param someDescriptorTags Optional list of tags indicating the
	 *            specific descriptors to be searched for when issdding
    * the request.
	 * @return always null
	 */
	public  SIRequest retrieveActualTransportStreams(Object appData, SIRetrieveListener receiver, short [] someDescriptorTags) throws IllegalArgumentException { return null;}

	/**
	 * Not supported.
	 *
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @param someDescriptorTags Optional list of tags indicating the
	 *            specific descriptors to be searched for when issdding
    * the request.
	 * @return always null
	 */
	public  SIRequest retrieveActualServices(Object appData, SIRetrieveListener receiver,short [] someDescriptorTags) throws IllegalArgumentException { return null;}

	/**
	 * Not supported.
	 *
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @param originalNetworkId the original network identifier
	 * @param transportStreamId the transport stream identifier
	 * @param serviceId the service identifier
	 * @param someDescriptorTags Optional list of tags indicating the
	 *            specific descriptors to be searched for when issdding
    * the request.
	 * @return always null
	 */
	public  SIRequest retrieveServices(Object appData, SIRetrieveListener receiver, int originalNetworkId, int transportStreamId, int serviceId,short [] someDescriptorTags) throws IllegalArgumentException { return null;}

	/**
	 * This method will return a list of SIService
	 * @return An array of SIService as described above
	 */
	public  SIService [] listServices(){
		// Covers only the database this instance wraps, unlike listNetworks(), which covers every
		// database.
		return idtv.listServices();
	}

	/**
	 * Not supported.
	 *
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @param dvbLocator a service locator
	 * @param someDescriptorTags Optional list of tags indicating the
	 *            specific descriptors to be searched for when issdding
    * the request.
	 * @return always null
	 */
	public  SIRequest retrieveService(Object appData, SIRetrieveListener receiver, DvbLocator dvbLocator,short [] someDescriptorTags) throws IllegalArgumentException { return null;}

	/**
	 * This method will return the SIService corresponding to the provided locator
	 * @return An SIService as described above, null otherwise
	 */
	public  SIService getService(DvbLocator dvbLocator){
		// Null comes back when the wrapped database has no service for the locator.
		return idtv.getService(dvbLocator);
	}

	/**
	 * Not supported.
	 *
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @param serviceId a service identifier
	 * @param someDescriptorTags Optional list of tags indicating the
	 *            specific descriptors to be searched for when issdding
    * the request.
	 * @return always null
	 */
	public  SIRequest retrievePMTService(Object appData, SIRetrieveListener receiver, int serviceId, short [] someDescriptorTags) throws IllegalArgumentException { return null;}

	/**
	 * Not supported.
	 *
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @param dvbLocator a service locator
	 * @param someDescriptorTags Optional list of tags indicating the
	 *            specific descriptors to be searched for when issdding
    * the request.
	 * @return always null
	 */
	public  SIRequest retrievePMTService(Object appData, SIRetrieveListener receiver, DvbLocator dvbLocator, short [] someDescriptorTags) throws IllegalArgumentException { return null;}

	/**
	 * Not supported.
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @param serviceId a service identifier
	 * @param componentTag the PMT component tag
	 * @param someDescriptorTags Optional list of tags indicating the
	 *            specific descriptors to be searched for when issdding
    * the request.
	 * @return always null
	 *
	 */
	public  SIRequest retrieveElementaryStreams(Object appData, SIRetrieveListener receiver, int serviceId, int componentTag, short [] someDescriptorTags) throws IllegalArgumentException { return null;}

	/**
	 * Not supported.
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @param dvbLocator a service locator
	 * @param someDescriptorTags Optional list of tags indicating the
	 *            specific descriptors to be searched for when issdding
    * the request.
	 * @return always null
	 *
	 */
	public  SIRequest retrieveElementaryStreams(Object appData, SIRetrieveListener receiver, DvbLocator dvbLocator, short [] someDescriptorTags) throws IllegalArgumentException { return null;}

	/**
	 * Not supported.
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @return always null
	 */
	public  SIRequest retrieveTimeFromTDT(Object appData, SIRetrieveListener receiver) throws IllegalArgumentException { return null;}

	/**
	 * Not supported.
	 * @param appData User data to be stored in the request object.
	 * @param receiver A listener object that will receive the result.
	 * @param someDescriptorTags A optional list containing the type of descriptor
	 * @return always null
	 */
	public  SIRequest retrieveTimeFromTOT(Object appData, SIRetrieveListener receiver, short [] someDescriptorTags) throws IllegalArgumentException { return null;}

	/**
	 * Adds a listener for present/following event updates. Not supported.
	 * @param listener The SIUpdateListener listener object that will receive the notifications
	 * @param originalNetworkId The original network identifier
	 * @param transportStreamId The TS identifier
	 * @param serviceId The service identifier
	 * @return always false
	 */
	public  boolean addPFEventUpdateListener(SIUpdateListener listener, int originalNetworkId, int transportStreamId, int serviceId) throws IllegalArgumentException { return false;}

	/**
	 * Removes a listener for present/following event updates. Not supported.
	 *
	 * @param listener The SIUpdateListener listener object that should not anymore receive the notifications
	 * @param originalNetworkId The original network identifier
	 * @param transportStreamId The TS identifier
	 * @param serviceId The service identifier
	 * @return always false
	 */
	public  boolean removePFEventUpdateListener(SIUpdateListener listener, int originalNetworkId, int transportStreamId, int serviceId) throws IllegalArgumentException {return false;}

	/**
	 * Adds a listener for schedule event updates. Not supported.
	 *
	 * @param listener The SIUpdateListener listener object that will receive the notifications
	 * @param originalNetworkId The original network identifier
	 * @param transportStreamId The TS identifier
	 * @param serviceId The service identifier
	 * @param startTime start of the monitored period
	 * @param endTime end of the monitored period
	 * @return always false
	 */
	public  boolean addScheduleEventUpdateListener(SIUpdateListener listener, int originalNetworkId, int transportStreamId, int serviceId, Date startTime, Date endTime) throws IllegalArgumentException, InvalidPeriodException { return false;}

	/**
	 * Removes a listener for schedule event updates. Not supported.
	 *
	 * @param listener The SIUpdateListener listener object that should not anymore receive the notifications
	 * @param originalNetworkId The original network identifier
	 * @param transportStreamId The TS identifier
	 * @param serviceId The service identifier
	 * @return always false
	 */
	public  boolean removeScheduleEventUpdateListener(SIUpdateListener listener, int originalNetworkId, int transportStreamId, int serviceId) throws IllegalArgumentException { return false;}

	/**
	  * Preferred language of this database. Not supported; always returns null.
	  *
	  */
	public  String getPreferredLanguage(){return null;}
}
