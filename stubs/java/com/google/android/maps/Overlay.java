// Stand-in for Google Maps v1 (Overlay): something MapView draws over the map and offers taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
  }

  /** Returns true when the tap at point was handled. */
  public boolean onTap(GeoPoint point, MapView mapView) {
    return false;
  }
}
