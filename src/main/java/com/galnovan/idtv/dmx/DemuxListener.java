/*
 * Callback receiving a DemuxEvent together with the object that sent it.
 */
package com.galnovan.idtv.dmx;

public interface DemuxListener {
	void OnEvent(Object sender, DemuxEvent evt);
}
