package org.davic.mpeg.sections;

/**
 * Thrown when filtering stopped before a section arrived.
 */
public class FilteringInterruptedException extends Exception {
	public FilteringInterruptedException() {
	}
}
