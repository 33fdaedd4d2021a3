package org.ixnelix.broadcast.dvb.si;

/**
 * This class represents the low level interface accessed on a PMT/CIT.
 * In a sense it is a wrapper for those table elements associated with
 * a stream specified by a stream_id (each elementary stream has a unique
 * stream_id).
 */

public interface SIElementaryStream extends SICommonInformation {
	/**
	 * This method get the component tag associated with this stream.
	 * @return The component tag value associated with the elementary stream.
	 */
	public  byte 	getComponentTag();

	/**
	 * This method get the elementary PID of this stream.
	 * @return The elementary PID of this stream.
	 */
	public  short getElementaryPID();

	/**
	 * This method get the original network id of this stream.
	 * @return The original network id of this stream.
	 */
	public  int 	getOriginalNetworkID();

	/**
	 * This method get the service id of this stream.
	 * @return The service id of this stream.
	 */
	public  int 	getServiceID();

	/**
	 * This method get the stream type of this stream.
	 * @return The stream type of this stream.
	 */
	public  byte getStreamType();

	/**
	 * This method get the transport stream id of this stream.
	 * @return The transport stream id of this stream.
	 */
	public  int 	getTransportStreamID();
};
