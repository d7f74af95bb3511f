/*
 * Checks, through StandIn's request log, how the area and category services append a lang
 * parameter taken from the default Locale. It also checks that geocoding a name returns a point
 * for a known place and null otherwise.
 */
package jp.co.albelio.android.coupon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.maps.GeoPoint;

import java.util.Locale;

import jp.co.albelio.android.coupon.StandIn;
import jp.co.albelio.android.coupon.config.ApplicationConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ApiService's lang parameter, and the geocoding call.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {

  @Before
  public void setUp() {
    StandIn.reset();
  }

  @Test
  public void langTakesTheLocalesCodeAndJoinsAnyUrl() throws Throwable {
    // Locale.setDefault affects the whole JVM, so the original locale is restored in finally even
    // if a call throws.
    Locale saved = Locale.getDefault();
    try {
      Locale.setDefault(Locale.JAPAN);
      ApiAreaService.getAreaList(ApplicationConfig.getAreaApiUrl() + "?section=3&id=root");
      Locale.setDefault(Locale.KOREAN);
      // A URL already ending in "&" gets lang appended without a doubled separator, and a URL with
      // no query gets "?lang=".
      ApiAreaService.getAreaList(ApplicationConfig.getAreaApiUrl() + "?section=3&id=C01&");
      Locale.setDefault(Locale.TRADITIONAL_CHINESE);
      ApiCategoryService.getCategoryList(ApplicationConfig.getCategoryApiUrl());
      Locale.setDefault(Locale.FRANCE);
      ApiCategoryService.getCategoryList(ApplicationConfig.getCategoryApiUrl());
    } finally {
      Locale.setDefault(saved);
    }
    // Traditional Chinese becomes zh-tw, and France, which has no mapping here, falls back to en.
    assertEquals("GET /api/area?section=3&id=root&lang=ja\n"
        + "GET /api/area?section=3&id=C01&lang=ko\n"
        + "GET /api/category?lang=zh-tw\n"
        + "GET /api/category?lang=en\n", StandIn.log());
  }

  @Test
  public void geocodingGivesThePointOfAKnownPlaceAndNullOtherwise() {
    GeoPoint point = ApiGeoService.getGeoPointByName("新宿", "KEY");
    // Coordinates are in millionths of a degree and are compared within 4 and 8 units.
    assertTrue(Math.abs(point.getLatitudeE6() - 35690921) <= 4);
    assertTrue(Math.abs(point.getLongitudeE6() - 139700258) <= 8);
    // The name is sent UTF-8 percent-encoded in q. Only the prefix is checked because lang follows
    // it.
    assertTrue(StandIn.log().startsWith(
        "GET /maps/geo?ie=UTF-8&key=KEY&output=json&q=%E6%96%B0%E5%AE%BF&lang="));
    // An unknown place yields null instead of a point.
    assertNull(ApiGeoService.getGeoPointByName("どこにもない町", "KEY"));
  }
}
