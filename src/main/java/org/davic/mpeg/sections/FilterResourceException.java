package org.davic.mpeg.sections;

/**
 * Thrown when no section filter resource is free for a request.
 */
public class FilterResourceException extends Exception {
	public FilterResourceException() {
	}

	public FilterResourceException(String reason) {
		super(reason);
	}
}
