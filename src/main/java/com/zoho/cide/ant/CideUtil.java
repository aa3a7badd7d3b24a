/*
 * Treats null, whitespace-only strings and the trimmed literal text "null" as empty values.
 */
package com.zoho.cide.ant;

public class CideUtil {

	public static boolean isEmpty(String inputString) {
		if (inputString == null)
			return true;
		String trimmedString = inputString.trim();
		if (trimmedString.length() == 0 || trimmedString.equals("null")) {
			return true;
		}
		return false;
	}
}
