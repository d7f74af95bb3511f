/*
 * Drives CouponMapActivity on its MapView. Each open, drag, zoom or category change waits in
 * settle() for the search it triggers, and searches() counts the coupon searches in the StandIn
 * log to tell whether one was made. The shop list from the first search is kept in shops, so
 * tapShop can center on a shop by id and tap its pin; the popup that opens is kept in dialog for
 * press() and text(). RealShowDialog, installed through @Config, lets the framework's own
 * showDialog build that popup.
 */
package jp.co.albelio.android.coupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.time.Duration;
import java.util.List;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.StandIn;
import jp.co.albelio.android.coupon.bean.MapRectBean;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.overlay.PinItemizedOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Map search, the shop popup, current location, freeword and categories from the map, API failure.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CouponMapActivityTest.RealShowDialog.class)
public class CouponMapActivityTest {

  /** Runs Activity.showDialog itself: Robolectric's skips the dialog's onCreate and later prepares. */
  @Implements(Activity.class)
  public static class RealShowDialog extends ShadowActivity {
    /**
     * The activity this shadow belongs to, injected by Robolectric.
     */
    @RealObject
    Activity real;

    /**
     * This replaces ShadowActivity's showDialog(int, Bundle) for every activity created in these
     * tests.
     */
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
      // @Direct calls Activity's own showDialog code and bypasses this shadow, so the call does
      // not loop back here.
      return Reflector.reflector(Real.class, real).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface Real {
      @Direct
      boolean showDialog(int id, Bundle args);
    }
  }

  AppBean app;
  ActivityController<CouponMapActivity> controller;
  CouponMapActivity map;
  AlertDialog dialog;
  /** The shops around Shinjuku, from the first search. */
  List<CouponInfoDto> shops;

  @Before
  public void setUp() {
    StandIn.reset();
    app = (AppBean) RuntimeEnvironment.getApplication();
  }

  void open(GeoPoint center, int zoom) {
    // Settings are stored before the activity is built because it opens at them; shops is filled
    // only on the first open, so tapShop keeps the first search's coordinates after a reopen.
    app.setMapSettings(center, zoom);
    controller = Robolectric.buildActivity(CouponMapActivity.class).setup();
    map = controller.get();
    settle();
    shops = shops == null ? app.getCouponList() : shops;
  }

  void openShinjuku() {
    open(new GeoPoint(35690012, 139700123), 14);
  }

  /** Lets the map report its change (300 ms) and waits for the search that follows. */
  void settle() {
    // The map reports a change after 300 ms of looper time; the wait then ends when there is no
    // download task or the latest one has finished.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    StandIn.idleUntil(() -> map.downloadTask == null || map.downloadTask.getStatus() == AsyncTask.Status.FINISHED);
  }

  static int searches() {
    // With limit -1 a trailing empty piece is kept, so the piece count minus one is the number of
    // coupon searches, a final one included.
    return StandIn.log().split("GET /api/coupon\\?", -1).length - 1;
  }

  void touch(float x, float y, int... actions) {
    for (int action : actions) {
      // Each action is sent as its own event at the same point, with zero times and meta state.
      map.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
  }

  int pins(int overlay) {
    return ((PinItemizedOverlay) map.mapView.getOverlays().get(overlay)).size();
  }

  /** Drags the map 100 px to the right. */
  void drag() {
    // DOWN at x 100, then MOVE and UP at x 200, move the map 100 px, so the shown rectangle
    // changes and settle() waits for the search that follows.
    touch(100, 100, MotionEvent.ACTION_DOWN);
    touch(200, 100, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
    settle();
  }

  /** Zooms in on the shop, taps its pin and waits for the popup's thumbnail. */
  void tapShop(String id) {
    for (CouponInfoDto shop : shops) {
      if (shop.id.equals(id)) {
        // Centers on the shop's coordinates; if no shop from the first search has this id, the map
        // stays where it was.
        map.mapView.getController().setCenter(new GeoPoint(shop.getLatitude(), shop.getLongitude()));
      }
    }
    // Zoom 19 and a tap 4 px above the map's center hit the pin of the shop now at the center.
    map.mapView.getController().setZoom(19);
    settle();
    touch(map.mapView.getWidth() / 2f, map.mapView.getHeight() / 2f - 4, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The popup shows a progress view until its thumbnail is set, so once it is GONE the image is
    // in place.
    StandIn.idleUntil(() -> dialog.findViewById(R.id.shopDialogProgress).getVisibility() == View.GONE);
  }

  void press(int button) {
    dialog.getButton(button).performClick();
    // Idles after the click so whatever the button posted, such as starting an activity, has run.
    shadowOf(Looper.getMainLooper()).idle();
  }

  String text(int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  Bitmap image() {
    return ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.shopDialogMainPhoto)).getDrawable()).getBitmap();
  }

  String next() {
    // getNextStartedActivity removes the intent it returns, so each call reads the next start.
    return shadowOf(map).getNextStartedActivity().getComponent().getShortClassName();
  }

  @Test
  public void openingDraggingAndZoomingSearchTheShownRectangleWithPinsAndBadge() {
    app.myCoupon.put("1300001001", "1");
    openShinjuku();
    MapRectBean shown = new MapRectBean();
    shown.setRect(map.mapView);
    // The first request must be exactly the search for the shown rectangle, built here by
    // MapRectBean from the same MapView and followed by lang=en.
    assertEquals("GET /api/coupon?" + shown.toQueryString() + "&lang=en\n", StandIn.log());
    // With coupon 1300001001 marked as saved in myCoupon, the pins fall 7 and 2 across the two
    // overlays, and the saved-coupon badge reads 1.
    assertEquals(7, pins(0));
    assertEquals(2, pins(1));
    assertEquals("1", ((TextView) map.findViewById(R.id.MenuButtonMyCouponCount)).getText());

    drag();
    assertEquals(2, searches());
    ((ViewGroup) map.mapView.getChildAt(0)).getChildAt(1).performClick();
    settle();
    assertEquals(3, searches());
    assertEquals(15, map.mapView.getZoomLevel());

    // to the list and back: the map opens where it was left, and that rectangle is not searched again
    GeoPoint left = map.mapView.getMapCenter();
    int pins = pins(0);
    // The list button starts CouponListActivity; the controller is then torn down so the next open
    // builds a new map activity.
    map.findViewById(R.id.MenuButtonCouponList).performClick();
    assertEquals(".activity.CouponListActivity", next());
    controller.pause().stop().destroy();
    // Reopening at the settings the old map stored restores its center and zoom; the count staying
    // at 3 shows the rectangle already searched is not searched again, though the same pins come
    // back.
    open(app.getMapSettings().centerPoint, app.getMapSettings().zoom);
    assertEquals(left, map.mapView.getMapCenter());
    assertEquals(15, map.mapView.getZoomLevel());
    assertEquals(3, searches());
    assertEquals(pins, pins(0));
  }

  @Test
  public void shopPopupShowsTheShopItsImageAndOpensDetailOrThePamphlet() {
    openShinjuku();
    tapShop("1300002");
    assertEquals("西新宿カメラ|ショッピング|残り時間|残り枚数|5|500円引き", text(R.id.shopDialogShopName) + "|"
        + text(R.id.shopDialogCategoryName) + "|" + text(R.id.shopDialogExpireLabel) + "|"
        + text(R.id.shopDialogLabelRemainCount) + "|" + text(R.id.shopDialogRemainCount) + "|"
        + text(R.id.shopDialogCouponDiscount));
    assertTrue(text(R.id.shopDialogExpireDate).matches("19:5\\d:\\d\\d"));
    // The popup thumbnail for this shop is the 16-pixel-wide downloaded image.
    assertEquals(16, image().getWidth());
    press(AlertDialog.BUTTON_NEGATIVE);

    tapShop("1300009");
    assertEquals("03-1234-5609", text(R.id.shopDialogPhone));
    // A branch shows its phone and the branch placeholder, while a shop without a thumbnail shows
    // the no-image placeholder.
    assertEquals(R.drawable.small_image_branch, shadowOf(image()).getCreatedFromResId());
    press(AlertDialog.BUTTON_NEGATIVE);
    tapShop("1300007");
    assertEquals(R.drawable.no_image_s, shadowOf(image()).getCreatedFromResId());
    press(AlertDialog.BUTTON_NEGATIVE);

    tapShop("1300005");
    // Positive on a pamphlet shop opens its link in a viewer and leaves the map running, so the
    // drag afterwards still searches.
    press(AlertDialog.BUTTON_POSITIVE);
    Intent link = shadowOf(map).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW + " http://hotel.example.com/pamphlet.pdf", link.getAction() + " " + link.getData());
    assertFalse(map.isFinishing());
    drag();
    // One search on opening, one for each of the four tapShop moves, and one for the drag.
    assertEquals(6, searches());

    // the thumbnail comes from the cache the second time
    tapShop("1300002");
    assertEquals(16, image().getWidth());
    // Two pieces mean a single request for the thumbnail, so the second popup took it from the
    // cache.
    assertEquals(2, StandIn.log().split("GET /img/camera_s.png").length);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(".activity.ShopDetailActivity", next());
    assertEquals("1300002", app.getShopDetailInfo().id);
    assertTrue(map.isFinishing());
  }

  @Test
  public void thePopupShowsNoEarlierPhoneOrHoursAndBackLetsTheMapSearchAgain() {
    openShinjuku();
    tapShop("1300009");
    assertEquals("03-1234-5609|10:00～19:00", text(R.id.shopDialogPhone) + "|" + text(R.id.shopDialogBusinessHour));
    press(AlertDialog.BUTTON_NEGATIVE);
    // selectedShopIndex points at the shop of the last popup; clearing its phone and hours and
    // reopening the popup checks that the dialog does not keep the earlier values.
    CouponInfoDto branch = app.getCouponList().get(app.selectedShopIndex);
    branch.tel = "";
    branch.businessHours = "";
    map.showShopDialog("1300009");
    assertEquals("|", text(R.id.shopDialogPhone) + "|" + text(R.id.shopDialogBusinessHour));

    int searched = searches();
    // After backing out of the popup the map must still search, so the drag afterwards adds
    // exactly one search.
    dialog.onBackPressed();
    drag();
    assertEquals(searched + 1, searches());
  }

  @Test
  public void currentLocationMovesTheMapOrToasts() {
    openShinjuku();
    map.findViewById(R.id.MenuButtonCurrentLocation).performClick();
    // Without a location fix the button only toasts.
    assertEquals("現在地を取得できませんでした。", ShadowToast.getTextOfLatestToast());

    Location umeda = new Location(LocationManager.GPS_PROVIDER);
    umeda.setLatitude(34.7023);
    umeda.setLongitude(135.4959);
    shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(umeda);
    map.findViewById(R.id.MenuButtonCurrentLocation).performClick();
    settle();
    // GeoPoint takes micro-degrees, so 34.7023 becomes 34702300; the search at the new center
    // returns that area's shops, the first being 2700001.
    assertEquals(new GeoPoint(34702300, 135495900), map.mapView.getMapCenter());
    assertEquals("2700001", app.getCouponList().get(0).id);
  }

  @Test
  public void freewordFromTheHeaderOpensTheList() {
    openShinjuku();
    // The freeword field is reached through the submenu, so the submenu and the freeword button
    // are clicked first.
    map.findViewById(R.id.MenuButtonSubMenu).performClick();
    map.findViewById(R.id.MenuButtonFreeWord).performClick();
    EditText word = (EditText) map.findViewById(R.id.headNavigationFreeword);
    word.setText("ラーメン");
    word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    Intent list = shadowOf(map).getNextStartedActivity();
    assertEquals(".activity.CouponListActivity ラーメン", list.getComponent().getShortClassName() + " " + list.getStringExtra("freeword"));
    assertTrue(map.isFinishing());
  }

  /** Opens the category list as the map does, clicks the rows and closes it; gives the checks before and after. */
  String pickCategories(Intent pick, int... rows) {
    // Built from the intent the map started, so the category list gets the same extras.
    CategoryListActivity screen = Robolectric.buildActivity(CategoryListActivity.class, pick).setup().get();
    StandIn.idleUntil(() -> screen.adapter != null);
    ListView list = (ListView) screen.findViewById(R.id.CategoryListView);
    String checks = "";
    // Records the checked rows ("x" checked, "." not) before each click and once more after the
    // last one, joined by ">", which gives rows.length + 1 snapshots.
    for (int i = 0; i <= rows.length; i++) {
      checks += i == 0 ? "" : ">";
      for (int row = 0; row < list.getCount(); row++) {
        checks += list.isItemChecked(row) ? "x" : ".";
      }
      if (i < rows.length) {
        shadowOf(list).performItemClick(rows[i]);
      }
    }
    screen.findViewById(R.id.ButtonHeader01).performClick();
    // The category list's result code is handed back to the map as the result of the request made
    // with the same intent; settle() then waits for any search that follows.
    shadowOf(map).receiveResult(pick, shadowOf(screen).getResultCode(), null);
    settle();
    return checks;
  }

  @Test
  public void categoryAllIsExclusiveAndOnlyAChangeSearchesAgain() {
    openShinjuku();
    map.findViewById(R.id.MenuButtonCategoryList).performClick();
    Intent pick = shadowOf(map).getNextStartedActivity();
    assertEquals(".activity.CategoryListActivity", pick.getComponent().getShortClassName());
    // Row 0 is the all-categories row, and closing without a change makes no new search.
    assertEquals("x.........", pickCategories(pick));
    assertEquals(1, searches());
    // Row 1 clears all, row 2 is added beside it, row 0 clears the others again, and row 9
    // replaces all, so all is exclusive of every other row; the last search asks for 899 alone and
    // finds two shops.
    assertEquals("x.........>.x........>.xx.......>x.........>.........x", pickCategories(pick, 1, 2, 0, 9));
    assertTrue(StandIn.log().endsWith("&categories=899&lang=en\n"));
    assertEquals(2, app.getCouponList().size());
    // Going back to all searches once more, stores the single code "000" and brings back nine
    // shops.
    assertEquals(".........x>x.........", pickCategories(pick, 0));
    assertEquals(3, searches());
    assertEquals(java.util.Arrays.asList("000"), app.categoryCodeList);
    assertEquals(9, app.getCouponList().size());
  }

  @Test
  public void aFailedSearchShowsTheConnectionMessageAndTheMapStaysUsable() {
    StandIn.fail(true);
    // With every API call failing, the first search ends in the connection toast, and its progress
    // dialog must be closed.
    openShinjuku();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("サーバーに接続できませんでした。通信環境をご確認ください。", ShadowToast.getTextOfLatestToast());
    assertFalse(map.downloadTask.dialog.isShowing());

    StandIn.fail(false);
    drag();
    // Once failure is off, one drag searches again and six pins show, so the map works without
    // being reopened.
    assertEquals(2, searches());
    assertEquals(6, pins(0));
  }
}
