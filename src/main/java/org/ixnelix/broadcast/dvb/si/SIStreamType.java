package org.ixnelix.broadcast.dvb.si;

/** This interface lists all the stream types that may be linked to an elementary stream. */
public interface SIStreamType {
	/**
	 * Declared byte to match SIElementaryStream.getStreamType(), so comparisons need no cast.
	 */
	public final byte ES_PRIVATE_RESERVED = 0x00;
	public final byte ES_MPEG1_VIDEO = 0x01;
	public final byte ES_MPEG2_VIDEO = 0x02;
	public final byte ES_MPEG1_AUDIO = 0x03;
	public final byte ES_MPEG2_AUDIO = 0x04;
	public final byte ES_PRIVATE_SECTION = 0x05;
	public final byte ES_PRIVATE_DATA = 0x06;
	public final byte ES_MHEG = 0x07;
	public final byte ES_DSMCC = 0x08;
};
