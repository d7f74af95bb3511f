// Stand-in for Google Maps v1 (MapController): moves and zooms its MapView at once (no animation).
package com.google.android.maps;

public class MapController {
  private final MapView mapView;

  MapController(MapView mapView) {
    this.mapView = mapView;
  }

  public void setCenter(GeoPoint point) {
    mapView.moveTo(point.getLatitudeE6(), point.getLongitudeE6());
  }

  public void animateTo(GeoPoint point) {
    setCenter(point);
  }

  /** Sets the zoom, kept within the map's range, and returns the zoom now in use. */
  public int setZoom(int zoomLevel) {
    return mapView.zoomTo(zoomLevel);
  }
}
