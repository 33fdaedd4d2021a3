/*
 * Holds a filter's match and mask patterns, its demux and its id.
 */
package com.galnovan.idtv.dmx;

/**
 * 数据过滤器
 */
public interface DemuxFilter {
	byte[] getMatch();
	byte[] getMask();
	
	void setMatch(byte[] pattern);
	void setMask(byte[] mask);

	Demux getDemux();
	
	int getId();
}
