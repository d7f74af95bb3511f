/*
 * Holds a shared log tag string and a static method that takes an exception.
 */
package jp.co.albelio.android.coupon.util;

public class LogUtil {
	public final static String TAG = "HisCouupon";

	public static void e(Exception e) {
	}
}
