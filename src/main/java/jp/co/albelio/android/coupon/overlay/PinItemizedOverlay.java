/*
 * Shows one pin per shop on the coupon map and opens that shop's dialog in CouponMapActivity when
 * a pin is tapped. Shops are gathered with addShop and clearPoint, but the map sees the change
 * only after populateOverlay, which makes the base overlay call size and createItem again. Each
 * pin is built on demand from the shop's microdegree coordinates.
 */
package jp.co.albelio.android.coupon.overlay;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

import jp.co.albelio.android.coupon.activity.CouponMapActivity;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;

/**
 * 地図上に利用可能ショップのピンを表示するオーバーレイ
 */
public class PinItemizedOverlay extends ItemizedOverlay<OverlayItem> {
  /** ピンを表示するショップ */
  private final List<CouponInfoDto> shops = new ArrayList<CouponInfoDto>();
  /** ショップダイアログを開く画面 */
  private final CouponMapActivity activity;

  /**
   * コンストラクタ
   * @param pin ピン画像（下端中央がショップの位置）
   * @param activity タップされたショップのダイアログを開く画面
   */
  public PinItemizedOverlay(Drawable pin, CouponMapActivity activity) {
    super(boundCenterBottom(pin));
    this.activity = activity;
  }

  /**
   * ショップを追加する。表示は populateOverlay の後。
   * @param shop ショップ
   */
  public void addShop(CouponInfoDto shop) {
    // Adding does not call populate, so several shops can be added and then shown with a single
    // populateOverlay call.
    shops.add(shop);
  }

  /**
   * ショップを全て外す。表示は populateOverlay の後。
   */
  public void clearPoint() {
    shops.clear();
  }

  /**
   * 追加したショップをピンとして表示に反映する。
   */
  public void populateOverlay() {
    populate();
  }

  @Override
  protected OverlayItem createItem(int i) {
    CouponInfoDto shop = shops.get(i);
    // The shop's name becomes the item's title; no snippet is set.
    return new OverlayItem(new GeoPoint(shop.getLatitude(), shop.getLongitude()), shop.name, null);
  }

  @Override
  public int size() {
    return shops.size();
  }

  /**
   * タップされたピンのショップのダイアログを開く。
   * ショップIDで AppBean のクーポン一覧から引くので、一覧の位置と合う。
   */
  @Override
  protected boolean onTap(int index) {
    // index is a position in shops, which matches because the overlay's items were built from this
    // list in the same order; only the id is passed, and showShopDialog finds the shop by it.
    activity.showShopDialog(shops.get(index).id);
    // Returning true marks the tap as handled, so the base overlay does nothing more with it.
    return true;
  }
}
