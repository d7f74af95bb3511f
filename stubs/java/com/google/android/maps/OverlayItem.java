// Stand-in for Google Maps v1 (OverlayItem): a point shown by an ItemizedOverlay. Title and snippet
// are taken as in the real API but not shown by this stand-in.
package com.google.android.maps;

public class OverlayItem {
  private final GeoPoint point;

  public OverlayItem(GeoPoint point, String title, String snippet) {
    this.point = point;
  }

  public GeoPoint getPoint() {
    return point;
  }
}
