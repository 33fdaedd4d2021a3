package org.davic.mpeg.sections;

import java.util.concurrent.atomic.AtomicInteger;

import org.davic.mpeg.NotAuthorizedException;

/**
 * The SectionFilter class allows configuration of the section filter,
 * such as selecting a particular MPEG-2 PID, a filter value, and a filter mask.
 * The SectionFilter object also contains state transitions used in controlling access to it
 * and event subscription notification actions.
 */
public abstract class SectionFilter {
	/**
	 * Section filter states.
	 */
	final static int Idle = 0, Started = 1, Filtering = 2, Success = 3, Failed = 4;
	/**
	 * Section data event codes.
	 */
	final static int SECTION_AVAIL = 0, SECTION_TIMEOUT = 1, SECTION_COMPLETE = 2,
					 SECTION_REPEATED = 3, SECTION_VERSION_CHANGED = 4;
	public final static int SECTION_PSI_CONTINUE = 0;
	public final static int SECTION_PES = 1;
	public final static int SECTION_PSI_TABLE = 2;
	public final static int SECTION_PSI_SIMPLE = 3;
	static {
	      // Loaded when the class initialises, so the native methods below are bound before any
	      // filter can call them; failure surfaces as an UnsatisfiedLinkError at first use of the
	      // class.
	      System.loadLibrary("txporting");
	}
	
	/**
	 * Tell whether the SectionFilter is started
	 * @return boolean
	 */
	public boolean isStarted(){
	    // Started and Filtering both count as running; Idle, Success and Failed do not.
	    if (state==Filtering ||
	            state==Started){
	        return true;
	    } else {
	        return false;
	    }
	}

	/**
	 * Subclass constructors overwrite this (SimpleSectionFilter uses SECTION_PSI_SIMPLE,
	 * TableSectionFilter SECTION_PSI_TABLE) and it is passed as the last argument to
	 * nativeStartFilter.
	 */
	protected int mode = SECTION_PSI_CONTINUE;
	// transient: The group field points at SectionFilterGroup
	protected transient SectionFilterGroup group = null;
	// the event caster
	protected SectionFilterEventCaster eCaster = null;
	// filter state
	protected int state = Idle;
	// path id is intialized to zero
	protected int pathId = 0;
	// native id of the loaded filter, 0 when not loaded
	AtomicInteger loadId = new AtomicInteger(0);
	protected int objRefForNative = 0;
	/**
	 * setTimeOut accepts only values >= 0, so -1 means no timeout was ever set; the value is
	 * passed to the native load on each start.
	 */
	protected long timeOut = -1;
	/**
	 * Stays -1 until a start succeeds; the conditions below are stored only after the native load,
	 * so the no-argument startFiltering can repeat them.
	 */
	protected int pid = -1;
	protected Object appData = null;
	/**
	 * Replaced by the constructor argument; the group passes 4096 unless the caller gives a size.
	 */
	protected int sectionSize = 4096;
	// filter conditions
	private int table_id = -1;//by default -1
	private int offset = 0;
	private byte[] posFilterDef = null;
	private byte[] posFilterMask = null;
	private byte[] negFilterDef = null;
	private byte[] negFilterMask = null;
	/** section list, maybe only has one element */
	Section[] sections = null;
	
	/**
	 * The SectionFilter constructor saves the SectionGroup to which it belongs
	 * using the transient group field.
	 * @param group
	 */
	SectionFilter(SectionFilterGroup group, int sectionSize) {
		// Each filter has its own caster, so listeners are per filter, not per group.
		eCaster = new SectionFilterEventCaster();
		this.group = group;
		this.pathId = 0;
		this.sectionSize = sectionSize;
	}
	
	/**
	 * Delegates to the full variant using a table_id of -1, offset of 3,
	 * no filter, no mask, no negation. Not allowed for TableSectionFilter.
	 *
	 * @param appData The application specific data of type java.lang.Object
	 * @param pid The PID number to filter on (Integer Range 0x00000000 -
	 * 0x00001fff).
	 * @throws FilterResourceException If too many filtering operations have
	 * been started or not enough processing resources are available to
	 * parse the sections.
	 * @throws NotAuthorizedException If the application is not authorized to
	 * perform this activity.
	 * @throws IllegalFilterDefinitionException if there is an error in any
	 * of the filter conditions
	 * 2. the parameter pid is less than 0x0000 or greater than 0x1fff
	 * 3. the specified offset is less than 3 or greater than 15
	 * 4. the posFilterDef and posFilterMask or negFilterDef and negFilterMask arrays are not of the same length
	 * 5. the posFilterDef or posFilterMask arrays, or the negFilterDef or negFilterMask arrays contain more than 8 bytes.
	 */
	public void startFiltering(Object appData, int pid)
			throws FilterResourceException, NotAuthorizedException, IllegalFilterDefinitionException, ConnectionLostException 
	{
		// A TableSectionFilter is rejected here and must use an overload that passes a table_id.
		if (this instanceof TableSectionFilter) {
			throw new IllegalFilterDefinitionException();
		}
		
		// -1 is the one negative table_id the full variant accepts.
		startFiltering(appData, pid, -1, 3, null, null, null, null);
	}

	/**
	 * Delegates to the full variant using offset of 3, no filter,
	 *  no mask, no negation.
	 *
	 * @param appData The application specific data of type java.lang.Object
	 * @param pid The PID number to filter on (Integer Range 0x00000000 -
	 * 0x00001fff)
	 * @param table_id to filter on (Integer Range 0x00 - 0xff).
	 * @throws FilterResourceException If too many filtering operations have
	 * been started or not enough processing resources are available to
	 * parse the sections.
	 * @throws NotAuthorizedException If the application is not authorized to
	 * perform this activity.
	 * @throws IllegalFilterDefinitionException if there is an error in any
	 * of the filter conditions
	 * 2. the parameter pid is less than 0x0000 or greater than 0x1fff
	 * 3. the specified offset is less than 3 or greater than 15
	 * 4. the posFilterDef and posFilterMask or negFilterDef and negFilterMask arrays are not of the same length
	 * 5. the posFilterDef or posFilterMask arrays, or the negFilterDef or negFilterMask arrays contain more than 8 bytes.
	 */
	public void startFiltering(Object appData, int pid, int table_id)
			throws FilterResourceException, NotAuthorizedException, ConnectionLostException, IllegalFilterDefinitionException {
		
		startFiltering(appData, pid, table_id, 3, null, null, null, null);
	}

	/**
	 * Delegates to the full variant using offset of 3, no negation
	 *  filter and no mask.
	 *
	 * @param appData The application specific data of type java.lang.Object
	 * @param pid The PID number to filter on (Integer Range 0x00000000 -
	 * 0x00001fff).
	 * @param table_id to filter on (Integer Range 0x00 - 0xff).
	 * @param posFilterDef The values to be matched for the positive filter.
	 * @param posFilterMask The bitmask used to specify which bits in the positive
	 * filter will be matched. A 1 will disable the match of that bit.
	 * @throws FilterResourceException If too many filtering operations have
	 * been started or not enough processing resources are available to
	 * parse the sections.
	 * @throws IllegalFilterDefinitionException if there is an error in any
	 * of the filter conditions
	 * 2. the parameter pid is less than 0x0000 or greater than 0x1fff
	 * 3. the specified offset is less than 3 or greater than 15
	 * 4. the posFilterDef and posFilterMask or negFilterDef and negFilterMask arrays are not of the same length
	 * 5. the posFilterDef or posFilterMask arrays, or the negFilterDef or negFilterMask arrays contain more than 8 bytes.
	 * @throws NotAuthorizedException If the application is not authorized to
	 * perform this activity.
	 */
	public void startFiltering(Object appData, int pid, int table_id, byte[] posFilterDef, byte[] posFilterMask)
								throws FilterResourceException, IllegalFilterDefinitionException, NotAuthorizedException, ConnectionLostException {
		
			startFiltering(appData, pid, table_id, 3, posFilterDef, posFilterMask, null, null);
	}

	/**
	 * Delegates to the full variant using offset of 3
	 *
	 * @param appData The application specific data of type java.lang.Object
	 * @param pid The PID number to filter on (Integer Range 0x00000000 -
	 * 0x00001fff)
	 * @param table_id to filter on (Integer Range 0x00 - 0xff).
	 * @param posFilterDef The values to be matched for the positive filter.
	 * @param posFilterMask The bitmask used to specify which bits in the positive
	 * filter will be matched. A 1 will disable the match of that bit.
	 * @param negFilterDef The values to be matched for the negative filter.
	 * @param negFilterMask The bitmask used to specify which bits in the negative
	 * filter will be matched. A 1 will disable the match of that bit.
	 * @throws FilterResourceException If too many filtering operations have
	 * been started or not enough processing resources are available to
	 * parse the sections.
	 * @throws IllegalFilterDefinitionException if there is an error in any
	 * of the filter conditions
	 * 2. the parameter pid is less than 0x0000 or greater than 0x1fff
	 * 3. the specified offset is less than 3 or greater than 15
	 * 4. the posFilterDef and posFilterMask or negFilterDef and negFilterMask arrays are not of the same length
	 * 5. the posFilterDef or posFilterMask arrays, or the negFilterDef or negFilterMask arrays contain more than 8 bytes.
	 * @throws NotAuthorizedException If the application is not authorized to
	 * perform this activity.
	 */
	public void startFiltering(Object appData, int pid, int table_id, byte[] posFilterDef, byte[] posFilterMask,
								byte[] negFilterDef, byte[] negFilterMask)
								throws FilterResourceException, IllegalFilterDefinitionException, NotAuthorizedException, ConnectionLostException {

		startFiltering(appData, pid, table_id, 3, posFilterDef, posFilterMask, negFilterDef, negFilterMask);
	}

	/**
	 * Validates the filter conditions, loads the filter in native code and
	 * registers it with its group. After a successful load the SectionFilter
	 * is in the Started state, otherwise it stays Idle.
	 *
	 * @param appData The application specific data of type java.lang.Object
	 * @param pid The PID number to filter on (Integer Range 0x00000000 -
	 * 0x00001fff).
	 * @param table_id to filter on (Integer Range 0x00 - 0xff).
	 * @param offset to offset the start of the section filter location in the
	 * section (Integer Range 0x03 - 0x0f).
	 * @param posFilterDef The values to be matched for the positive filter.
	 * @param posFilterMask The bitmask used to specify which bits in the positive
	 * filter will be matched. A 1 will disable the match of that bit.
	 * @param negFilterDef The values to be matched for the negative filter.
	 * @param negFilterMask The bitmask used to specify which bits in the negative
	 * filter will be matched. A 1 will disable the match of that bit.
	 * @throws FilterResourceException If too many filtering operations have
	 * been started or not enough processing resources are available to
	 * parse the sections.
	 * @throws IllegalFilterDefinitionException
	 * @throws NotAuthorizedException If the application is not authorized to
	 * perform this activity.
	 * @exception IllegalFilterDefinitionException if there is an error in any
	 * of the filter conditions
	 * 2. the parameter pid is less than 0x0000 or greater than 0x1fff
	 * 3. the specified offset is less than 3 or greater than 15
	 * 4. the posFilterDef and posFilterMask or negFilterDef and negFilterMask arrays are not of the same length
	 * 5. the posFilterDef or posFilterMask arrays, or the negFilterDef or negFilterMask arrays contain more than 8 bytes.
	 */
	public synchronized void startFiltering(Object appData, int pid, int table_id, int offset, byte[] posFilterDef, byte[] posFilterMask,
								byte[] negFilterDef, byte[] negFilterMask)
								throws FilterResourceException, IllegalFilterDefinitionException, NotAuthorizedException, ConnectionLostException {
		// Only an Idle, Success or Failed filter may be started; a running filter must be stopped
		// first.
		if (state == Filtering || state == Started) {
			throw new FilterResourceException();
		}

		// 8191 is 0x1fff, the largest 13-bit PID.
		if ((pid < 0) || (pid > 8191)) {
			throw new IllegalFilterDefinitionException("pid=" + pid);
		}
		
		// Accepts 0..255 or exactly -1; for example -2 and 256 are both rejected.
		if((table_id < 0 && table_id != -1) || table_id > 255) {
			throw new IllegalFilterDefinitionException("tid=" + table_id);
		}

		// A definition and its mask must be given together or both be null.
		if ((posFilterDef != null && posFilterMask == null)
		|| (posFilterDef == null && posFilterMask != null)) {
			throw new IllegalFilterDefinitionException("pos filter definition");
		}
		
		if ((negFilterDef != null && negFilterMask == null)
		|| (negFilterDef == null && negFilterMask != null)) {
			throw new IllegalFilterDefinitionException("pos filter definition");
		}

		// Lengths are compared only when both arrays are present, which the check above guarantees
		// for a non-null definition.
		if (posFilterDef != null && posFilterMask != null && posFilterDef.length != posFilterMask.length){
			throw new IllegalFilterDefinitionException();
		}

		if (negFilterDef != null && negFilterMask != null && negFilterDef.length != negFilterMask.length){
			throw new IllegalFilterDefinitionException();
		}

		if (posFilterDef != null && (posFilterDef.length > 8 || posFilterMask.length > 8)){
			throw new IllegalFilterDefinitionException();
		}

		if (negFilterDef != null && (negFilterDef.length > 8 || negFilterMask.length > 8)){
			throw new IllegalFilterDefinitionException();
		}
		
		// The group must still report a free filter slot.
		if (group.availableFilterCnt <= 0) {
			throw new FilterResourceException();
		}
		
		// Offset must be 3..15. It is checked after the resource check, so a bad offset on a group
		// without free slots reports FilterResourceException.
		if (offset < 3 || offset >= 16) {
			throw new IllegalFilterDefinitionException("offset < 3 || offset >= 16");
		}
		// The native load happens before any field is stored; if it throws, the previous
		// conditions stay in place. The filter's lock is held until the state is set, so a
		// section the device delivers meanwhile waits in the synchronized sectionDataCome.
		int nativeid = nativeStartFilter(pid, table_id, offset, timeOut, posFilterDef, posFilterMask, negFilterDef, negFilterMask, mode);
		// getAndSet records the new native id at once. A non-zero previous id means a native
		// filter was still recorded as loaded, which is reported as a resource error.
		if(loadId.getAndSet(nativeid)!=0){
			throw new FilterResourceException();
		}else{
			System.out.println("in nativeStartFilter:this.loadId is " + this.loadId+",this = "+this.toString());
		}
		// Stored so that the group can restart this filter with the same conditions through the
		// no-argument startFiltering.
		this.appData = appData;
		this.pid = pid;
		this.table_id = table_id;
		this.offset = offset;
		this.posFilterDef = posFilterDef;
		this.posFilterMask = posFilterMask;
		this.negFilterDef = negFilterDef;
		this.negFilterMask = negFilterMask;

		// Registered with the group even when the native id is 0; the group restarts and stops the
		// filters in its list.
		group.addSectionFilter(this);
		// A native id of 0 means nothing was loaded, so the filter stays Idle.
		if(loadId.get() == 0){
			state = Idle;
		}else{
			state = Started;
			group.availableFilterCnt--;
		}
		
	}

	/**
	 * Stopping the SectionFilter means unloading the native filter if it
	 * was loaded and removing it from the list of filters of its group.
	 * The SectionFilter is returned to the Idle state.
	 */
	public void stopFiltering() {
		// An Idle filter has nothing loaded, but one whose load returned 0 is still in the group's
		// list; Success and Failed filters still go through the unload and group removal.
		if (state == Idle) {
			group.removeSectionFilter(this);
			return;
		}

		// getAndSet(0) hands out the native id once, so nativeStopFilter is never called twice for
		// the same load.
		int dmxid = loadId.getAndSet(0);
		if(dmxid!=0){
			nativeStopFilter(dmxid);
			group.availableFilterCnt++;
		}
		this.state = Idle;
		// After removal the group no longer restarts this filter on attach.
		group.removeSectionFilter(this);
	}

	/**
	 * Start section filter using the filter conditions that were
	 * previously supplied.
	 * This method is called from SectionFilterGroup.attach() only.
	 */
	void startFiltering() {
		// Exceptions are printed and swallowed so one failing filter does not stop the group's
		// restart loop.
		try {
			startFiltering(appData, pid, table_id,
					offset,
					posFilterDef,
					posFilterMask,
					negFilterDef,
					negFilterMask);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Allows an application to set a timeout value that applies to filters
	 * that use the section filter.
	 *
	 * @param milliseconds The timeout interval time in milliseconds
	 * @throws java.lang.IllegalArgumentException if the specified
	 * value is negative
	 */
	public void setTimeOut(long milliseconds) throws IllegalArgumentException {
		// Zero is accepted; only negative values are rejected.
		if (milliseconds < 0) {
			throw new IllegalArgumentException();
		}
		
		this.timeOut = milliseconds;
	}

	/**
	 * The SectionFilterListener can be registered with the SectionFilter to
	 * receive the SectionAvailable, etc. events. Multiple SectionFilterListener
	 * objects may be registered on a particular SectionFilter.
	 *
	 * @param listener the section filter listener
	 */
	public void addSectionFilterListener(SectionFilterListener listener) {
		this.eCaster.addListener(listener);
	}

	/**
	 * The SectionFilterListener can be removed from the SectionFilter.
	 *
	 * @param listener the section filter listener
	 */
	public void removeSectionFilterListener(SectionFilterListener listener) {
		this.eCaster.removeListener(listener);
	}

	/**
	 * When native code is called,the section filter will handle section data
	 * or schedule some events
	 * @param data
	 * @param codeForEvent
	 */
	abstract void sectionDataCome(byte[] data,int codeForEvent);
	
	//SectionFilter Part
	native int nativeStartFilter(int pid,int tableId, int offset, long timeOut,
								  byte[] positiveFilterDef, byte[] positiveFilterMask,
								  byte[] negativeFilterDef, byte[] negativeFilterMask, int mode);
	native boolean nativeStopFilter(int sessionNo);
}
