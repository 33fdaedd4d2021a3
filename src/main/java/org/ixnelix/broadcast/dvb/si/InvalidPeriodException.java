package org.ixnelix.broadcast.dvb.si;

/**
 *
 * This class is thrown when user attempts to makes a request with a
 * period that is illegal
 */
public class InvalidPeriodException extends Exception {
	/**
	 * With this constructor getMessage() returns null.
	 */
	public InvalidPeriodException(){}
	/**
	 * The reason becomes the exception message returned by getMessage().
	 */
	public InvalidPeriodException(String reason){
		super(reason);
	}
};
