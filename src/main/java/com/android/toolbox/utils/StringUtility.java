package com.android.toolbox.utils;

/**
 * String utilities.
 */
public class StringUtility {
	/**
	 * Checks if given string is <code>null</code> or empty.
	 * 
	 * @param stringToCheck string to check
	 * @return <code>true</code> if given string is not null or empty and <code>false</code> otherwise
	 */
	public static boolean notEmpty(String stringToCheck) {
		// Whitespace-only strings count as not empty.
		return stringToCheck != null && stringToCheck.length() > 0;
	}
	
	/**
	 * Returns <code>true</code> if string representation of given <code>number</code> can be parsed to integer.
	 * 
	 * @param number number to check
	 * @return <code>true</code> if given <code>number</code> can be parsed to integer and <code>false</code> otherwise
	 */
	public static boolean isInteger(String number) {
		boolean result = false;
		try {
			// Null, blank, non-numeric or out-of-int-range text throws here and yields false; the
			// parsed value is discarded.
			Integer.parseInt(number);
			result = true;
		} catch(Exception e) {
		}
		return result;
	}
}
