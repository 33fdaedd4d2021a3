package org.ixnelix.toolkit.epg;

import java.util.Date;

import org.davic.net.dvb.DvbLocator;

/**
 * One event of the toolkit EPG, as the EIT schedule gives it.
 */
public interface ProgramEvent {
	public String getTitle();

	public String getShortDescription();

	public Date getBeginDate();

	/**
	 * In seconds.
	 */
	public long getDuration();

	public Date getEndDate();

	public String getLanguageCode();

	public byte[] getNibbles();

	public byte[] getUserNibble();

	public boolean getCALockMode();

	public DvbLocator getDvbLocator();

	public ProgramService getProgramService();
}
