/*
 * Delivers a resource status event through statusChanged, to every registered listener when no
 * listener is given, otherwise only to the one passed.
 */
package org.davic.mpeg.sections;

import com.galnovan.util.ResourceEventCaster;

import org.davic.resources.ResourceStatusEvent;
import org.davic.resources.ResourceStatusListener;

class SectionFilterGroupEventCaster extends ResourceEventCaster{
	public void processEvent(Object l, Object e) {
		ResourceStatusListener listener = (ResourceStatusListener) l;
		// Both casts run before the null check, so a wrong event type fails even with no listeners
		// registered.
		ResourceStatusEvent event = (ResourceStatusEvent)e;

		if(listener == null){
			int ii = 0;
			for(; ii < this.listeners.size(); ii++){
				listener = (ResourceStatusListener)this.listeners.get(ii);
				listener.statusChanged(event);
			}
		}else{
			listener.statusChanged(event);
		}
	}		
}
