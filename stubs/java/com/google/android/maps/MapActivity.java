// Stand-in for Google Maps v1 (MapActivity): a plain Activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
  /** Whether the map shows a route; the real API requires subclasses to answer. */
  protected abstract boolean isRouteDisplayed();
}
