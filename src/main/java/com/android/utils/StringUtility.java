package com.android.utils;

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
		return stringToCheck != null && stringToCheck.length() > 0;
	}
	
	/**
	 * Checks if given string is <code>null</code> or empty.
	 * 
	 * @param stringToCheck string to check
	 * @return <code>true</code> if given string is null or empty and <code>false</code> otherwise
	 */
	public static boolean isEmpty(String stringToCheck) {
		return !notEmpty(stringToCheck);
	}
	
	/**
	 * Limits <code>string</code> size to <code>maxSize</code> by replacing last three
	 * characters (if normal size limit is reached) of <code>maxSize</code> with three dots.
	 * 
	 * @param string string to limit
	 * @param maxSize max size to limit to
	 * @return limited string if its original size exceeds <code>maxSize</code>, original
	 * string otherwise
	 */
	public static String limitSize(String string, int maxSize) {
		// Truncated results are exactly maxSize characters long: "abcdefgh" with maxSize 6 gives
		// "abc...".
		if(string.length() > maxSize) {
			// Requires maxSize of at least 3 and a non-null string; a smaller maxSize makes
			// substring throw.
			int subStringSize = Math.min(string.length(), maxSize - 3);
			string = string.substring(0, subStringSize) + "...";
		}
		return string;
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
			// Null, non-numeric or out-of-int-range input throws and yields false.
			Integer.parseInt(number);
			result = true;
		} catch(Exception e) {
		}
		return result;
	}
}
