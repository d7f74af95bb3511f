/*
 * Checks that AppBean.getCouponQueryString joins the rectangle held by MapRectBean with the chosen
 * category codes. Code 000 is left out and the remaining codes are joined with underscores in list
 * order, with no categories parameter when none remain.
 */
package jp.co.albelio.android.coupon;

import static org.junit.Assert.assertEquals;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * AppBean.getCouponQueryString: the map's rectangle (MapRectBean) and the chosen categories.
 */
@RunWith(RobolectricTestRunner.class)
public class AppBeanCouponQueryTest {

  @Test
  public void queryHoldsTheShownRectangleAndTheCategoriesOtherThanAll() {
    AppBean app = (AppBean) RuntimeEnvironment.getApplication();
    // 480x800 px at zoom 12: 274658 x 164795 microdegrees around the centre
    MapView view = new MapView(app);
    view.getController().setCenter(new GeoPoint(-33868800, 151209300));
    view.getController().setZoom(12);
    app.getMapRect().setRect(view);
    Locale saved = Locale.getDefault();
    // The German default locale writes decimals with a comma, so the test shows the rectangle
    // still comes out with dots.
    Locale.setDefault(Locale.GERMANY);
    try {
      // Traced: minLat = -33868800 - 274658 / 2 = -34006129 and maxLat = minLat + 274658 =
      // -33731471; minLon = 151209300 - 164795 / 2 = 151209300 - 82397 = 151126903 (integer
      // division) and maxLon = 151291698.
      String rect = "minlat=-34.006129&minlon=151.126903&maxlat=-33.731471&maxlon=151.291698";
      assertEquals(rect, app.getCouponQueryString());
      app.categoryCodeList = Arrays.asList("000");
      // A list holding only 000 adds no categories parameter.
      assertEquals(rect, app.getCouponQueryString());
      app.categoryCodeList = Arrays.asList("000", "100", "899");
      // 000 is dropped and 100 and 899 are joined with an underscore.
      assertEquals(rect + "&categories=100_899", app.getCouponQueryString());
      app.categoryCodeList = Arrays.asList("300");
      assertEquals(rect + "&categories=300", app.getCouponQueryString());
    } finally {
      Locale.setDefault(saved);
    }
  }
}
