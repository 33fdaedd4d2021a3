package org.davic.mpeg.sections;

/**
 * Hears the events of a section filter.
 */
public interface SectionFilterListener extends java.util.EventListener {
	public void sectionFilterUpdate(SectionFilterEvent event);
}
