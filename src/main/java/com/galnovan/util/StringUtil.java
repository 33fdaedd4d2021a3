package com.galnovan.util;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * Two hex digits per byte, separated by spaces; an empty string for null.
	 */
	public static String printHexString(byte[] b) {
		StringBuilder s = new StringBuilder();
		if (b == null)
			return "";
		for (int i = 0; i < b.length; i++) {
			if (i > 0)
				s.append(' ');
			s.append(String.format("%02X", b[i] & 0xff));
		}
		return s.toString();
	}
}
