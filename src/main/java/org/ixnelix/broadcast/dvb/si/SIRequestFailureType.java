package org.ixnelix.broadcast.dvb.si;

/**
 * Reason why an SI request failed.
 */
public class SIRequestFailureType {

	/** Unknown , **/
	public static final int UNKNOWN = 0;

	/** Canceled by the user, **/
	public static final int CANCELED = 1;

	/** Data Unavailable, **/
	public static final int DATA_UNAVAILABLE = 2;

	/** Insufficient resources to fullfill the request, **/
	public static final int INSUFFICIENT_RESOURCES = 3;

	/**
	 * Indexed by the constants above, so the order must stay 0 to 3. A new constant needs a string
	 * here and a wider bound in the constructor.
	 */
	static final String[] typestr = new String[] {
		"unknown","canceled","data unavailable","insufficient resources"
	};

	int type;

	/**
	 * For example, new SIRequestFailureType(7) is stored as 0 and prints "unknown".
	 */
	public SIRequestFailureType(int type){
		// out-of-range values fall back to UNKNOWN
		if (type < 0 || type > 3) type = UNKNOWN;
		this.type = type;
	}

	/**
	 * The constructor keeps type within 0 to 3, so this lookup never goes out of bounds.
	 */
	@Override
	public String toString(){
		return typestr[type];
	}
};
