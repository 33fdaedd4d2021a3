package org.davic.mpeg;

/**
 * Base of the exceptions about MPEG resources, such as TuningException.
 */
public class ResourceException extends Exception {
	public ResourceException() {
	}

	public ResourceException(String reason) {
		super(reason);
	}
}
