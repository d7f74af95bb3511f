/*
 * Keeps app-wide state that the activities share through the Application object: the current
 * coupon search results and selected shop index, map center and zoom, the last searched map
 * position, the chosen category codes and the downloaded area list. onCreate reads the app
 * version, opens the writable database and loads the saved coupon ids into myCoupon, then creates
 * the map rectangle that getCouponQueryString uses. The coupon methods read and delete rows of the
 * coupons table, turning rows into CouponInfoDto objects, and deleteCoupon keeps myCoupon and the
 * stored images in step with the table.
 */
package jp.co.albelio.android.coupon;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.albelio.android.coupon.bean.MapRectBean;
import jp.co.albelio.android.coupon.dto.ApiAreaDto;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ImageService;
import jp.co.albelio.android.coupon.task.CouponReleaseTask;
import jp.co.albelio.android.coupon.util.DbHelper;
import jp.co.albelio.android.coupon.util.LocaleUtil;
import jp.co.albelio.android.coupon.util.StringUtils;

public class AppBean extends Application {

  private String appVersion;

  /**
   * Search results; getShopDetailInfo indexes into it with selectedShopIndex, and setCouponList
   * puts the given list itself in its place.
   */
  private List<CouponInfoDto> couponList = new ArrayList<CouponInfoDto>();

  public int selectedShopIndex;

  public SQLiteDatabase database;

  /**
   * Category codes chosen on the category screen; null or empty means no category filter, and the
   * code 000 is skipped when the query is built.
   */
  public List<String> categoryCodeList = null;

  private List<ApiAreaDto> areaList = null;

  private MapSettings mapSettings = null;

  private MapRectBean mapRect = null;

  public Activity lastCouponSearchActivity = null;

  public CouponInfoDto tweetCoupon = null;

  public boolean locationSourceChecked = false;

  public boolean shopDetailLogRequested = true;

  private final String TB_NAME_COUPON = "coupons";

  private GeoPoint lastSearchPoint = null;

  private Integer lastSearchZoom = null;

  public MapRectBean getMapRect() {
    return mapRect;
  }

  public class MapSettings {

    public GeoPoint centerPoint;

    public int zoom;

    public MapSettings(GeoPoint centerPoint, int zoom) {
      this.centerPoint = centerPoint;
      this.zoom = zoom;
    }
  }

  /**
   * Maps each saved couponId to its row _id as a string; filled from the table in onCreate and
   * trimmed by deleteCoupon.
   */
  public HashMap<String, String> myCoupon = new HashMap<String, String>();

  public MapSettings getMapSettings() {
    return this.mapSettings;
  }

  public void setMapSettings(GeoPoint centerPoint, int zoom) {
    this.mapSettings = new MapSettings(centerPoint, zoom);
  }

  public void setMapSettings(GeoPoint centerPoint) {
    // Keeps the current zoom, or 14 (as around the current location) while none is set.
    this.mapSettings = new MapSettings(centerPoint, this.mapSettings == null ? 14 : this.mapSettings.zoom);
  }

  public void setMapSettings(MapView mv) {
    this.setMapSettings(mv.getMapCenter(), mv.getZoomLevel());
  }

  public void setCouponList(List<CouponInfoDto> newCouponList) {
    couponList = newCouponList;
  }

  public List<CouponInfoDto> getCouponList() {
    return couponList;
  }

  public List<ApiAreaDto> getAreaList() {
    return this.areaList;
  }

  public void setAreaList(List<ApiAreaDto> areaList) {
    this.areaList = areaList;
  }

  /**
   * Returns null instead of throwing when selectedShopIndex is outside couponList, such as 3 with
   * only three results.
   */
  public CouponInfoDto getShopDetailInfo() {
    CouponInfoDto dto = null;
    try {
      dto = couponList.get(selectedShopIndex);
    } catch (IndexOutOfBoundsException ex) {
      // ignore
    }
    return dto;
  }

  public void onCreate() {
    super.onCreate();

    this.setAppInfo();

    // The database must be open before setMyCoupon queries it.
    DbHelper dbHelper = DbHelper.getInstance(this);
    database = dbHelper.getWritableDatabase();

    this.setMyCoupon();

    this.mapRect = new MapRectBean();

    LocaleUtil.getApiLocaleCode();

  }

  private void setMyCoupon() {
    String[] columns = {"couponId", "_id"};
    // Only couponId and _id are read; an empty table leaves myCoupon unchanged, and a repeated
    // couponId keeps the _id of the later row.
    Cursor c = database.query(TB_NAME_COUPON, columns, null, null, null, null, null);
    if (c.moveToFirst()) {
      do {
        long id = c.getLong(c.getColumnIndex("_id"));
        String couponId = c.getString(c.getColumnIndex("couponId"));
        this.myCoupon.put(couponId, Long.toString(id));
      } while (c.moveToNext());
    }
    c.close();
  }

  /**
   * Starts from the map rectangle's query and appends a category filter; with codes 000, 01 and 05
   * the filter becomes categories=01_05, joined to the rectangle part by &, and with only 000
   * chosen no categories part is added.
   */
  public String getCouponQueryString() {
    List<String> queryList = new ArrayList<String>();
    queryList.add(this.mapRect.toQueryString());
    if (this.categoryCodeList != null && !this.categoryCodeList.isEmpty()) {
      ArrayList<String> categories = new ArrayList<String>();
      for (String cat : this.categoryCodeList) {
        if (!cat.equals("000")) {
          categories.add(cat);
        }
      }
      String categoryParam = StringUtils.join(categories, "_");
      if (categoryParam.length() > 0) {
        queryList.add("categories=" + categoryParam);
      }
    }
    return StringUtils.join(queryList, "&");
  }

  public CouponInfoDto getCouponByPrimaryKey(String _id) {
    final String selection = "_id = ?";
    final String[] selectionArgs = {_id};
    Cursor c = database.query(TB_NAME_COUPON, null, selection, selectionArgs, null, null, null);
    return getCouponFromCursor(c);
  }

  public CouponInfoDto getCouponByPrimaryKey(long _id) {
    return getCouponByPrimaryKey(String.valueOf(_id));
  }

  public CouponInfoDto getCouponByCouponId(String couponId) {
    final String selection = "couponId = ?";
    final String[] selectionArgs = {couponId};
    Cursor c = database.query(TB_NAME_COUPON, null, selection, selectionArgs, null, null, null);
    return getCouponFromCursor(c);
  }

  /**
   * Builds a dto from the first row only and closes the cursor; yields null when there is no row
   * or when the dto constructor throws one of the two caught exceptions.
   */
  private CouponInfoDto getCouponFromCursor(Cursor c) {
    CouponInfoDto couponInfo = null;
    if (c.moveToFirst()) {
      try {
        couponInfo = new CouponInfoDto(c);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
    c.close();
    return couponInfo;
  }

  public List<CouponInfoDto> getSavedCoupons() {
    List<CouponInfoDto> retval = new ArrayList<CouponInfoDto>();
    // 1 = 1 selects every row; a row whose dto cannot be built is skipped, so the list can be
    // shorter than the table.
    String selection = "1 = 1";
    Cursor c = database.query(TB_NAME_COUPON, null, selection, null, null, null, null);
    if (c.moveToFirst()) {
      do {
        try {
          CouponInfoDto coupon = new CouponInfoDto(c);
          retval.add(coupon);
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      } while (c.moveToNext());
    }
    c.close();
    return retval;
  }

  /**
   * Only when a row was deleted are the myCoupon entry, the coupon's images and, if asked, the
   * release task handled; otherwise nothing else changes and false is returned.
   */
  public boolean deleteCoupon(CouponInfoDto deleteCoupon, Boolean notifyRelease) {
    boolean retval = true;
    String couponId = deleteCoupon.couponId;
    if (deleteCouponFromDb(couponId)) {
      this.myCoupon.remove(couponId);
      ImageService.deleteCouponImageSet(this, deleteCoupon);
      if (notifyRelease) {
        CouponReleaseTask task = new CouponReleaseTask();
        task.execute(deleteCoupon);
      }
    } else {
      retval = false;
    }
    return retval;
  }

  public boolean deleteCouponFromDb(String couponId) {
    // True when at least one row with this couponId was removed.
    int affectedRow = database.delete(TB_NAME_COUPON, "couponId= ? ", new String[]{couponId});
    return affectedRow > 0;
  }

  //
  // アプリケーション情報設定
  //
  private void setAppInfo() {
    // Stores the package's versionName, or an empty string when the package cannot be found.
    PackageManager pm = this.getPackageManager();
    try {
      PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
      this.setAppVersion(packageInfo.versionName);
    } catch (PackageManager.NameNotFoundException e) {
      this.setAppVersion("");
    }
  }

  /**
   * True only when setLastSearchRect has recorded a search and the map has neither moved its
   * center nor changed its zoom since then.
   */
  public boolean equalsLastSearchRect(MapView mapView) {
    return lastSearchPoint != null && lastSearchZoom != null
        && lastSearchPoint.equals(mapView.getMapCenter())
        && lastSearchZoom.equals(mapView.getZoomLevel());
  }

  public void setLastSearchRect(MapView mapView) {
    lastSearchPoint = mapView.getMapCenter();
    lastSearchZoom = mapView.getZoomLevel();
  }

  public String getAppVersion() {
    // appVersion stays null only before onCreate runs or when versionName was null, so the package
    // lookup is then repeated.
    if (appVersion == null) {
      this.setAppInfo();
    }
    return appVersion;
  }

  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }
}
