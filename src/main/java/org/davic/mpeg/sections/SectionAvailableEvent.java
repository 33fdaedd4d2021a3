package org.davic.mpeg.sections;

/**
 * Sent when a section filter has received a section.
 */
public class SectionAvailableEvent extends SectionFilterEvent {
	public SectionAvailableEvent(SectionFilter f, Object appData) {
		super(f, appData);
	}
}
