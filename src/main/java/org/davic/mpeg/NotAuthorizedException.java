package org.davic.mpeg;

/**
 * Thrown when access to a service or stream is not authorised.
 */
public class NotAuthorizedException extends Exception {
	public NotAuthorizedException() {
	}
}
