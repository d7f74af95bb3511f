/*
 * Small string helpers for joining, emptiness checks, truncation with a suffix, digit-only checks
 * and taking the last path segment.
 */
package jp.co.albelio.android.coupon.util;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
	public static String join(String[] list, String glue) {
		StringBuffer buf = new StringBuffer();
		for (String s : list) {
			// Glue is added only once the buffer has text, so leading empty strings get no glue;
			// for example, {"", "a"} joined with "," gives "a".
			if (buf.length() > 0) {
				buf.append(glue);
			}
			buf.append(s);
		}
		return buf.toString();
	}

	public static String join(List<String> list, String glue) {
		StringBuffer buf = new StringBuffer();
		for (String s : list) {
			if (buf.length() > 0) {
				buf.append(glue);
			}
			buf.append(s);
		}
		return buf.toString();
	}

	public static Boolean isNotEmpty(String str) {
		return (str == null || str.equals("")) ? false : true;
	}

	public static Boolean isEmpty(String str) {
		return (str == null || str.equals("")) ? true : false;
	}
	
	/**
	 * Keeps the first l characters and adds the suffix, or "…" when suffix is null; "abcdef" with
	 * 3 gives "abc…". Null input gives null.
	 */
	public static String shortenWithSuffix(final String string, int l, String suffix){
		String ret = null;
		if (suffix == null){
			suffix = "…";
		}
		if (string == null){
			return ret;
		} else if (string.length() <= l) {
			return string;
		}
		
		return string.substring(0, l) + suffix;
	}
	
	public static boolean isNumberString(String s){
		if (isEmpty(s)) {
			return false;
		}
		// Matches only one or more ASCII digits, with no sign or decimal point.
		Pattern pattern = Pattern.compile("^[0-9]+$");
		Matcher matcher = pattern.matcher(s);
		return matcher.matches();
	}
	
	public static String pathToFilename(String path){
		String s = null;
		if (path == null) {
			return s;
		}
		// split drops trailing empty pieces, so "a/b/" gives "b".
		String [] d = path.split("/");
		s = d[d.length - 1];
		return s;
	}
	
}
