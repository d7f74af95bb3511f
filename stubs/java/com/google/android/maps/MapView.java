// Stand-in for Google Maps v1 (MapView): a plain map without tiles or network. It keeps a centre and
// a zoom (1..21), works out spans and pixel positions from them with a linear scale of 256 * 2^zoom
// pixels per 360 degrees, moves its centre on a drag, draws its overlays' markers on a plain
// background and hands a tap to its overlays. Before layout (size 0x0) it counts as 480x800.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
  private static final int MIN_ZOOM = 1;
  private static final int MAX_ZOOM = 21;
  private static final int MAX_LAT_E6 = 85000000;
  private static final int MAX_LON_E6 = 180000000;

  private final List<Overlay> overlays = new ArrayList<Overlay>();
  private final MapController controller = new MapController(this);
  private int latitudeE6;
  private int longitudeE6;
  private int zoom = MIN_ZOOM;
  private LinearLayout zoomControls;
  private float lastX;
  private float lastY;
  private boolean dragging;

  public MapView(Context context) {
    this(context, null);
  }

  public MapView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public MapView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public MapController getController() {
    return controller;
  }

  public List<Overlay> getOverlays() {
    return overlays;
  }

  public GeoPoint getMapCenter() {
    return new GeoPoint(latitudeE6, longitudeE6);
  }

  public int getZoomLevel() {
    return zoom;
  }

  /** Height of the visible area in microdegrees. */
  public int getLatitudeSpan() {
    return (int) Math.min(2L * MAX_LAT_E6, Math.round(height() * microdegreesPerPixel()));
  }

  /** Width of the visible area in microdegrees. */
  public int getLongitudeSpan() {
    return (int) Math.min(2L * MAX_LON_E6, Math.round(width() * microdegreesPerPixel()));
  }

  /** Shows or hides a "-" and a "+" button in the lower right corner. */
  public void setBuiltInZoomControls(boolean on) {
    if (on && zoomControls == null) {
      zoomControls = new LinearLayout(getContext());
      zoomControls.addView(zoomButton("-", -1));
      zoomControls.addView(zoomButton("+", 1));
      addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
          Gravity.BOTTOM | Gravity.RIGHT));
    }
    if (zoomControls != null) {
      zoomControls.setVisibility(on ? VISIBLE : GONE);
    }
  }

  private Button zoomButton(String label, final int step) {
    Button button = new Button(getContext());
    button.setText(label);
    button.setOnClickListener(v -> zoomTo(zoom + step));
    return button;
  }

  void moveTo(int latE6, int lonE6) {
    latitudeE6 = Math.max(-MAX_LAT_E6, Math.min(MAX_LAT_E6, latE6));
    longitudeE6 = Math.max(-MAX_LON_E6, Math.min(MAX_LON_E6, lonE6));
    invalidate();
  }

  int zoomTo(int zoomLevel) {
    zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
    invalidate();
    return zoom;
  }

  /** Pixel position of point in this view. */
  Point toPixels(GeoPoint point) {
    double m = microdegreesPerPixel();
    return new Point((int) Math.round(width() / 2.0 + (point.getLongitudeE6() - longitudeE6) / m),
        (int) Math.round(height() / 2.0 - (point.getLatitudeE6() - latitudeE6) / m));
  }

  /** Point shown at pixel (x, y) of this view. */
  GeoPoint fromPixels(float x, float y) {
    double m = microdegreesPerPixel();
    return new GeoPoint((int) Math.round(latitudeE6 - (y - height() / 2.0) * m),
        (int) Math.round(longitudeE6 + (x - width() / 2.0) * m));
  }

  private double microdegreesPerPixel() {
    return 360e6 / (256.0 * (1 << zoom));
  }

  private int width() {
    return getWidth() > 0 ? getWidth() : 480;
  }

  private int height() {
    return getHeight() > 0 ? getHeight() : 800;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    canvas.drawColor(0xFFEDE9E0);
    for (Overlay overlay : overlays) {
      overlay.draw(canvas, this, false);
    }
    super.dispatchDraw(canvas);
  }

  /** A drag moves the centre; a touch that does not move is a tap, offered to the top overlay first. */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
    case MotionEvent.ACTION_DOWN:
      dragging = false;
      break;
    case MotionEvent.ACTION_MOVE:
      float dx = event.getX() - lastX;
      float dy = event.getY() - lastY;
      if (!dragging && Math.hypot(dx, dy) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
        return true;
      }
      dragging = true;
      double m = microdegreesPerPixel();
      moveTo((int) Math.round(latitudeE6 + dy * m), (int) Math.round(longitudeE6 - dx * m));
      break;
    case MotionEvent.ACTION_UP:
      if (!dragging) {
        GeoPoint point = fromPixels(event.getX(), event.getY());
        for (int i = overlays.size() - 1; i >= 0; i--) {
          if (overlays.get(i).onTap(point, this)) {
            break;
          }
        }
      }
      break;
    default:
      return true;
    }
    lastX = event.getX();
    lastY = event.getY();
    return true;
  }
}
