package org.ixnelix.toolkit.epg;

import org.davic.net.Locator;

/**
 * A service of the channel list as the toolkit EPG shows it, with its events.
 */
public interface ProgramService {
	public Locator getDvbLocator();

	public int getNetworkID();

	public String getServiceName();

	public int getServiceLogicNumber();

	public int getServiceType();

	public boolean getCAFreeMode();

	public ProgramEvent getPresentProgramEvent();

	public ProgramEvent getFollowingProgramEvent();

	/**
	 * The events still to come that the filter accepts; a null filter accepts every event.
	 */
	public ProgramEvent[] getProgramEvents(ProgramEventFilter filter);

	public EPGManager getEPGManager();
}
