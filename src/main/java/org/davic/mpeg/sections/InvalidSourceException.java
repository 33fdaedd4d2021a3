package org.davic.mpeg.sections;

/**
 * Thrown when a filter group is attached to a source that is not valid.
 */
public class InvalidSourceException extends Exception {
	public InvalidSourceException() {
	}
}
