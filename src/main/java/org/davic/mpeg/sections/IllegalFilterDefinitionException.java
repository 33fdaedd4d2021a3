package org.davic.mpeg.sections;

/**
 * Thrown when the definition of a section filter is not valid.
 */
public class IllegalFilterDefinitionException extends Exception {
	public IllegalFilterDefinitionException() {
	}

	public IllegalFilterDefinitionException(String reason) {
		super(reason);
	}
}
