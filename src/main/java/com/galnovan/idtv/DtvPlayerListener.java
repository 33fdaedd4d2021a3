package com.galnovan.idtv;

import java.util.EventListener;

/**
 * The listener interface for receiving dtvPlayer events. 
 * The class that is interested in processing a DtvPlayer event implements this interface.
 * When the player event occurs, that object's OnDtvPlayerEvent method is invoked.
 *
 */
public interface DtvPlayerListener extends EventListener {
	
	/**
	 * Invoked when the player fires a DtvPlayerEvent.
	 * @param event the player event, e.g. a CA authentication failure.
	 */
	public void OnDtvPlayerEvent(DtvPlayerEvent event);
}
