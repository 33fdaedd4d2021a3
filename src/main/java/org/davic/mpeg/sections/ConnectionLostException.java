package org.davic.mpeg.sections;

/**
 * Thrown when the transport stream of a filtering request is lost.
 */
public class ConnectionLostException extends Exception {
	public ConnectionLostException() {
	}
}
