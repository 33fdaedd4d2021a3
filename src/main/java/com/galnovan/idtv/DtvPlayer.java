package com.galnovan.idtv;

import org.davic.net.dvb.DvbLocator;

/**
 * The DtvPlayer interface is the generic interface for all playback services.
 *
 */
public interface DtvPlayer {

	/**
	 * add a DtvPlayerListener to listen Player events.
	 * @param listener the listener to add.
	 */
	public void addListener(DtvPlayerListener listener);
	
	/**
	 * remove a previously added DtvPlayerListener. If the listener is not added
	 * before, it will be ignored.
	 * @param listener the listener to remove.
	 */
	public void removeListener(DtvPlayerListener listener);
	
	/**
	 * Sets the source of this player from a DvbLocator.
	 * see DtvPlayer.setDataSource(DtvDataSource)
	 * Example:
	 * mp.setSourceByDvbLocator(new DvbLocator("40:0:14100:27500000:1:3:0:3:4:1021:1111:8000:0"))
	 * @param locator
	 * @throws InvalidDataSourceException if the locator cannot be used as a source
	 */
	public void setSourceByDvbLocator(DvbLocator locator) throws InvalidDataSourceException;
	
	/**
	 * the parameters will be stored to a DtvDataSource to be use to start the Player
	 * @param datasource
	 */
	public void setDataSource(DtvDataSource datasource);


    /**
     * Get current DtvDataSource if it is available.
     */
    public DtvDataSource getDataSource();
	
	/**
	 * Gets the DvbLocator of this player.
	 * @return the DvbLocator of this player
	 */
	public DvbLocator getDvbLocator();
	
	/**
	 * show a iframe from a iframe center group id or short cut name.
	 * @param iframeidname
	 */
	public void showIframe(String iframeidname);
	
	/**
	 * 
	 * @see showIframe(String)
	 * @param iframedata
	 */
	public void showIframe(byte[] iframedata);
	
	/**
	 * to start the player to link and play the av stream. non-blocking
	 */
	public void start();
	
	/**
	 * free all the resource the player to use, include demux, video, audio.
	 */
	public void stop();
	
	/**
	 * get if this player have started playing.
	 * @return 
	 */
	public boolean isStarted();
	
	/**
	 * play a TuningParameters with video and audio pid as source.
	 * @param dataSource
	 */
	public void startByExternalSource(DtvExternalSource dataSource);
	
	/**
	 * get the current discramble mode
	 */
	public int getDescramblingMode();
	
	/**
	 * set the descramble mode.
	 */
	public void setDescramblingMode(int mode);
	
	/**
	 * Restarts descrambling of the current service. DCASHelper makes a call of the same name on
	 * its proxy when a type-1 CAS event follows a failure.
	 */
	public void restartDescrambling();
	
	/** 
	 * stop the av, but should be run start(). 
	 */
	public void reset();
	
	/**
	 * term the A/V Proxy and will not be use again. 
	 */
	public void release();
	
	/**
     * @return the video control interface
    */
    public DtvVideoControl getDtvVideoControl();
	
	/**
	 * Returns the control used for mute, audio mode and volume.
	 */
	public DtvAudioControl getDtvAudioControl();

}
