package com.galnovan.idtv;

/**
 * Data-source event types 11 to 16 lie beyond the base names 0 to 3, so toString prints them as
 * numbers.
 */
public class DtvDataSourceEvent extends DtvPlayerEvent {


	/**
	 * Event Type Indicate to the user that the data source was successfully created.
	 */
	public static final int TYPE_DATA_SOURCE_SUCCESS = 11;
	
	/**
	 * Event Type Indicates to the user that the data source creation failed.
	 */
	public static final int TYPE_DATA_SOURCE_ERROR = 12;
	
	/**
	 * Event Type The data source timed out.
	 */
	public static final int TYPE_DATA_SOURCE_TIMEOUT = 13;

    /**
     * Part of data source is stopped due to signal lost or CA lost.
     */
    public final static int TYPE_FRONT_STOP = 14;

    /**
     * Part of data source is returned due to signal or CA auth is returned
     */
    public final static int TYPE_FRONT_START = 15;

    /**
     * Part of data source is changed due to signal or CA authentication changed.
     */
    public final static int TYPE_FRONT_CHANGE = 16;
	
	public DtvDataSourceEvent(int type, int reason, Object source) {
		super(type, reason, source);
	}

}
