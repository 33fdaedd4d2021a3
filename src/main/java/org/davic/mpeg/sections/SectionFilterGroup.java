package org.davic.mpeg.sections;

import com.galnovan.util.TXLog;

import java.util.LinkedList;

import org.davic.mpeg.NotAuthorizedException;
import org.davic.mpeg.TransportStream;
import org.davic.mpeg.TuningException;
import org.davic.net.tuning.NetworkInterface;
import org.davic.net.tuning.NetworkInterfaceEvent;
import org.davic.net.tuning.NetworkInterfaceListener;
import org.davic.net.tuning.NetworkInterfaceManager;
import org.davic.net.tuning.NetworkInterfaceTuningEvent;
import org.davic.resources.ResourceClient;
import org.davic.resources.ResourceProxy;
import org.davic.resources.ResourceServer;
import org.davic.resources.ResourceStatusListener;

/**
 * The SectionFilterGroup class is the base object through which
 * SectionFilters may be created. The newSimpleSectionFilter,
 * newRingSectionFilter and newTableSectionFilter methods create
 * empty SectionFilter objects bound to that SectionFilterGroup.
 */
public class SectionFilterGroup 
implements
	ResourceProxy, 
	ResourceServer, 
	NetworkInterfaceListener{
	/** Represents "disconnected" state */
	final static int Disconnected = 0;
	/** Represents "connected" state */
	final static int Connected = 1;
	/** Represents "connection lost" state */
	final static int ConnectionLost = 2;
	/** a global static filter count shared by all groups */
	private static int freeFilterCnt = -1; 
	
	/** the event caster*/
	private SectionFilterGroupEventCaster rCaster = null;	
	/** resource state */
	protected int state = Disconnected;
	/** mark the priority of this group, true - high priority, false - low priority*/
	private boolean priority;
	/** total number of sections filters available*/
	protected int availableFilterCnt = 0;
	/** total number of sections filters requested */
	private int requestFilterCnt = 0;
	/** save the client for this resource group*/
	private ResourceClient client = null;
	/** the data related to request*/
	private Object requestData = null;	
	/** the transport stream, the sources*/
	private TransportStream ts = null;
	/** the network interface, the sources*/
	private NetworkInterface netInterface = null;
	/** the max section length*/
	private static int MAX_SECTION_LENGTH = 4096;	
	/** the section filter list */
	private LinkedList filterList = new LinkedList();

	/**
	 * Constructor defaulting the priority to false.
	 *
	 * @param	numberOfFilters	Must be at least 1
	 */
	public SectionFilterGroup(int numberOfFilters) {
		// Defaults the priority to low.
		this(numberOfFilters, false);
	}

	/**
	 * @param	numberOfFilters	Must be at least 1
	 * @param	resourcePriority	Whether this app has priority over other
	 * apps (for example is on top of stack)
	 */
	public SectionFilterGroup(int numberOfFilters, boolean resourcePriority) {
		// A group must request at least one filter.
		if (numberOfFilters < 1) {
			throw new IllegalArgumentException();
		} 
		this.priority = resourcePriority;
		this.requestFilterCnt = numberOfFilters;
		// Starts equal to the request; SectionFilter.startFiltering refuses to start when this is
		// not positive.
		this.availableFilterCnt = numberOfFilters;
		this.rCaster = new SectionFilterGroupEventCaster();
	}

	/**
	 * Allows creation of a SimpleSectionFilter with the default maximum
	 * section size.
	 * @return the simple section filter
	 */
	public SimpleSectionFilter newSimpleSectionFilter() {
		// MAX_SECTION_LENGTH is 4096.
		return newSimpleSectionFilter(MAX_SECTION_LENGTH);
	}

	/**
	 * @param size the maximum section size
	 * @return the simple section filter
	 */
	public SimpleSectionFilter newSimpleSectionFilter(int size) {
		if(size <= 0) {
			throw new IllegalArgumentException();
		}
		
		return new SimpleSectionFilter(this, size);
	}	

	/**
	 * Allows creation of a RingSectionFilter which causes storage of
	 * sections in the list on a FIFO basis.
	 * @param ringSize The size of the ring buffer.
	 * @return the ring section filter
	 */
	public RingSectionFilter newRingSectionFilter(int ringSize) {
		if(ringSize <= 0){
			throw new IllegalArgumentException();
		}
		
		// ringSize is checked here and again by the delegate.
		return newRingSectionFilter(ringSize, MAX_SECTION_LENGTH);
	}

	/**
	 * @param ringSize The size of the ring buffer.
	 * @param size the max section size.
	 * @return the ring section filter
	 */
	public RingSectionFilter newRingSectionFilter(int ringSize,int size) {
		if(ringSize<=0 || size<=0){
			throw new IllegalArgumentException();
		}
		
		return new RingSectionFilter(this, ringSize, size);
	}

	/**
	 * Allows creation of a TableSectionFilter.
	 * @return the table section filter
	 */
	public TableSectionFilter newTableSectionFilter() {
		return newTableSectionFilter(MAX_SECTION_LENGTH);
	}

	/**
	 * To ensure the size of table, the max section length must set big enough
	 *
	 * @param maxSectionSize the maximum size of section to place in the list
	 * @return the table section filter
	 */
	public TableSectionFilter newTableSectionFilter(int maxSectionSize) {
		if (maxSectionSize <= 0) {
			throw new IllegalArgumentException();
		}
		
		return new TableSectionFilter(this, maxSectionSize);
	}

	/**
	 * Attach this resource group with transport stream. Once completed successfully, the resource
	 * group will be reserved for the calling application and may not be
	 * reserved for any other application. Immediately after successful
	 * completion, this section list is in the Connected state.
	 * @param source the transport stream source
	 * @param client the resource client
	 * @param requestData the environment for resource
	 * @throws FilterResourceException if there aren't enough resources to satisfy the request.
	 * @throws InvalidSourceException = if the TransportStream is not a valid source object.
	 * @throws TuningException if the Section List cannot be used by the application until the netinterface is successfully retuned
	 * @throws NotAuthorizedException
	 * 
	 */
	public synchronized void attach (TransportStream source, ResourceClient client, Object requestData)
		throws FilterResourceException,
		InvalidSourceException,
		TuningException,
		NotAuthorizedException {
		
		// Stored before any check, so it is kept even when attach throws.
		this.requestData = requestData;
		
		//If the Section List is already in the Connected state, cause an immediate
		//transition to the Disconnected state
		if (this.state != Disconnected) {
			// Re-attaching first detaches, which stops the filters and returns this group's
			// reservation to the shared pool before the count is checked. Example: pool 22 while
			// this group holds 10, detach makes it 32, and a request of 10 passes.
			this.detach();
		}
		//init filter count
		// The pool is shared by all groups, so it is checked and reserved under the class's lock.
		synchronized(SectionFilterGroup.class){
			if(freeFilterCnt == -1){
				// The shared pool is lazily set to 32 on the first attach of any group; -1 marks it as
				// not yet set.
				freeFilterCnt = 32;
				TXLog.logln(TXLog.LOG_LEVEL_ERROR, "how should I do with freeFilterCnt?");
			}
			int maxFilterCnt = freeFilterCnt;
			//If there are not enough filters available to satisfy the request, set an
			//FilterResourceException.
			if (this.requestFilterCnt > maxFilterCnt) {
				// Thrown after the detach above, so a failed re-attach leaves the group Disconnected.
				throw new FilterResourceException("no more filters available: "
						+ "request="+this.requestFilterCnt+";available="+maxFilterCnt);
			}
			//reserve requested filters
			freeFilterCnt -= this.requestFilterCnt ;
		}

		// Hears the tuning of the interface that receives the stream (receiveNIEvent).
		this.netInterface = NetworkInterfaceManager.getInstance().getNetworkInterface(source);
		this.netInterface.addNetworkInterfaceListener(this);

		//everything is ok,we set this attached client as the current value
		this.client = client;
		this.state = Connected;

		// The source is stored before toStart so it is set while the filters restart.
		this.ts = source;
		
		//call start in this method
		this.toStart();
	}

	/**
	 * Attach this resource group with network interface. Once completed successfully, the resource
	 * group will be reserved for the calling application and may not be
	 * reserved for any other application. Immediately after successful
	 * completion, this section list is in the Connected state.
	 * @param source the network interface source
	 * @param client the resource client
	 * @param requestData the environment for resource
	 * @throws FilterResourceException if there aren't enough resources to satisfy the request.
	 * @throws InvalidSourceException = if the TransportStream is not a valid source object.
	 * @throws TuningException if the Section List cannot be used by the application until the netinterface is successfully retuned
	 * @throws NotAuthorizedException
	 * 
	 */
	public synchronized void attach (NetworkInterface source, ResourceClient client, Object requestData)
		throws FilterResourceException,
		InvalidSourceException,
		TuningException,
		NotAuthorizedException {
		
		this.requestData = requestData;
		
		//If the Section List is already in the Connected state, cause an immediate
		//transition to the Disconnected state
		if (this.state != Disconnected) {
			// Same sequence as the TransportStream variant: detach, then check the pool.
			this.detach();
		}
		
		// Same lazy pool initialisation, check and reservation as the other attach.
		synchronized(SectionFilterGroup.class){
			if(freeFilterCnt == -1){
				freeFilterCnt = 32;
				TXLog.logln(TXLog.LOG_LEVEL_ERROR, "how should I do with freeFilterCnt?");
			}
			int maxFilterCnt = freeFilterCnt;
			//If there are not enough filters available to satisfy the request, set an
			//FilterResourceException.
			if (this.requestFilterCnt > maxFilterCnt) {
				throw new FilterResourceException("no more filters available: "
						+ "request="+this.requestFilterCnt+";available="+maxFilterCnt);
			}
			//reserve requested filters
			freeFilterCnt -= this.requestFilterCnt ;
		}

		this.netInterface = source;
		source.addNetworkInterfaceListener(this);

		//everything is ok,we set this attached client as the current value
		this.client = client;
		// This variant stores no transport stream, so getSource stays null and receiveNIEvent
		// treats the group as having none.
		this.state = Connected;
		
		//call start in this method
		this.toStart();
	}
	
	/**
	 * Detach this resource group from current source.  Once completed successfully, the resource
	 * will no longer be reserved for the calling application and may be
	 * reserved for other applications. Immediately after successful
	 * completion, the SectionList is in the Disconnected state.
	 */	
	public synchronized void detach() {
		// Returning early keeps the reservation from being given back twice.
		if(this.state==Disconnected){
			return;
		}
		
		this.ts = null;
		this.netInterface.removeNetworkInterfaceListener(this);
		
		//Set the SectionList state to Disconnected and stop its filters
		this.state = Disconnected;
		// Any exception from stopping filters is ignored so the reservation below is always
		// returned.
		try{
			this.toStop();
		}catch(Exception e){
			//silently
		}
		
		//free reserved filters
		synchronized(SectionFilterGroup.class){
			freeFilterCnt += this.requestFilterCnt ;
		}
	}

	/**
	 * Get the transport stream source for this section list
	 * @return the source
	 */
	public TransportStream getSource() {
		//Returns the TransportStream to which this SectionList is attached,
		//or null if none.
		return this.ts;
	}

	/**
	 * Get the ResourceClient associated with this resource
	 * @return ResourceClient
	 */
	public ResourceClient getClient() {
		//Returns the ResourceClient last passed to attach.
		return client;
	}

	/**
	 * Add a listener for resource status events
	 * @param m the resource status listener
	 */
	public void addResourceStatusEventListener(ResourceStatusListener m) {
		//This method allows for ResourceStatusEvent listeners to be added to the 
		//ResourceProxy.
		this.rCaster.addListener(m);
	}

	/**
	 * Remove listener for resource status events
	 * @param m the resource status listener
	 */
	public void removeResourceStatusEventListener(ResourceStatusListener m) {
		//This method allows for ResourceStatusEvent listeners to be removed from the
		//ResourceProxy.
		this.rCaster.removeListener(m);
	}

	/**
	 * Restart all filters of this group
	 */
	private void toStart(){
		// Each filter is restarted through the package startFiltering, which prints and swallows
		// its own exceptions.
		SectionFilter filter = null;
		for(int i=0;i<this.filterList.size();i++){
			filter = (SectionFilter)this.filterList.get(i);
			filter.startFiltering();
		}
	}

	/**
	 * Stop all filters of this group and clear their sections
	 */
	private void toStop(){
		SectionFilter filter = null;
		// Walks a copy, because stopFiltering removes the filter from the list.
		for(Object f : this.filterList.toArray()){
			filter = (SectionFilter)f;
			// Sections are dropped before the filter is stopped.
			filter.sections = null;
			filter.stopFiltering();
		}
	}

	/**
	 * Add section filter to this group 
	 * @param filter the section filter
	 */
	void addSectionFilter(SectionFilter filter){
		this.filterList.add(filter);
	}

	/**
	 * Remove section filter from this group 
	 * @param filter the section filter
	 */
	void removeSectionFilter(SectionFilter filter){
		// Removes the first matching entry only.
		this.filterList.remove(filter);
	}
	
	/**
	 * get the state of group
	 * @return the state
	 */
	int getState(){
		return this.state;
	}

	/**
	 * receive network interface event
	 * @param evt the NetworkInterfaceEvent
	 */
	public void receiveNIEvent(NetworkInterfaceEvent evt) {
		// Only tuning events are handled; other network interface events are ignored.
		if(!(evt instanceof NetworkInterfaceTuningEvent)) return;
		NetworkInterface net = (NetworkInterface)evt.getSource();
		//we deal with the ForcedDisconnected Event
		if(this.ts == null){
			rCaster.processEvent(null, new FilterResourcesAvailableEvent(this));
		}else if(!this.ts.equals(net.getCurrentTransportStream())){
			rCaster.processEvent(null, new ForcedDisconnectedEvent(this));
		}else if(this.ts.equals(net.getCurrentTransportStream())){
			rCaster.processEvent(null, new FilterResourcesAvailableEvent(this));
		}
	}
}
