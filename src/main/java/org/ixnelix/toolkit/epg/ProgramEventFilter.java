package org.ixnelix.toolkit.epg;

/**
 * Chooses the events that ProgramService.getProgramEvents returns.
 */
public interface ProgramEventFilter {
	public boolean accept(ProgramEvent e);
}
