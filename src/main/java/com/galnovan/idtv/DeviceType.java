/*
 * Names demux indices 0, 1 and 2 as constants.
 */
package com.galnovan.idtv;

public interface DeviceType {
	int DEMUX_ID0 = 0;
	int DEMUX_ID1 = 1;
	int DEMUX_ID2 = 2;
}
