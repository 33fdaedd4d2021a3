/*
 * Resource status event built on a SectionFilterGroup whose getSource returns null instead of that
 * group.
 */
package org.davic.mpeg.sections;

import org.davic.resources.ResourceStatusEvent;

public class FilterResourcesAvailableEvent extends ResourceStatusEvent {
	public FilterResourcesAvailableEvent(SectionFilterGroup f) {
		super(f);
	}

	public Object getSource() {
		return null;
	}
}
