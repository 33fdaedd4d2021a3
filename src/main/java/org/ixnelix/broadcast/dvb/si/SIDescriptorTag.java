package org.ixnelix.broadcast.dvb.si;

/** This interface contains a set constants corresponding to the respective descriptor tagids.
 */
public interface SIDescriptorTag {
// 0x00 reserved
// 0x01 reserved
// 0x02 video_stream_descriptor
// 0x03 audio_stream_descriptor
// 0x04 hierarchy_descriptor
// 0x05 registration_descriptor
// 0x06 data_stream_alignment_descriptor
// 0x07 target_background_grid_descriptor
// 0x08 video_window_descriptor
// 0x09 CA_descriptor
// 0x0A ISO 639 language descriptor
// 0x0B system clock descriptor
	public final static short TAG_NETWORK_NAME = 0x40;
	/**
	 * From 0x40 upward the tags are declared short, like the short[] someDescriptorTags
	 * parameters, so they can go into those arrays without a cast. 0x40 to 0x6b is an unbroken
	 * run.
	 */
	public final static short TAG_SERVICE_LIST = 0x41;
	public final static short TAG_STUFFING = 0x42;
	public final static short TAG_SATELLITE_DELIVERY_SYSTEM = 0x43;
	public final static short TAG_CABLE_DELIVERY_SYSTEM = 0x44;
	public final static short TAG_VBI_DATA = 0x45;
	public final static short TAG_TELETEXT = 0x46;
	public final static short TAG_BOUQUET_NAME = 0x47;
	public final static short TAG_SERVICE = 0x48;
	public final static short TAG_COUNTRY_AVALIABILITY = 0x49;
	public final static short TAG_LINKAGE = 0x4a;
	public final static short TAG_NVOD_REFERENCE = 0x4b;
	public final static short TAG_TIME_SHIFTED_SERVICE = 0x4c;
	public final static short TAG_SHORT_EVENT = 0x4d;
	public final static short TAG_EXTENDED_EVENT= 0x4e;
	public final static short TAG_TIME_SHIFTED_EVENT= 0x4f;
	public final static short TAG_COMPONENT= 0x50;
	public final static short TAG_MOSAIC= 0x51;
	public final static short TAG_STREAM_IDENTIFIER= 0x52;
	public final static short TAG_CA_IDENTIFIER= 0x53;
	public final static short TAG_CONTENT= 0x54;
	public final static short TAG_PARENTAL_RATING= 0x55;
	public final static short TAG_VBI_TELETEXT= 0x56;
	public final static short TAG_TELEPHONE= 0x57;
	public final static short TAG_LOCAL_TIME_OFFSET= 0x58;
	public final static short TAG_SUBTITLING= 0x59;
	public final static short TAG_TERRESTRIAL_DELIVERY_SYSTEM= 0x5a;
	public final static short TAG_MULTILINGUAL_NETWORK_NAME= 0x5b;
	public final static short TAG_MULTILINGUAL_BOUQUET_NAME= 0x5c;
	public final static short TAG_MULTILINGUAL_SERVICE_NAME= 0x5d;
	public final static short TAG_MULTILINGUAL_COMPONENT= 0x5e;
	public final static short TAG_PRIVATE_DATA_SPECIFIER= 0x5f;
	public final static short TAG_SERVICE_MOVE= 0x60;
	public final static short TAG_SHORT_SMOOTHING_BUFFER= 0x61;
	public final static short TAG_FREQUENCY_LIST= 0x62;
	/**
	 * The values are hexadecimal. The trailing numbers are their decimal form, for example 0x63 =
	 * 6*16+3 = 99.
	 */
	public final static short TAG_PARTIAL_TRANSPORT_STREAM= 0x63; // 99
	public final static short TAG_DATA_BROADCAST= 0x64;
	public final static short TAG_CA_SYSTEM= 0x65;
	public final static short TAG_DATA_BROADCAST_ID= 0x66;
	public final static short TAG_TRANSPORT_STREAM= 0x67;
	public final static short TAG_DSNG= 0x68;
	public final static short TAG_PDC= 0x69; // 105
	public final static short TAG_AC_3= 0x6a; // 106
	/**
	 * There is no constant for 0x6c or 0x6d. Code that maps a tag to a slot by subtracting 0x40
	 * must allow for the gap before 0x6e.
	 */
	public final static short TAG_ANCILLARY_DATA= 0x6b; // 107
// 0x6c cell_list_descriptor reserved for future use
// 0x6d cell_frequency_link_descriptor reserved for future use
	public final static short TAG_ANNOUNCEMENT_SUPPORT = 0x6e;

// 0x70 multiprotocol_encapsulation_descriptor reserved for future use
// 0x71 URL_linkage_descriptor reserved for future use

};
