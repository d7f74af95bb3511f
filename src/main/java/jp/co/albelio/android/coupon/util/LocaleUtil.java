/*
 * Picks the API locale code for the default locale. It looks first by the locale's string form,
 * then by the Locale itself, and falls back to "en" when both give null or empty.
 */
package jp.co.albelio.android.coupon.util;

import java.util.Locale;

import jp.co.albelio.android.coupon.config.ApplicationConfig;

public class LocaleUtil {
	public static String getApiLocaleCode() {
		String code;
		Locale l = Locale.getDefault();
		code = ApplicationConfig.LOCALE_CODE_MAP.get(l.toString());
		if (code == null || code.isEmpty()) {
			code = ApplicationConfig.LOCALE_MAP.get(l);
		}
		if (code == null || code.isEmpty()) {
			code = "en";
		}
		return code;
	}
}
