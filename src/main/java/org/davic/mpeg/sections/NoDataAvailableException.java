package org.davic.mpeg.sections;

/**
 * Thrown when a section holds no data.
 */
public class NoDataAvailableException extends Exception {
	public NoDataAvailableException() {
	}
}
