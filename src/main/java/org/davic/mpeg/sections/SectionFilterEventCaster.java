/*
 * Delivers a section filter event through sectionFilterUpdate, to every registered listener when
 * no listener is given, otherwise only to the one listener passed in.
 */
package org.davic.mpeg.sections;

import com.galnovan.util.EventProcessor;

class SectionFilterEventCaster extends EventProcessor {
	/* (non-Javadoc)
	 * @see com.galnovan.util.EventProcessor#processEvent(java.lang.Object, java.lang.Object)
	 */
	public void processEvent(Object l, Object e) {
		if(l==null){//Broadcast Event Notification.
			for (int i = 0; i<listeners.size(); i++){
				SectionFilterListener listener = (SectionFilterListener) listeners.get(i);
				// The event is cast inside the loop, so with no registered listeners a wrong event
				// type goes unnoticed.
				SectionFilterEvent event = (SectionFilterEvent) e;
				listener.sectionFilterUpdate(event);
			}
		}else{
			SectionFilterListener listener = (SectionFilterListener) l;
			SectionFilterEvent event = (SectionFilterEvent) e;
			listener.sectionFilterUpdate(event);
		}
	}
}
