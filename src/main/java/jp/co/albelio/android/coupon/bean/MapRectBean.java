package jp.co.albelio.android.coupon.bean;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.Locale;

/**
 * 検索矩形: the map's visible rectangle in microdegrees, sent to the coupon API.
 */
public class MapRectBean {

  private int minLat;
  private int minLon;
  private int maxLat;
  private int maxLon;

  /**
   * Keeps the rectangle that the map shows now.
   */
  public void setRect(MapView mapView) {
    GeoPoint center = mapView.getMapCenter();
    int latSpan = mapView.getLatitudeSpan();
    int lonSpan = mapView.getLongitudeSpan();
    minLat = center.getLatitudeE6() - latSpan / 2;
    maxLat = minLat + latSpan;
    minLon = center.getLongitudeE6() - lonSpan / 2;
    maxLon = minLon + lonSpan;
  }

  /**
   * The rectangle in degrees, e.g. "minlat=35.600000&minlon=139.600000&maxlat=35.800000&maxlon=139.800000".
   */
  public String toQueryString() {
    return String.format(Locale.US, "minlat=%.6f&minlon=%.6f&maxlat=%.6f&maxlon=%.6f",
        minLat / 1E6, minLon / 1E6, maxLat / 1E6, maxLon / 1E6);
  }
}
