/*
 * Section filter that stores incoming sections in a fixed ring of Section slots and reports each
 * arrival to listeners as an event. sectionDataCome chooses the event and new state from the
 * result code and fills the first empty slot; stopFiltering empties every slot.
 */
package org.davic.mpeg.sections;

import java.util.Arrays;

public class RingSectionFilter extends SectionFilter {
	int ringsize;

	int wPoint = 0;

	RingSectionFilter(SectionFilterGroup group, int rsize, int sectionSize) {
		super(group, sectionSize);
		ringsize = rsize;
		sections = new Section[ringsize];
		for (int i = 0; i < ringsize; i++) {
			sections[i] = new Section();
		}
		mode = SECTION_PSI_CONTINUE;
	}

	public Section[] getSections() {
		return sections;
	}
       
    public void stopFiltering(){
        super.stopFiltering();
        if(sections != null){
            for(int i=0; i<ringsize; i++){
                if(sections[i] != null)
                        sections[i].setEmpty();
            }
        }
    }

	synchronized void sectionDataCome(byte[] data, int code) {
		int currentIndex = 0;
		int copyDataLength = 0;
		SectionFilterEvent event = null;

		if (data != null) {
			// Copy at most sectionSize bytes; a non-positive sectionSize or a shorter section
			// keeps all the data. For example, sectionSize 1024 with 4096 bytes copies 1024.
			if ((sectionSize > 0) && (sectionSize <= data.length)) {
				copyDataLength = sectionSize;
			} else {
				copyDataLength = data.length;
			}
		} else {
			// A missing section is handled like a timeout
			System.out.println("I got a null section");
			code = SECTION_TIMEOUT;
		}


		switch (code) {
			case SECTION_AVAIL:
			case SECTION_COMPLETE:
			case SECTION_REPEATED:
			if(sections == null){
				sections = new Section[ringsize];
				for (int i = 0; i < ringsize; i++) {
					sections[i] = new Section();
				}
			}
			// Store the data in the first free slot of the ring
			for ( currentIndex = 0; currentIndex < ringsize; currentIndex++) {
				if (sections[currentIndex] != null
					&& !sections[currentIndex].getFullStatus()) {

					sections[currentIndex].setDataSource(Arrays.copyOf(data, copyDataLength));
					break;
				}
			}
			 event = new SectionAvailableEvent(this, appData);
			 state = Filtering;

			  // The loop reaches ringsize only when no slot was free, so this data was dropped;
			  // with ringsize 4, the fifth section does this. The event then becomes
			  // EndOfFilteringEvent.
			  if (currentIndex == ringsize) {
				System.out.println(toString() +":buffer is full");
				stopFiltering();
				state = Success;
				event = new EndOfFilteringEvent(this, appData);
			  }
			  break;
			case SECTION_TIMEOUT:
			event = new TimeOutEvent(this, appData);
			state = Failed;
			System.out.println("TimeOut, call stopFiltering");
			stopFiltering();
			break;
			case SECTION_VERSION_CHANGED:
			event = new VersionChangeDetectedEvent(this, appData);
			break;

			default:
			event = new IncompleteFilteringEvent(this, appData);

			stopFiltering();
			break;
		}
		if(event != null){
			eCaster.processEvent(null, event);
		}

		// After any end-of-filtering event, incomplete ones included, the array is dropped once
		// listeners have run, and the next available section rebuilds an empty ring.
		if (event instanceof EndOfFilteringEvent) {
			sections = null;
		}
	}
}
