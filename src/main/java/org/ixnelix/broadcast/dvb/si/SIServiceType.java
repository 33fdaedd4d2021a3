/*
 * Constants for the service type values that SIService.getServiceType can return, each held as a
 * short.
 */
package org.ixnelix.broadcast.dvb.si;

/** This interface lists the values of Service Type. */
public interface SIServiceType {
	/**
	 * UNKNOWN is -1, which differs from every other value listed here. The rest run from 0x00 to
	 * 0x0C and then skip to 0x10.
	 */
	public final short UNKNOWN = -1;
	public final short SERVICE_TYPE_RESERVED = 0x00;
	public final short SERVICE_TYPE_DIGITAL_TELEVISION = 0x01;
	public final short SERVICE_TYPE_DIGITAL_RADIO_SOUND = 0x02;
	public final short SERVICE_TYPE_TELETEXT = 0x03;
	public final short SERVICE_TYPE_NVOD_REFERENCE = 0x04;
	public final short SERVICE_TYPE_NVOD_TIME_SHIFTED = 0x05;
	public final short SERVICE_TYPE_MOSAIC = 0x06;
	public final short PAL = 0x07;
	public final short SECAM = 0x08;
	public final short D_D2_MAC = 0x09;
	public final short FM_RADIO = 0x0A;
	public final short NTSC = 0x0B;
	public final short SERVICE_TYPE_DATA_BROADCAST = 0x0C;
	public final short SERVICE_TYPE_NGB_APPLICATION = 0x10;
};
