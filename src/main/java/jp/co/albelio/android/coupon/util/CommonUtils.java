/*
 * Parses a decimal string and returns it times one million, rounded to an int.
 */
package jp.co.albelio.android.coupon.util;

public class CommonUtils {
	public static int StrToE6(String string) {
		double f = Double.parseDouble(string);
		f = f * 1E6;
		return (int) Math.round(f);
	}
}
