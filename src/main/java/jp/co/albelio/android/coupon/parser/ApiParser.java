/*
 * Turns the XML bodies of the coupon, area and category APIs into lists of DTOs by reflection. One
 * generic pull-parser loop reads the response stream: each element at depth 2 starts a new object,
 * and each element at depth 3 sets the public field of the same name to its text. parseCoupon then
 * stamps every coupon with one receipt time, while the other two return the list as parsed. The
 * stream is closed whether parsing succeeds or fails.
 */
package jp.co.albelio.android.coupon.parser;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.albelio.android.coupon.dto.ApiAreaDto;
import jp.co.albelio.android.coupon.dto.ApiCategoryDto;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;

import org.apache.http.HttpResponse;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * APIレスポンスのパーサ. The body is XML: each child of the root element is one item, and each
 * element inside an item sets the DTO field of its name, e.g.
 * &lt;coupons&gt;&lt;coupon&gt;&lt;id&gt;1&lt;/id&gt;...&lt;/coupon&gt;&lt;/coupons&gt;.
 */
public class ApiParser {

  /**
   * クーポンリスト. Each coupon gets the time it was received, in milliseconds.
   */
  public static List<CouponInfoDto> parseCoupon(HttpResponse response) throws IOException,
      XmlPullParserException, NoSuchFieldException, IllegalAccessException {
    List<CouponInfoDto> list = parse(response, CouponInfoDto.class);
    // One timestamp is taken for the whole response, so every coupon parsed from it carries the
    // same receivedTime.
    String receivedTime = String.valueOf(System.currentTimeMillis());
    for (CouponInfoDto dto : list) {
      dto.receivedTime = receivedTime;
    }
    return list;
  }

  /** エリアリスト. */
  public static List<ApiAreaDto> parseArea(HttpResponse response) throws IOException,
      XmlPullParserException, NoSuchFieldException, IllegalAccessException {
    return parse(response, ApiAreaDto.class);
  }

  /** カテゴリリスト. */
  public static List<ApiCategoryDto> parseCategory(HttpResponse response) throws IOException,
      XmlPullParserException, NoSuchFieldException, IllegalAccessException {
    return parse(response, ApiCategoryDto.class);
  }

  private static <T> List<T> parse(HttpResponse response, Class<T> type) throws IOException,
      XmlPullParserException, NoSuchFieldException, IllegalAccessException {
    List<T> list = new ArrayList<T>();
    InputStream in = response.getEntity().getContent();
    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(in, "UTF-8");
      T item = null;
      for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
          event = parser.next()) {
        // Only start tags matter; text, end tags and the root element at depth 1 pass through
        // without effect.
        if (event != XmlPullParser.START_TAG) {
          continue;
        }
        // A depth-2 tag is a child of the root, e.g. coupon inside coupons, and its name is not
        // checked; the object joins the list before its fields are read, so an empty item yields
        // an object whose fields are all null.
        if (parser.getDepth() == 2) {
          item = type.newInstance();
          list.add(item);
        } else if (parser.getDepth() == 3) {
          // For example, id holding 1 inside a coupon element sets dto.id to "1"; a name with no
          // matching public field makes getField throw NoSuchFieldException and ends the whole
          // parse, and nextText leaves the parser on that element's end tag.
          type.getField(parser.getName()).set(item, parser.nextText());
        }
      }
    } catch (InstantiationException e) {
      // newInstance needs a public no-argument constructor; its checked failure is rethrown
      // unchecked.
      throw new IllegalStateException(e);
    } finally {
      // Closing in finally releases the response stream even when parsing throws.
      in.close();
    }
    return list;
  }
}
