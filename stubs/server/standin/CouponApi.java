// Stand-in for the app's coupon API server: /api/coupon, /api/couponRegist, /api/area and /api/category,
// worked out from data/coupons.txt, data/areas.tsv and data/categories.tsv (loaded by StandInServer).
package standin;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CouponApi {

  private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
  private static final Pattern RELATIVE = Pattern.compile("([+-]\\d+)([mhd])");

  private static List<Map<String, String>> coupons;
  static List<Map<String, String>> areas;
  private static List<Map<String, String>> categories;

  /** (Re)reads the data; relative dates become absolute from now, counts start again. */
  static synchronized void load() {
    LocalDateTime now = LocalDateTime.now();
    coupons = StandInServer.records("coupons.txt");
    for (Map<String, String> c : coupons) {
      c.replaceAll((k, v) -> k.endsWith("Date") ? absolute(v, now) : v);
    }
    areas = StandInServer.table("areas.tsv");
    categories = StandInServer.table("categories.tsv");
  }

  private static String absolute(String date, LocalDateTime now) {
    Matcher m = RELATIVE.matcher(date);
    if (!m.matches()) {
      return date;
    }
    long n = Long.parseLong(m.group(1));
    return (m.group(2).equals("d") ? now.plusDays(n) : m.group(2).equals("h") ? now.plusHours(n) : now.plusMinutes(n))
        .format(DATE);
  }

  /** ?shopid=ID, ?freeword=W, or the rectangle ?minlat&minlon&maxlat&maxlon[&categories=a_b]. */
  static synchronized Object coupons(String path, Map<String, String> q, String body) {
    LocalDateTime now = LocalDateTime.now();
    List<Map<String, String>> found = new ArrayList<>();
    for (Map<String, String> c : coupons) {
      if (matches(c, q)) {
        Map<String, String> answer = new LinkedHashMap<>(c);
        if (c.containsKey("couponExpireDate")) {
          answer.put("couponRemainTime", String.valueOf(secondsFrom(now, c.get("couponExpireDate"))));
        }
        if (c.containsKey("couponStartDate")) {
          answer.put("couponPrepareTime", String.valueOf(Math.max(0, secondsFrom(now, c.get("couponStartDate")))));
        }
        found.add(answer);
      }
    }
    return StandInServer.xml("coupons", "coupon", found);
  }

  private static long secondsFrom(LocalDateTime now, String date) {
    return Duration.between(now, LocalDateTime.parse(date, DATE)).getSeconds();
  }

  private static boolean matches(Map<String, String> c, Map<String, String> q) {
    if (q.containsKey("shopid")) {
      return q.get("shopid").equals(c.get("id"));
    }
    if (q.containsKey("freeword")) {
      String word = q.get("freeword").toLowerCase(Locale.ROOT);
      for (String field : new String[] {"name", "name2", "couponTitle", "address"}) {
        if (c.getOrDefault(field, "").toLowerCase(Locale.ROOT).contains(word)) {
          return true;
        }
      }
      return false;
    }
    List<String> cats = Arrays.asList(q.getOrDefault("categories", "000").split("_"));
    // a branch-number entry (999) belongs to the branches' category 899
    String cat = c.get("categoryId").equals("999") ? "899" : c.get("categoryId");
    if (!cats.contains("000") && !cats.contains(cat)) {
      return false;
    }
    if (!q.containsKey("minlat")) {
      return true;
    }
    double lat = Double.parseDouble(c.get("lat"));
    double lon = Double.parseDouble(c.get("lon"));
    return lat >= Double.parseDouble(q.get("minlat")) && lat <= Double.parseDouble(q.get("maxlat"))
        && lon >= Double.parseDouble(q.get("minlon")) && lon <= Double.parseDouble(q.get("maxlon"));
  }

  /** ?shop=&coupon=[&release=1]: takes one (-1 when none is left) or gives one back; unknown coupon -1. */
  static synchronized Object regist(String path, Map<String, String> q, String body) {
    for (Map<String, String> c : coupons) {
      if (c.containsKey("couponId") && c.get("couponId").equals(q.get("coupon")) && c.get("id").equals(q.get("shop"))) {
        int step = "1".equals(q.get("release")) ? 1 : -1;
        int remain = Integer.parseInt(c.get("couponRemainCount"));
        if (remain + step < 0) {
          return "-1";
        }
        c.put("couponRemainCount", String.valueOf(remain + step));
        c.put("couponDownloadCount", String.valueOf(Integer.parseInt(c.get("couponDownloadCount")) - step));
        return "0";
      }
    }
    return "-1";
  }

  /** ?section=N&id=root|ID: the children of that area in that section. */
  static synchronized Object areas(String path, Map<String, String> q, String body) {
    List<Map<String, String>> found = new ArrayList<>();
    for (Map<String, String> a : areas) {
      if (a.get("sectionId").equals(q.get("section")) && a.get("parent").equals(q.get("id"))) {
        Map<String, String> answer = new LinkedHashMap<>(a);
        answer.remove("parent");
        found.add(answer);
      }
    }
    return StandInServer.xml("areas", "area", found);
  }

  static synchronized Object categories(String path, Map<String, String> q, String body) {
    return StandInServer.xml("categories", "category", categories);
  }
}
