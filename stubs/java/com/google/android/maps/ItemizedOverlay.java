// Stand-in for Google Maps v1 (ItemizedOverlay): draws a marker at each item's point and hands a tap
// on a marker to onTap(index). Subclasses supply items through size()/createItem() and call populate().
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
  private final Drawable defaultMarker;
  private final List<Item> items = new ArrayList<Item>();

  public ItemizedOverlay(Drawable defaultMarker) {
    this.defaultMarker = defaultMarker;
  }

  /** Sets the marker's bounds so that its bottom centre sits on the point. */
  protected static Drawable boundCenterBottom(Drawable marker) {
    int w = marker.getIntrinsicWidth();
    int h = marker.getIntrinsicHeight();
    marker.setBounds(-w / 2, -h, w - w / 2, 0);
    return marker;
  }

  protected abstract Item createItem(int i);

  public abstract int size();

  /** Reads the items again from createItem(0..size()-1). */
  protected final void populate() {
    items.clear();
    for (int i = 0; i < size(); i++) {
      items.add(createItem(i));
    }
  }

  /** Called when the marker of item index is tapped. */
  protected boolean onTap(int index) {
    return false;
  }

  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    for (Item item : items) {
      Point p = mapView.toPixels(item.getPoint());
      canvas.save();
      canvas.translate(p.x, p.y);
      defaultMarker.draw(canvas);
      canvas.restore();
    }
  }

  @Override
  public boolean onTap(GeoPoint point, MapView mapView) {
    Point tap = mapView.toPixels(point);
    Rect b = defaultMarker.getBounds();
    // The item drawn last lies on top, so it is hit first. Edges count, so a tap on the point itself hits.
    for (int i = items.size() - 1; i >= 0; i--) {
      Point p = mapView.toPixels(items.get(i).getPoint());
      int x = tap.x - p.x;
      int y = tap.y - p.y;
      if (x >= b.left && x <= b.right && y >= b.top && y <= b.bottom) {
        return onTap(i);
      }
    }
    return false;
  }
}
