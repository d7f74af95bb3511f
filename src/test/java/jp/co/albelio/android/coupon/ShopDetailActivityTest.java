/*
 * Drives ShopDetailActivity the way a user reaches it: a freeword search opens CouponListActivity,
 * a row tap yields the intent that builds the detail, and helpers push the get-coupon dialogs
 * through to the dialog or toast that ends them. Each test starts from StandIn.reset(), so the
 * server data, its request log, the coupons table, myCoupon and the image caches start fresh.
 * Assertions on StandIn.log() therefore count only requests made within that test. Waits go
 * through idleUntil helpers because downloads run off the main looper and their results land on it
 * later.
 */
package jp.co.albelio.android.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import jp.co.albelio.android.coupon.activity.CouponListActivity;
import jp.co.albelio.android.coupon.activity.CouponViewActivity;
import jp.co.albelio.android.coupon.activity.ShopDetailActivity;
import jp.co.albelio.android.coupon.activity.SplashActivity;
import jp.co.albelio.android.coupon.overlay.MarkerItemizedOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Shop detail (job 9), getting a coupon (job 10) and the coupon_id link that opens the detail (job 22).
 */
@RunWith(RobolectricTestRunner.class)
public class ShopDetailActivityTest {

  /**
   * The running Application cast to AppBean; tests read its saved-coupon map and coupon list, and
   * they edit list entries directly.
   */
  private AppBean app;

  @Before
  public void setUp() {
    // Reset comes first so that the log holds only requests from activities built in this test,
    // and no coupon saved by an earlier test is left over.
    StandIn.reset();
    app = (AppBean) RuntimeEnvironment.getApplication();
  }

  /** Idles the main looper with its clock running (Picasso delivers in timed batches). */
  static void idleUntil(BooleanSupplier condition) {
    // Unlike StandIn.idleUntil, which only runs tasks already due, each round here also advances
    // the looper clock 100 ms, so delayed posts such as batched image deliveries or a countdown
    // tick can fire; StandIn.idleUntil's 10 s limit still applies.
    StandIn.idleUntil(() -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      return condition.getAsBoolean();
    });
  }

  /** The list after a freeword search, its rows loaded. */
  static CouponListActivity openList(String freeword) {
    CouponListActivity list = Robolectric.buildActivity(CouponListActivity.class,
        new Intent().putExtra("freeword", freeword)).setup().get();
    ListView rows = list.findViewById(R.id.CouponList);
    // setup() takes the list through create and resume, which starts the search, but the rows
    // arrive later; a null adapter counts as not ready.
    StandIn.idleUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
    return list;
  }

  /** Taps the list's row and starts the detail it asks for. */
  static ActivityController<ShopDetailActivity> openRow(CouponListActivity list, int row) {
    // performItemClick only records the intent on the list's shadow and Robolectric does not start
    // it, so the controller is built here from that intent and taken through setup().
    shadowOf((ListView) list.findViewById(R.id.CouponList)).performItemClick(row);
    return Robolectric.buildActivity(ShopDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup();
  }

  static String text(android.app.Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  static AlertDialog latestDialog() {
    // ProgressDialog is an AlertDialog subclass, so the progress shown during a save also comes
    // back from here.
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  /** Get coupon, Yes, and the dialog that follows the save (or null when it ended in a toast). */
  static AlertDialog getCoupon(ShopDetailActivity detail) {
    // Waits until the middle image has loaded, or until there is none to load (file name null),
    // before tapping; a successful save leaves that image as a file, as the fileList check in the
    // save test shows.
    idleUntil(() -> detail.middleImage != null || detail.middleImageFileName == null);
    detail.findViewById(R.id.shopDetailBtnGetCoupon).performClick();
    AlertDialog confirm = latestDialog();
    // Yes on the confirmation starts the save, which shows a ProgressDialog while the request
    // runs.
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // By operator precedence this reads (A && B) || C: the wait ends when a dialog other than the
    // progress and the confirmation is on top (the result dialog), or when the latest dialog is no
    // longer showing, as when the progress closed and a toast reported the outcome.
    StandIn.idleUntil(() -> !(latestDialog() instanceof ProgressDialog) && latestDialog() != confirm
        || !latestDialog().isShowing());
    // A ProgressDialog still being the latest dialog means no result dialog followed it, so null
    // tells the caller to look for a toast instead.
    return latestDialog() instanceof ProgressDialog ? null : latestDialog();
  }

  /** Saves the coupon and presses OK on the success dialog; returns the intent it starts. */
  static Intent saveCoupon(ShopDetailActivity detail) {
    // Only meant for a save that succeeds: when the save ends in a toast, getCoupon returns null
    // and this line throws NullPointerException.
    getCoupon(detail).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idles the looper so any work queued by OK's click has run before the started intent is read.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(detail).getNextStartedActivity();
  }

  @Test
  public void detailFromListShowsShopGalleryMapAndLogsOnce() {
    ActivityController<ShopDetailActivity> controller = openRow(openList("新宿ラーメン"), 0);
    ShopDetailActivity detail = controller.get();
    assertEquals("新宿ラーメン本舗", text(detail, R.id.shopDetailName));
    assertEquals("Shinjuku Ramen Honpo", text(detail, R.id.shopDetailName2));
    assertEquals("大盛り無料", text(detail, R.id.shopDetailCouponTitle));
    assertEquals("120", text(detail, R.id.shopDetailDownloadCount));
    // For this coupon the download count is shown while the remaining and issued count row stays
    // GONE.
    assertEquals(View.GONE, detail.findViewById(R.id.shopDetailCountRow).getVisibility());
    assertEquals(View.GONE, detail.findViewById(R.id.shopDetailFaxRow).getVisibility());
    assertEquals(View.GONE, detail.findViewById(R.id.shopDetailLink2Row).getVisibility());
    assertEquals("メニュー", text(detail, R.id.shopDetailLink1Web));
    assertEquals(View.VISIBLE, detail.findViewById(R.id.shopDetailBtnGetCoupon).getVisibility());

    // getNextStartedActivity removes the intent it returns, so the three reads see the dial, web
    // and menu intents in click order.
    detail.findViewById(R.id.shopDetailLinkPhone).performClick();
    Intent dial = shadowOf(detail).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:03-1234-5601", dial.getDataString());
    detail.findViewById(R.id.shopDetailLinkWeb).performClick();
    assertEquals("http://ramen.example.com/", shadowOf(detail).getNextStartedActivity().getDataString());
    detail.findViewById(R.id.shopDetailLink1Web).performClick();
    assertEquals("http://ramen.example.com/menu", shadowOf(detail).getNextStartedActivity().getDataString());

    MapView map = detail.findViewById(R.id.shopDetailMap);
    // Zoom 17 and a center within 10 and 20 units of the shop's E6 coordinates (degrees times one
    // million) show the map is centered on the shop; the delta allows for rounding in the map's
    // conversion.
    assertEquals(17, map.getZoomLevel());
    assertEquals(35690012, map.getMapCenter().getLatitudeE6(), 10);
    assertEquals(139700123, map.getMapCenter().getLongitudeE6(), 20);
    // Overlay 0 is the marker layer, and it holds a single item.
    assertEquals(1, ((MarkerItemizedOverlay) map.getOverlays().get(0)).size());

    // the gallery loads the stand-in's images through Picasso; the indicator follows the selection
    Gallery gallery = detail.findViewById(R.id.Gallery);
    // 4 is the number of gallery images the server returns for this shop; the caption and
    // indicator checks below are for the first one.
    assertEquals(4, gallery.getCount());
    ImageView first = gallery.getChildAt(0).findViewById(R.id.ImageView);
    // Loading is asynchronous, so the drawable stays null until the download and decode finish;
    // the 64-pixel width shows that a downloaded bitmap was set.
    idleUntil(() -> first.getDrawable() != null);
    assertEquals(64, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
    assertEquals("店内", text(detail, R.id.CaptionTextView));
    View indicator = detail.findViewById(R.id.PagerIndicator);
    // The indicator is read through its fields count and currentPosition by reflection, so
    // renaming either field breaks this test.
    assertEquals(4, (int) ReflectionHelpers.getField(indicator, "count"));
    gallery.setSelection(2);
    // The indicator updates only after the selection change is handled on the looper, hence the
    // wait instead of an immediate read.
    idleUntil(() -> (int) ReflectionHelpers.getField(indicator, "currentPosition") == 2);

    // Stopping and restarting the activity checks that the shop log request goes out once per
    // opening of the detail, not once per start or resume.
    controller.pause().stop().restart().start().resume();
    StandIn.idleUntil(() -> true);
    // With limit -1, split keeps trailing empty pieces, so the piece count minus one equals the
    // occurrences of the shop log path even when it ends the log; exactly one is expected.
    assertEquals(1, StandIn.log().split("/api/shopLog\\?shop=1300001&coupon=1300001001", -1).length - 1);
  }

  @Test
  public void couponBlockFollowsItsRules() throws Exception {
    // Each row of this search exercises one display rule: 1 a time sale, 2 download type 0, 5 not
    // started, 6 a print request, 7 and 8 branches, and 0 once its expiry is moved into the past.
    CouponListActivity list = openList("東京都");
    // time sale: remaining / issued counts and a running countdown (ends within a day)
    ShopDetailActivity sale = openRow(list, 1).get();
    assertEquals("5", text(sale, R.id.shopDetailRemainCount));
    assertEquals(" / 発行枚数 20", text(sale, R.id.shopDetailTicketingCount));
    assertEquals("500円引き", text(sale, R.id.shopDetailCouponDiscount));
    // The countdown follows the real clock, so the test sleeps past a second; idleUntil then
    // advances the looper until the label switches to the remaining-time text and the value reads
    // as hh:mm:ss.
    Thread.sleep(1200);
    idleUntil(() -> text(sale, R.id.shopDetailLabelExpire).equals("残り時間"));
    assertTrue(text(sale, R.id.shopDetailExpire).matches("\\d\\d:\\d\\d:\\d\\d"));

    // download type 0: no expiry, no count, no get button
    ShopDetailActivity atShop = openRow(list, 2).get();
    assertEquals("20％引き", text(atShop, R.id.shopDetailCouponDiscount));
    assertEquals(View.GONE, atShop.findViewById(R.id.shopDetailExpireBlock).getVisibility());
    assertEquals(View.GONE, atShop.findViewById(R.id.shopDetailCountRow).getVisibility());
    assertEquals(View.GONE, atShop.findViewById(R.id.shopDetailBtnGetCoupon).getVisibility());

    // not yet started: its start instead of the expiry
    ShopDetailActivity later = openRow(list, 5).get();
    assertTrue(text(later, R.id.shopDetailCouponStart).endsWith("から"));
    assertEquals(View.GONE, later.findViewById(R.id.shopDetailExpireRow).getVisibility());

    // print request (members-only as well): no get button, the print message
    ShopDetailActivity print = openRow(list, 6).get();
    assertEquals(View.GONE, print.findViewById(R.id.shopDetailBtnGetCoupon).getVisibility());
    assertEquals(View.VISIBLE, print.findViewById(R.id.CoupponPrintRequetMagTextView).getVisibility());

    // branch without coupon, and a branch-number entry (999)
    ShopDetailActivity branch = openRow(list, 7).get();
    assertEquals(View.GONE, branch.findViewById(R.id.shopDetailCouponBlock).getVisibility());
    assertEquals(View.GONE, branch.findViewById(R.id.shopDetailButtonBlock).getVisibility());
    ShopDetailActivity number = openRow(list, 8).get();
    assertEquals("1300009", text(number, R.id.shopDetailBranchNumber));
    assertEquals(View.VISIBLE, number.findViewById(R.id.shopDetailMiddleImageBranch).getVisibility());
    assertEquals(View.GONE, number.findViewById(R.id.shopDetailCouponBlock).getVisibility());
    assertEquals(View.GONE, number.findViewById(R.id.PopupButton).getVisibility());

    // expired: only the expired message
    app.getCouponList().get(0).localExpireDate = "2020/01/01 00:00:00";
    ShopDetailActivity expired = openRow(list, 0).get();
    assertEquals(View.VISIBLE, expired.findViewById(R.id.shopDetailExpiredMsg).getVisibility());
    assertEquals(View.GONE, expired.findViewById(R.id.shopDetailExpireBlock).getVisibility());
  }

  @Test
  public void getCouponSavesRowAndImagesAndOpensSavedCoupon() {
    ShopDetailActivity detail = openRow(openList("新宿ラーメン"), 0).get();
    // The returned intent opens the saved coupon in CouponViewActivity, with its id and the flag
    // that marks it as opened right after saving.
    Intent next = saveCoupon(detail);
    assertEquals(CouponViewActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("1300001001", next.getStringExtra(CouponViewActivity.BUNDLE_KEY_COUPON_ID));
    assertTrue(next.getBooleanExtra(CouponViewActivity.OPEN_REFERED_SAVE, false));
    // The save first fetches the shop by id and then registers the coupon; the direct query two
    // lines down finds the remaining count the server now reports (499).
    assertTrue(StandIn.log().contains("GET /api/coupon?shopid=1300001&"));
    assertTrue(StandIn.log().contains("GET /api/couponRegist?shop=1300001&coupon=1300001001&lang="));
    assertTrue(StandIn.get("/api/coupon?shopid=1300001").contains("<couponRemainCount>499<"));

    // the row names the image files the task wrote
    assertTrue(app.myCoupon.containsKey("1300001001"));
    // myCoupon is keyed by coupon id; the stored row records the coupon code and the names of the
    // thumbnail and middle image files, and those two are the only files in the app's private
    // storage.
    assertEquals("R001", app.getCouponByCouponId("1300001001").couponCode);
    assertEquals("ramen_s.png", app.getCouponByCouponId("1300001001").couponImageThumb);
    assertEquals("ramen_m.png", app.getCouponByCouponId("1300001001").shopImageMiddle);
    String[] files = detail.fileList();
    Arrays.sort(files);
    assertEquals(Arrays.asList("ramen_m.png", "ramen_s.png"), Arrays.asList(files));

    // opened right after saving: the code and the stored middle image, no delete button
    CouponViewActivity view = Robolectric.buildActivity(CouponViewActivity.class, next).setup().get();
    // Built from the intent saveCoupon returned: it shows the code and the stored 64-pixel middle
    // image, hides the delete button after a fresh save, and the badge counts the single saved
    // coupon.
    assertEquals("クーポンコード：R001", text(view, R.id.couponViewCouponCode));
    assertEquals(64, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.couponViewPhoto)).getDrawable())
        .getBitmap().getWidth());
    assertEquals(View.GONE, view.findViewById(R.id.couponViewButtonDelete).getVisibility());
    assertEquals("1", text(view, R.id.MenuButtonMyCouponCount));

    // getting it again: already saved
    detail.findViewById(R.id.shopDetailBtnGetCoupon).performClick();
    // With the coupon already in myCoupon, a second tap stops at the already-taken message, and no
    // confirmation comes first.
    assertEquals("このクーポンは取得済みです。", shadowOf(latestDialog()).getMessage().toString());
  }

  @Test
  public void getCouponRefusedNoneLeftOrFailedStoresNothing() {
    CouponListActivity list = openList("東京都");
    // remain "0" in the list: a message, no call
    openRow(list, 3).get().findViewById(R.id.shopDetailBtnGetCoupon).performClick();
    // Row 3 lists a remaining count of "0", so the click answers at once with a message and never
    // calls the register API, as the log check confirms.
    assertEquals("申し訳ありません。このクーポンは配布を終了しました。", shadowOf(latestDialog()).getMessage().toString());
    assertFalse(StandIn.log().contains("couponRegist"));

    // the last ones go while the detail is open: the API answers -1
    ShopDetailActivity sale = openRow(list, 1).get();
    // Five direct register calls use up the five coupons left for this sale on the server while
    // the open detail still shows the old count, so the app's own register request then gets -1.
    for (int i = 0; i < 5; i++) {
      StandIn.get("/api/couponRegist?shop=1300002&coupon=1300002001");
    }
    // null because the save ended in a toast rather than a result dialog.
    assertNull(getCoupon(sale));
    assertEquals("申し訳ありません。このクーポンは配布を終了しました。", ShadowToast.getTextOfLatestToast());

    // the API fails: the connection message
    ShopDetailActivity ramen = openRow(list, 0).get();
    // Waits for the middle image while the server still answers normally, and only then makes
    // every API call answer 500.
    idleUntil(() -> ramen.middleImage != null);
    StandIn.fail(true);
    assertNull(getCoupon(ramen));
    assertEquals("クーポンを取得できませんでした。通信環境をご確認ください。", ShadowToast.getTextOfLatestToast());
    // None of the three attempts stored anything: there is no myCoupon entry, no saved row and no
    // image file.
    assertTrue(app.myCoupon.isEmpty());
    assertTrue(app.getSavedCoupons().isEmpty());
    assertEquals(0, sale.fileList().length);
  }

  @Test
  public void couponIdLinkFromSplashDownloadsTheShop() {
    // Sets both survey preferences before the splash is built, so its setup runs with the survey
    // already marked done.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("survey_answered", "1").putString("survey_resisted", "1").commit();
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    Bundle extras = new Bundle();
    extras.putString("coupon_id", "1300002001");
    // startCouponMapActivity is called by reflection with a Bundle holding only the coupon_id
    // extra.
    ReflectionHelpers.callInstanceMethod(splash, "startCouponMapActivity", ClassParameter.from(Bundle.class, extras));
    // 500 ms of looper time lets a delayed start run before the started intent is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    Intent link = shadowOf(splash).getNextStartedActivity();
    assertEquals(ShopDetailActivity.class.getName(), link.getComponent().getClassName());

    // The detail gets only a coupon id, so it downloads the shop itself: the shop lookup is the
    // first logged request, and the shop id sent, 1300002, is the coupon id 1300002001 without its
    // last three digits.
    ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class, link).setup().get();
    StandIn.idleUntil(() -> text(detail, R.id.shopDetailName).length() > 0);
    assertTrue(StandIn.log().startsWith("GET /api/coupon?shopid=1300002&"));
    assertEquals("西新宿カメラ", text(detail, R.id.shopDetailName));
    assertEquals("5", text(detail, R.id.shopDetailRemainCount));
    // Opening the downloaded shop also stores map settings in AppBean: zoom 14, centered on the
    // shop.
    assertEquals(14, app.getMapSettings().zoom);
    assertEquals(35692312, app.getMapSettings().centerPoint.getLatitudeE6(), 10);

    // NaviCon (installed) gets the downloaded shop
    PackageInfo navicon = new PackageInfo();
    // Once a package with this name is installed, the navigation button launches an intent whose
    // data carries the shop name as its title query parameter.
    navicon.packageName = "jp.co.denso.navicon.view";
    shadowOf(detail.getPackageManager()).installPackage(navicon);
    detail.findViewById(R.id.shopDetailNaviConButton).performClick();
    assertEquals("西新宿カメラ", shadowOf(detail).getNextStartedActivity().getData().getQueryParameter("title"));

    // an id that is not 10 characters long is ignored: nothing is downloaded
    StandIn.reset();
    Robolectric.buildActivity(ShopDetailActivity.class, new Intent().putExtra("coupon_id", "1300002")).setup();
    StandIn.idleUntil(() -> true);
    assertFalse(StandIn.log().contains("/api/"));
  }
}
