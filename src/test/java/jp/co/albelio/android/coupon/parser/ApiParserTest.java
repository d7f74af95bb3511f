/*
 * Feeds ApiParser hand-built HTTP responses and checks the DTOs it returns. It then reads one
 * coupon list from StandIn through ApiCouponService to check the local dates derived from it. The
 * body helper adds the XML declaration and wraps the text in a UTF-8 entity with status 200, so
 * each test supplies only the document element.
 */
package jp.co.albelio.android.coupon.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.List;

import jp.co.albelio.android.coupon.StandIn;
import jp.co.albelio.android.coupon.config.ApplicationConfig;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ApiCouponService;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ApiParser: each child of the root is an item, each element in it the DTO field of its name;
 * ApiCouponService turns the remaining and preparing seconds into local dates.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiParserTest {

  static HttpResponse body(String xml) throws Exception {
    HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
    response.setEntity(new StringEntity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml, "UTF-8"));
    return response;
  }

  @Test
  public void itemsAndFieldsAreReadAndAnUnknownElementFails() throws Exception {
    // receivedTime is stamped during parsing, so it must fall between the time taken here and the
    // time taken after parsing.
    long before = System.currentTimeMillis();
    List<CouponInfoDto> coupons = ApiParser.parseCoupon(
        body("<coupons><coupon><id>1</id><name>A &amp; B</name></coupon><coupon><id>2</id></coupon></coupons>"));
    // The &amp; entity decodes to "&", and an element missing from an item leaves that field null.
    assertEquals("1 A & B 2 null", coupons.get(0).id + " " + coupons.get(0).name + " " + coupons.get(1).id + " " + coupons.get(1).name);
    long received = Long.parseLong(coupons.get(1).receivedTime);
    assertTrue(received >= before && received <= System.currentTimeMillis());
    // The same reader fills other DTO types: <level> lands in the area DTO's level field as the
    // string "0".
    assertEquals("0", ApiParser.parseArea(body("<areas><area><level>0</level></area></areas>")).get(0).level);
    // An element with no field of that name raises NoSuchFieldException instead of being skipped.
    assertThrows(NoSuchFieldException.class, () -> ApiParser.parseArea(body("<areas><area><colour>red</colour></area></areas>")));
  }

  @Test
  public void remainAndPrepareSecondsBecomeLocalDates() throws Exception {
    StandIn.reset();
    CouponInfoDto cafe = ApiCouponService.getCouponList(ApplicationConfig.getCouponApiUrl() + "?shopid=1300006").get(0);
    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    // The local dates are derived relative to the current time, so a 2000 ms margin allows for
    // time passing during the call and for rounding to whole seconds.
    assertTrue(Math.abs(format.parse(cafe.localStartDate).getTime() - format.parse(cafe.couponStartDate).getTime()) <= 2000);
    assertTrue(Math.abs(format.parse(cafe.localExpireDate).getTime() - format.parse(cafe.couponExpireDate).getTime()) <= 2000);
  }
}
