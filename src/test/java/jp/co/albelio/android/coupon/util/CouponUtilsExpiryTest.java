/*
 * Builds coupons whose start and expiry strings sit at offsets from the current clock, passes them
 * to CouponUtils, and checks the label and value it returns. Robolectric supplies the application
 * Context that the CouponUtils calls take. Because the dates come from the live clock, the
 * expected text is cut from the same strings the coupon holds.
 */
package jp.co.albelio.android.coupon.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.albelio.android.coupon.dto.CouponExpireDto;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CouponUtils' expiry and start strings.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponUtilsExpiryTest {

  final Context context = RuntimeEnvironment.getApplication();

  /**
   * Formats the moment fromNowMillis away from now in the default time zone; a negative offset
   * gives a past moment.
   */
  static String at(long fromNowMillis, String pattern) {
    return new SimpleDateFormat(pattern).format(new Date(System.currentTimeMillis() + fromNowMillis));
  }

  /**
   * For example, coupon(-hour, 72 * hour) started an hour ago and ends three days from now.
   */
  static CouponInfoDto coupon(long startFromNow, long expireFromNow) {
    CouponInfoDto c = new CouponInfoDto();
    c.couponStartDate = at(startFromNow, "yyyy/MM/dd HH:mm:ss");
    c.couponExpireDate = at(expireFromNow, "yyyy/MM/dd HH:mm:ss");
    return c;
  }

  /**
   * Joining label and value with a space lets one assertEquals check both.
   */
  String expire(CouponInfoDto c) {
    CouponExpireDto dto = CouponUtils.getCouponExpireString(context, c);
    return dto.label + " " + dto.value;
  }

  @Test
  public void expiryShowsExpiredStartDateOrRemainingTime() {
    long hour = 3600000;
    assertEquals("有効期限 期限切れ", expire(coupon(-48 * hour, -hour)));
    CouponInfoDto c = coupon(48 * hour, 700 * hour);
    // The start is 48 hours ahead, so the start label shows; substring(5, 16) keeps "MM/dd HH:mm".
    assertEquals("開始日時 " + c.couponStartDate.substring(5, 16), expire(c));
    c = coupon(-hour, 72 * hour);
    // substring(0, 10) keeps "yyyy/MM/dd" of the expiry.
    assertEquals("有効期限 " + c.couponExpireDate.substring(0, 10), expire(c));
    // The regex accepts 01:29:50 to 01:30:00, since a few seconds may pass between building the
    // coupon and reading it.
    assertTrue(expire(coupon(-hour, 90 * 60000)).matches("残り時間 01:(29:5\\d|30:00)"));

    // the local dates worked out from the API's seconds come first
    CouponInfoDto local = coupon(-hour, 72 * hour);
    // A local expiry one second past outweighs a couponExpireDate three days ahead.
    local.localExpireDate = at(-1000, "yyyy/MM/dd HH:mm:ss");
    assertEquals("有効期限 期限切れ", expire(local));
    local.couponExpireDate = "soon";
    local.localExpireDate = null;
    assertTrue(CouponUtils.isExpired(local));
  }

  @Test
  public void theShownExpiryDateIsTheLocalOneTheDecisionUses() {
    CouponInfoDto c = coupon(-3600000, 72 * 3600000);
    // The local expiry (120 h) differs from couponExpireDate (72 h), so the expected date shows
    // which one is used.
    c.localExpireDate = at(120 * 3600000, "yyyy/MM/dd HH:mm:ss");
    assertEquals("有効期限 " + c.localExpireDate.substring(0, 10), expire(c));
  }

  @Test
  public void theShownStartTimeIsTheLocalOneTheDecisionUses() {
    CouponInfoDto c = coupon(-3600000, 72 * 3600000);
    c.localStartDate = at(48 * 3600000, "yyyy/MM/dd HH:mm:ss");
    assertEquals("開始日時 " + c.localStartDate.substring(5, 16), expire(c));
  }

  @Test
  public void startStringIsMonthDayTimeWithOrWithoutSuffix() {
    CouponInfoDto c = new CouponInfoDto();
    c.couponStartDate = "2015/04/01 09:30:00";
    assertEquals("04/01 09:30", CouponUtils.getCouponStartString(context, c, false));
    assertEquals("04/01 09:30から", CouponUtils.getCouponStartString(context, c, true));
    // An empty start gives an empty result even with the suffix flag set.
    c.couponStartDate = "";
    assertEquals("", CouponUtils.getCouponStartString(context, c, true));
  }
}
