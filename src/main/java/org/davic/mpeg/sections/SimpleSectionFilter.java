package org.davic.mpeg.sections;

import java.util.Arrays;

/**
 *
 * The SimpleSectionFilter is designed to filter a single section and
 * timeout. The implementation uses blocking I/O. A getSection call with
 * a SimpleSectionFilter would block until the section arrives and is read
 * or until the filter times out.
 */
public class SimpleSectionFilter extends SectionFilter {
	/** mark whether we should wait*/
	private boolean locked = false;
	
	/**
	 * Constructor is defined specifying the SectionFilterGroup to which
	 * this filter belongs.
	 * @param group
	 * @param size
	 *          */
	SimpleSectionFilter(SectionFilterGroup group, int size) {
		super(group, size);
		this.mode = SECTION_PSI_SIMPLE;
		// One section slot is allocated up front so getSection always has an element to return.
		this.sections = new Section[1];
		this.sections[0] = new Section();
	}

	/**
	 * The method used to retrieve a Section from the buffer. If a section
	 * has already been filtered, this method will return immediately;
	 * otherwise, it blocks until a section is available. If a timeout has
	 * occurred on this filter, a  FilteringInterruptedException is raised.
	 *
	 * @return Section the section
	 * @throws FilteringInterruptedException  if a timeout has occurred or have some other condition of failure.
	 */
	public synchronized Section getSection() throws FilteringInterruptedException {

		// A previous timeout or failure is reported before any wait.
		if(this.state == SectionFilter.Failed){
			throw new FilteringInterruptedException();
		}
		System.out.println("getSection:this.state is "+this.state);
		
		//If the section has already been filtered, this command returns
		//immediately; otherwise, it blocks until the section is available.
		//If a timeout has occurred on this filter, a FilteringInterruptedException
		//is raised.
		while(state == SectionFilter.Filtering || state == SectionFilter.Started) {
			try {
				this.locked = true;
				// wait releases this object's monitor, which sectionDataCome needs to call
				// notifyAll. A version change leaves the filter running, so the reader waits on.
				wait();
			}
			catch (InterruptedException e) { throw new FilteringInterruptedException(); }
		}
		// Rechecked after waking because a timeout also wakes the reader.
		if(this.state == SectionFilter.Failed){
			throw new FilteringInterruptedException();
		}
		
		return sections[0];
	}

	/* (non-Javadoc)
	 * @see org.davic.mpeg.sections.SectionFilter#sectionDataCome(byte[], int)
	 */
	synchronized void sectionDataCome(byte[] data,int event){
		SectionFilterEvent e = null;
		switch(event){
		case SectionFilter.SECTION_AVAIL:
		case SectionFilter.SECTION_COMPLETE:
		case SectionFilter.SECTION_REPEATED:
			int copyDataLength = 0;
			if(sectionSize>0 && sectionSize<=data.length){
				copyDataLength = sectionSize;
			}else{
				copyDataLength = data.length;
			}
			// The group's toStop may have cleared the array, so it is rebuilt before use.
			if(this.sections==null){
				this.sections = new Section[1];
				this.sections[0] = new Section();
			}
			this.sections[0].setDataSource(Arrays.copyOf(data, copyDataLength));
			this.state = Success;
			System.out.println("sectionDataCome:this.state is "+this.state);
			e = new SectionAvailableEvent(this,this.appData);
			// stopFiltering resets the state to Idle, so Success does not persist after this call.
			stopFiltering();
			break;
		case SectionFilter.SECTION_TIMEOUT:
			e = new TimeOutEvent(this,this.appData);
			// The stop comes first because it would overwrite Failed with Idle.
			stopFiltering();
			this.state = Failed;
			break;
		// A version change leaves the filter running.
		case SectionFilter.SECTION_VERSION_CHANGED:
			e = new VersionChangeDetectedEvent(this,this.appData);
			break;
		default:
			e = new IncompleteFilteringEvent(this,this.appData);
			stopFiltering();
			this.state = Failed;
		}
		if(e!=null){
			System.out.println("1sectionDataCome:this.state is "+this.state);
			this.eCaster.processEvent(null,e);
		}
		//unlock
		if(this.locked){
			synchronized(this){
				this.notifyAll();
			}
			this.locked = false;
		}
	}
}
