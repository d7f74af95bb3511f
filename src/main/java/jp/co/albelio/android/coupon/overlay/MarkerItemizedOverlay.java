/*
 * Draws the same marker image at each map point added to it, with no tap handling of its own; each
 * addPoint makes the base overlay rebuild its items at once.
 */
package jp.co.albelio.android.coupon.overlay;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 地図上の地点にマーカーを表示するオーバーレイ（タップでは何もしない）
 */
public class MarkerItemizedOverlay extends ItemizedOverlay<OverlayItem> {
  /** マーカーを表示する地点 */
  private final List<OverlayItem> items = new ArrayList<OverlayItem>();

  /**
   * コンストラクタ
   * @param marker マーカー画像（下端中央が地点の位置）
   */
  public MarkerItemizedOverlay(Drawable marker) {
    // boundCenterBottom sets the drawable's bounds so that its bottom centre sits on the point, as
    // the tip of a marker would.
    super(boundCenterBottom(marker));
  }

  /**
   * 地点を追加して表示に反映する。
   * @param point 地点
   */
  public void addPoint(GeoPoint point) {
    items.add(new OverlayItem(point, null, null));
    // populate must follow every change to items, since ItemizedOverlay then reads size and
    // createItem again; without it the new point is not drawn.
    populate();
  }

  @Override
  protected OverlayItem createItem(int i) {
    return items.get(i);
  }

  @Override
  public int size() {
    return items.size();
  }
}
