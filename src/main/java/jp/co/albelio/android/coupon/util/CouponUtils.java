/*
 * Turns a coupon's start and expiry strings, read in the yyyy/MM/dd HH:mm:ss form, into display
 * text and state checks against the current clock, and maps category ids to colours. Each date
 * comes from the coupon's local field when that is non-empty, else from its coupon field.
 * getCouponExpireString first asks isExpired, then isNotStarted, and only then chooses between a
 * full date and a countdown. Parse failures are printed and leave default values in place rather
 * than being thrown.
 */
package jp.co.albelio.android.coupon.util;

import android.content.Context;
import android.graphics.Color;
import android.text.format.Time;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.dto.CouponExpireDto;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;

public class CouponUtils {
	private final static String API_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	private final static String DISPLAY_DATE_FORMAT_MDHM = "MM/dd HH:mm";
	private final static String DISPLAY_DATE_FORMAT_YMD = "yyyy/MM/dd";
	private final static String DISPLAY_TIME_FORMAT = "%H:%M:%S";

	/**
	 * Fills label and value with one of four outcomes: expired text; the start time with a start
	 * label; a date when expiry is more than a day away; or a remaining-time countdown. If the
	 * expiry fails to parse, the label stays the generic expiry label and value is left unset.
	 */
	public static CouponExpireDto getCouponExpireString(Context context, CouponInfoDto coupon) {
		CouponExpireDto expireDto = new CouponExpireDto();
		expireDto.label = context.getString(R.string.label_expire);
		try {
			SimpleDateFormat format = new SimpleDateFormat(API_DATE_FORMAT);
			Date dCouponExpire = format.parse(getCouponExpireValue(coupon));
			Date dNow = new Date();
			
			if (isExpired(coupon)){
				expireDto.value = context.getString(R.string.label_expired);
			} else if( isNotStarted(coupon)){
				expireDto.value = getCouponStartString(context, coupon, false);
				expireDto.label = context.getString(R.string.label_start_time);
			} else {
				// 86400000 ms is 24 hours, so an expiry two days ahead shows as a yyyy/MM/dd date.
				Date dTomorrow = new Date(dNow.getTime() + 86400000);
				if (dCouponExpire.after(dTomorrow)) {
					SimpleDateFormat outFormat = new SimpleDateFormat(DISPLAY_DATE_FORMAT_YMD);
					SimpleDateFormat inFormat = new SimpleDateFormat(API_DATE_FORMAT);
					expireDto.value = outFormat.format(inFormat.parse(getCouponExpireValue(coupon)));
				} else {
					// This branch keeps the remaining time within a day, so it can be read as a
					// clock time; for example, 90 minutes left is 5400000 ms and formats as
					// 01:30:00.
					long lRemainTime = dCouponExpire.getTime() - dNow.getTime();
					// GMT keeps any zone offset from shifting the hour read from the duration.
					Time time = new Time("GMT");
					time.set(lRemainTime);
					expireDto.value = time.format(DISPLAY_TIME_FORMAT);
					expireDto.label = context.getString(R.string.label_remain_time);
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return expireDto;
	}
	
	/**
	 * Starts as true, so an expiry that cannot be parsed counts as expired; otherwise it is true
	 * only when expiry is strictly before now.
	 */
	public static boolean isExpired(CouponInfoDto coupon){
		boolean ret = true;
		try {
			SimpleDateFormat format = new SimpleDateFormat(API_DATE_FORMAT);
			Date dCouponExpire = format.parse(getCouponExpireValue(coupon));
			Date dNow = new Date();
			ret = dCouponExpire.before(dNow);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Starts as false, so a start that cannot be parsed counts as already started.
	 */
	public static boolean isNotStarted(CouponInfoDto coupon){
		boolean ret = false;
		try {
			SimpleDateFormat format = new SimpleDateFormat(API_DATE_FORMAT);
			Date dCouponStart = format.parse(getCouponStartValue(coupon));
			Date dNow = new Date();
			if (dCouponStart.after(dNow)){
				ret = true;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Reformats the start as MM/dd HH:mm; with addSuffix it is placed into the label_start_from
	 * message pattern. Returns an empty string if the start fails to parse.
	 */
	public static String getCouponStartString(Context context, CouponInfoDto coupon, boolean addSuffix) {
		String ret = "";
		try {
			SimpleDateFormat inFormat = new SimpleDateFormat(API_DATE_FORMAT);
			SimpleDateFormat outFormat = new SimpleDateFormat(DISPLAY_DATE_FORMAT_MDHM);
			ret = outFormat.format(inFormat.parse(getCouponStartValue(coupon)));
			if (addSuffix) {
				ret = MessageFormat.format(context.getString(R.string.label_start_from), ret);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Both strings are parsed as longs, so non-numeric input throws NumberFormatException.
	 */
	public static String getCalculatedDate(String value, String now) {
		return getCalculatedDate(Long.valueOf(value), Long.valueOf(now));
	}
	
	/**
	 * value is in seconds and now in milliseconds; for example, value 3600 and now 0 give one hour
	 * past the epoch, formatted in the default time zone.
	 */
	public static String getCalculatedDate(long value, long now) {
		SimpleDateFormat format = new SimpleDateFormat(API_DATE_FORMAT);
		return format.format(new Date(value * 1000l + now));
	}
	
	private static String getCouponExpireValue(CouponInfoDto coupon){
		return (coupon.localExpireDate != null && !coupon.localExpireDate.isEmpty()) ? coupon.localExpireDate : coupon.couponExpireDate;
	}
	
	private static String getCouponStartValue(CouponInfoDto coupon){
		return (coupon.localStartDate != null && !coupon.localStartDate.isEmpty()) ? coupon.localStartDate : coupon.couponStartDate;
	}
	
	/**
	 * Fixed category id strings map to fixed RGB colours, and any other id gets the last colour; a
	 * null id throws because equals is called on it.
	 */
	public static int getCategoryColor(String nCategoryId) {
		int lColor;
		if (nCategoryId.equals("750")) {
			lColor = Color.rgb(136, 190, 92);
		} else if (nCategoryId.equals("800")) {
			lColor = Color.rgb(36, 156, 213);
		} else if (nCategoryId.equals("400")) {
			lColor = Color.rgb(253, 72, 238);
		} else if (nCategoryId.equals("600")) {
			lColor = Color.rgb(69, 161, 67);
		} else if (nCategoryId.equals("700")) {
			lColor = Color.rgb(140, 141, 141);
		} else if (nCategoryId.equals("100")) {
			lColor = Color.rgb(223, 136, 32);
		} else if (nCategoryId.equals("300")) {
			lColor = Color.rgb(119, 36, 22);
		} else if (nCategoryId.equals("200")) {
			lColor = Color.rgb(174, 56, 200);
		} else if (nCategoryId.equals("899")) {
			lColor = Color.rgb(71, 117, 174);
		} else {
			lColor = Color.rgb(0, 64, 151);
		}
		return lColor;
	}
}
