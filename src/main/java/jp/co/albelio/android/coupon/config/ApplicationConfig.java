package jp.co.albelio.android.coupon.config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * アプリケーション設定: the API's addresses, its language codes and the map's zoom range.
 */
public class ApplicationConfig {

  /** APIサーバ. */
  private static final String API_HOST = "http://api-host.example";

  /** 地図のズーム範囲. */
  private static final int MIN_ZOOM = 1;
  private static final int MAX_ZOOM = 21;

  /** Locale.toString() to the API's language code. */
  public static final Map<String, String> LOCALE_CODE_MAP = new HashMap<String, String>();

  /** Locale to the API's language code. */
  public static final Map<Locale, String> LOCALE_MAP = new HashMap<Locale, String>();

  static {
    LOCALE_CODE_MAP.put("ja_JP", "ja");
    LOCALE_CODE_MAP.put("en_US", "en");
    LOCALE_CODE_MAP.put("ko_KR", "ko");
    LOCALE_CODE_MAP.put("zh_CN", "zh-cn");
    LOCALE_CODE_MAP.put("zh_TW", "zh-tw");
    LOCALE_MAP.put(Locale.JAPANESE, "ja");
    LOCALE_MAP.put(Locale.ENGLISH, "en");
    LOCALE_MAP.put(Locale.KOREAN, "ko");
    LOCALE_MAP.put(Locale.SIMPLIFIED_CHINESE, "zh-cn");
    LOCALE_MAP.put(Locale.TRADITIONAL_CHINESE, "zh-tw");
  }

  public static String getCouponApiUrl() {
    return API_HOST + "/api/coupon";
  }

  public static String getCouponRegistUrl() {
    return API_HOST + "/api/couponRegist";
  }

  public static String getShopLogApiUrl() {
    return API_HOST + "/api/shopLog";
  }

  public static String getAreaApiUrl() {
    return API_HOST + "/api/area";
  }

  public static String getCategoryApiUrl() {
    return API_HOST + "/api/category";
  }

  /**
   * Fits an area's zoom into the map's range.
   */
  public static int reviseZoom(int zoom) {
    return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
  }
}
