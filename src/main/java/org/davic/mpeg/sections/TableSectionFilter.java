package org.davic.mpeg.sections;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The TableSectionFilter class has blocking mechanism 
 * similar to SimpleSectionFilter
 * to filter a complete section(PSI) or all the section of a Service Information table.
 */
public class TableSectionFilter extends SectionFilter {
	private int sectionCount = 0;
	/*
	 * The version number of the section being read by the filter
	 */
	private short versionNumber = 0;
	private int sectionSize = 0;
	/** current section count*/
	private int curSecCounts = 0;
	/** mark whether we should wait*/
	private boolean locked = false;

	/**
	 * The constructor of the TableSectionFilter. Only the SectionFilterGroup
	 * object can create this object.
	 *
	 * @param group the group to which the table filter belongs
	 * @param sectionSize the max section size
	 */
	TableSectionFilter(SectionFilterGroup group, int sectionSize) {
		super(group, sectionSize);
		// Table mode asks the native layer for whole tables rather than single sections.
		this.mode = SECTION_PSI_TABLE;
	}

	/**
	 * This method will cause a blocking until either a complete section or
	 * all the sections have arrived or a timeout has occurred.
	 * @return the section array
	 * @throws FilteringInterruptedException if a timeout has occurred
	 */
	public synchronized Section[] getSections() throws FilteringInterruptedException {
		//If a complete section or all the sections have arrived according to whether
		//the filter is filtering one section or all the sections of a table, this method
		//returns immediately. The received sections are returned. If a timeout has
		//occurred on this filter, a FilteringInterruptedException is raised.
		while((this.state==Started || this.state==Filtering) && this.sections==null){
			try{
				System.out.println("wait...");
				this.locked = true;
				// wait releases the monitor so sectionDataCome can notify; a version change
				// leaves the filter running, so the reader waits on.
				this.wait();
				System.out.println("wait over...");
			}catch(Exception e){
				e.printStackTrace();
				break;
			}
		}
		
		// A timeout wakes the reader and is reported here.
		if(this.state==Failed){
			throw new FilteringInterruptedException();
		}	
		
		return this.sections;
	}

	/* (non-Javadoc)
	 * @see org.davic.mpeg.sections.SectionFilter#sectionDataCome(byte[], int)
	 */
	@Override
	synchronized void sectionDataCome(byte[] data,int event) {
		SectionFilterEvent e = null;
		switch(event){
		// Stopped before Failed is set, because stopping resets the state to Idle.
		case SECTION_TIMEOUT:
			//section timeout
			stopFiltering();
			this.state = Failed;
			e = new TimeOutEvent(this, this.appData);
			break;
			
		case SECTION_COMPLETE:
			// data holds the whole table, its sections back to back in section_number order.
			ArrayList<Section> list = new ArrayList<Section>();
			for(int p = 0; p < data.length; ){
				int len = (((data[p+1] & 0x0f) << 8) | (data[p+2] & 0xff)) + 3;
				list.add(new Section(Arrays.copyOfRange(data, p, p + len)));
				p += len;
			}
			this.sections = list.toArray(new Section[list.size()]);
			// The device has released the filter itself. Clearing the native id lets a later
			// startFiltering load again without the non-zero-id error, and the filter goes back
			// to the group.
			if(this.loadId.getAndSet(0) != 0){
				group.availableFilterCnt++;
			}
			boolean incomplete = true;
			if(this.sections==null || this.sections.length==0){
				incomplete = true;
			}else{
				try {
					if(this.sections.length == this.sections[0].last_section_number() + 1){
						incomplete = false;
					}else{
						incomplete = true;
					}
				} catch (NoDataAvailableException e1) {
					incomplete = true;
				}
			}
			
			if(incomplete){
				//if count<last_section_number
				e = new IncompleteFilteringEvent(this, this.appData);
			}else{
				//if(count==last_section_number)
				e = new SectionAvailableEvent(this, this.appData);
			}
			this.state = Success;
			break;
			
		case SECTION_VERSION_CHANGED:
			// Back to Filtering, so a reader still blocks until the new version is complete.
			this.state = Filtering;
			e = new VersionChangeDetectedEvent(this, this.appData);
			break;
			
		default:
			// stopFiltering leaves the state Idle, not Failed, so getSections does not throw after
			// this path.
			stopFiltering();
			//unexpected
			e = new IncompleteFilteringEvent(this, this.appData);
		}
		if(e!=null){
			this.eCaster.processEvent(null, e);
		}
		if(this.locked){
			synchronized(this){
				this.notifyAll();
			}
			this.locked = false;
		}
		
	}	
}
