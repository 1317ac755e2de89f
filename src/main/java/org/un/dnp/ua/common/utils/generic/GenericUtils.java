/*
 * Static helpers that check e-mail syntax and turn loosely typed objects into String, Integer or
 * Long, returning null or a default instead of throwing on null or unparsable input.
 */
package org.un.dnp.ua.common.utils.generic;

import java.util.regex.Pattern;

public class GenericUtils {

	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	public static Boolean isValidEmail(String email) {
		// The input is trimmed first, so surrounding spaces still pass.
		return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
	}

	public static String objToStr(Object obj) {
		return objToStr(obj, null);
	}

	public static String objToStr(Object obj, String defaultValue) {
		if (obj == null) {
			return defaultValue;
		}
		return obj.toString();
	}

	public static Integer objToInt(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Number) {
			// intValue drops any fraction and wraps values outside the int range; for example, 3.9
			// gives 3.
			return ((Number) obj).intValue();
		}
		if (obj instanceof Boolean) {
			return ((Boolean) obj) ? 1 : 0;
		}
		try {
			// Text such as " 42 " gives 42, while "4.2" or "abc" gives null.
			return Integer.valueOf(obj.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Long toLong(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Number) {
			return ((Number) obj).longValue();
		}
		try {
			return Long.valueOf(obj.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

}
