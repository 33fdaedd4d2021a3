package com.galnovan.idtv;

/**
 * Resource event types 50 and 51 lie beyond the base type names.
 */
public class DtvResourceEvent extends DtvPlayerEvent {

    /**
     * The resource is available.
     */
    public final static int TYPE_RESOURCE_READY = 50;

    /**
     * The resource is not available.
     */
    public final static int TYPE_RESOURCE_UNAVAILABLE = 51;

	
	public DtvResourceEvent(int type, int reason, Object source) {
		super(type, reason, source);
	}

}
