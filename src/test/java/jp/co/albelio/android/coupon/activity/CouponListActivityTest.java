/*
 * Builds CouponListActivity for a freeword search and checks the rows it renders, the countdown
 * and thumbnail download, the tap that opens a shop, a new search from the header, and the
 * current-location button. setUp resets StandIn and waits for the search's eight rows, so every
 * test starts from that list. Rows are rendered through the adapter's getView, and line() flattens
 * a row into shop name, expiry label, count label and value, title and discount, with "-" for any
 * view that is not VISIBLE.
 */
package jp.co.albelio.android.coupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.time.Duration;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.StandIn;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.util.CouponUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The coupon list: its rows, freeword search from the list, current location.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponListActivityTest {

  AppBean app;
  CouponListActivity screen;

  @Before
  public void setUp() {
    StandIn.reset();
    app = (AppBean) RuntimeEnvironment.getApplication();
    Intent intent = new Intent(app, CouponListActivity.class).putExtra("freeword", "新宿");
    screen = Robolectric.buildActivity(CouponListActivity.class, intent).setup().get();
    // Eight is the number of shops this search returns from the server data, so a change to that
    // data changes this wait.
    StandIn.idleUntil(() -> list().getCount() == 8);
  }

  ListView list() {
    return (ListView) screen.findViewById(R.id.CouponList);
  }

  View row(int position) {
    // A null convertView makes the adapter inflate a fresh row on each call, so the row is never
    // one recycled by the list.
    return list().getAdapter().getView(position, null, list());
  }

  static String text(View row, int id) {
    TextView view = (TextView) row.findViewById(id);
    // A view that is not VISIBLE reads as "-", which tells a hidden field apart from an empty one
    // that is shown.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
  }

  static String line(View row) {
    return text(row, R.id.couponListShopName) + "|" + text(row, R.id.couponListExpireLabel) + "|"
        + text(row, R.id.couponListLabelRemainCount) + " " + text(row, R.id.couponListRemainCount) + "|"
        + text(row, R.id.couponListCouponTitle) + "|" + text(row, R.id.couponListCouponDiscount);
  }

  static int resource(View row) {
    ImageView image = (ImageView) row.findViewById(R.id.couponListMainPhoto);
    // Robolectric's bitmap shadow remembers the resource a bitmap was decoded from, which tells
    // which built-in placeholder a row shows.
    return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
  }

  @Test
  public void rowsShowTheSearchAndOpenShopDetail() throws Exception {
    // The freeword is URL-encoded as UTF-8 and followed by lang=en; startsWith makes this the
    // first request after reset.
    assertTrue(StandIn.log().startsWith("GET /api/coupon?freeword=%E6%96%B0%E5%AE%BF&lang=en\n"));
    assertEquals("新宿ラーメン本舗|有効期限|ダウンロード数 120|大盛り無料|-", line(row(0)));
    assertEquals("西新宿カメラ|残り時間|残り枚数 5/20|-|500円引き", line(row(1)));
    // In row 2 the expire label and both count views are visible but empty, unlike the "-" of
    // hidden views.
    assertEquals("ヘアサロン花|| |-|20％引き", line(row(2)));
    assertEquals("新宿御苑カフェ|開始日時|ダウンロード数 0|-|10％引き", line(row(4)));
    assertEquals("03-1234-5608", text(row(6), R.id.couponListPhone));
    TextView category = (TextView) row(0).findViewById(R.id.couponListCategoryName);
    // The category label's background must equal CouponUtils.getCategoryColor for the row's
    // category code.
    assertEquals(CouponUtils.getCategoryColor("100"), ((ColorDrawable) category.getBackground()).getColor());
    // Branch rows and rows without a thumbnail show different built-in images instead of a
    // downloaded one.
    assertEquals(R.drawable.small_image_branch, resource(row(7)));
    assertEquals(R.drawable.no_image_s, resource(row(5)));

    // the countdown moves on, and the downloaded thumbnail replaces the progress
    View timed = row(1);
    String before = text(timed, R.id.couponListExpireDate);
    // The pattern pins this sale's countdown between 19:50:00 and 19:59:59 when the list opens.
    assertTrue(before.matches("19:5\\d:\\d\\d"));
    // The countdown follows the real clock, so a real sleep past one second plus one second of
    // looper time lets the next tick show a different value.
    Thread.sleep(1100);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertNotEquals(before, text(timed, R.id.couponListExpireDate));
    // The row's progress view goes GONE once the thumbnail has arrived, and the log confirms the
    // image was fetched.
    StandIn.idleUntil(() -> timed.findViewById(R.id.couponListProgress).getVisibility() == View.GONE);
    assertTrue(StandIn.log().contains("GET /img/camera_s.png"));

    shadowOf(list()).performItemClick(1);
    assertEquals(".activity.ShopDetailActivity", shadowOf(screen).getNextStartedActivity().getComponent().getShortClassName());
    assertEquals("1300002", app.getShopDetailInfo().id);
    // Opening a shop stores it as AppBean's shop detail and finishes the list.
    assertTrue(screen.isFinishing());
  }

  @Test
  public void aReusedShopRowShowsNoPhoneOrHoursOfTheShopBefore() {
    // Item 7 loses its phone and hours and is then rendered into the view made for row 6, which
    // had both; the result must show neither, so getView has to reset the fields it does not fill.
    CouponInfoDto shop = (CouponInfoDto) list().getAdapter().getItem(7);
    shop.tel = null;
    shop.businessHours = "";
    View row = list().getAdapter().getView(7, row(6), list());
    assertEquals("|", text(row, R.id.couponListPhone) + "|" + text(row, R.id.couponListBusinessHour));
  }

  @Test
  public void freewordFromTheHeaderSearchesAgainAndAPamphletRowOpensItsLink() {
    EditText word = (EditText) screen.findViewById(R.id.headNavigationFreeword);
    word.setText("ホテル");
    // IME_ACTION_SEARCH submits the header field; the list then reloads with the single result for
    // the new word.
    word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    StandIn.idleUntil(() -> list().getCount() == 1);
    assertTrue(StandIn.log().contains("GET /api/coupon?freeword=%E3%83%9B%E3%83%86%E3%83%AB&lang=en\n"));
    shadowOf(list()).performItemClick(0);
    Intent link = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW + " http://hotel.example.com/pamphlet.pdf", link.getAction() + " " + link.getData());
    // A pamphlet row opens its link in a viewer and the list stays open, unlike a shop row.
    assertFalse(screen.isFinishing());
  }

  @Test
  public void currentLocationOpensTheMapThereOrToasts() {
    screen.findViewById(R.id.MenuButtonCurrentLocation).performClick();
    // Before any location is known, the button only toasts.
    assertEquals("現在地を取得できませんでした。", ShadowToast.getTextOfLatestToast());
    assertFalse(screen.isFinishing());

    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(35.6812365);
    here.setLongitude(139.7671248);
    shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    screen.findViewById(R.id.MenuButtonCurrentLocation).performClick();
    assertEquals(".activity.CouponMapActivity", shadowOf(screen).getNextStartedActivity().getComponent().getShortClassName());
    // GeoPoint holds whole micro-degrees, so 35.6812365 becomes 35681236 and 139.7671248 becomes
    // 139767124; the map opens there at zoom 14.
    assertEquals(new GeoPoint(35681236, 139767124), app.getMapSettings().centerPoint);
    assertEquals(14, app.getMapSettings().zoom);
    assertTrue(screen.isFinishing());
  }
}
