/*
 * Robolectric tests of how RouteSearchMapActivity, used through ShopDetailActivity and
 * CouponViewActivity, hands shops to other apps. Each test plants last known fixes built by fix on
 * the location manager shadow, opens a shop with openShop, and answers the route confirmation with
 * route. A stale fix starts a lookup, and its simulated fixes or its timeout decide which maps
 * intent is started. Further tests pin down the isBetterLocation rules with worked ages and
 * accuracies, the navigation app intent with and without its package installed, and the share
 * popup's buttons.
 */
package jp.co.albelio.android.coupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;

import java.util.Collections;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.StandIn;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ApiCouponService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * What the shop screens hand to other apps: the route (the fix and the maps directions intent, and
 * the rules that pick the best fix), NaviCon, and the share popup.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteSearchMapActivityTest {

  /**
   * Shadow of the system location manager. Tests set last known fixes on it, enable providers,
   * push new fixes and check that every update listener was removed.
   */
  private ShadowLocationManager locations;

  @Before
  public void setUp() {
    StandIn.reset();
    locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
  }

  /** Opens the shop's detail screen as a shop chosen from the search results. */
  static ShopDetailActivity openShop(String shopId) {
    // The coupon list is replaced by this single coupon and index 0 is selected, so the detail
    // screen set up next shows exactly that shop. Other test classes can call this helper
    // statically.
    AppBean app = (AppBean) RuntimeEnvironment.getApplication();
    app.setCouponList(Collections.singletonList(ApiCouponService.getCoupon(shopId)));
    app.selectedShopIndex = 0;
    return Robolectric.buildActivity(ShopDetailActivity.class).setup().get();
  }

  /**
   * The fix's time is now minus age, so age is how many milliseconds old it is, and a negative age
   * gives a fix in the future. Accuracy is in metres.
   */
  static Location fix(String provider, double lat, double lon, long age, float accuracy) {
    Location l = new Location(provider);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setTime(System.currentTimeMillis() - age);
    l.setAccuracy(accuracy);
    return l;
  }

  /** The same last known fix for GPS and network. */
  private void lastFixes(double lat, double lon, long age, float accuracy) {
    // Both providers return the same fix, so it does not matter which one the screen asks.
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
        fix(LocationManager.GPS_PROVIDER, lat, lon, age, accuracy));
    locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
        fix(LocationManager.NETWORK_PROVIDER, lat, lon, age, accuracy));
  }

  /** Taps the route button and answers its confirmation. */
  private static void route(RouteSearchMapActivity a, int button) {
    // The latest dialog must be the route confirmation. Idling after the answer lets posted work
    // start the maps intent before the caller checks for it.
    a.findViewById(R.id.shopDetailNaviButton).performClick();
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(a.getString(R.string.msg_open_navigation), shadowOf(confirm).getMessage().toString());
    confirm.getButton(button).performClick();
    shadowOf(a.getMainLooper()).idle();
  }

  /**
   * Polls every 50 ms, idling the main looper each round, until an intent has been started or
   * millis have passed, then pops it; the result is null on timeout. Real sleeping lets wall-clock
   * time pass, which the ten-second lookup test relies on.
   */
  private static Intent waitForIntent(RouteSearchMapActivity a, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    while (shadowOf(a).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
      shadowOf(a.getMainLooper()).idle();
      Thread.sleep(50);
    }
    return shadowOf(a).getNextStartedActivity();
  }

  @Test
  public void recentFixGoesStraightIntoWalkingDirections() {
    // A fix two minutes old with 20 m accuracy is used at once: its coordinates become saddr of
    // the walking directions (dirflg=w), and the shop is daddr.
    lastFixes(35.681236, 139.767125, 2 * 60 * 1000, 20);
    ShopDetailActivity a = openShop("1300001");

    // Answering no starts nothing, so the same button can be answered again afterwards.
    route(a, DialogInterface.BUTTON_NEGATIVE);
    assertNull(shadowOf(a).getNextStartedActivity());

    route(a, DialogInterface.BUTTON_POSITIVE);
    Intent maps = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, maps.getAction());
    assertEquals("http://maps.google.com/maps?&dirflg=w&daddr=35.69001234567890,139.70012345678901"
        + "&saddr=35.681236,139.767125", maps.getDataString());
  }

  @Test
  public void oldFixStartsLookupThatEndsWithTheBestFixOfTheEnabledProviders() {
    // A fix four minutes old is not used directly, even at 5 m accuracy. Instead it starts a
    // location lookup, shown by a progress dialog.
    lastFixes(35.0, 139.0, 4 * 60 * 1000, 5);
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    ShopDetailActivity a = openShop("1300002");

    route(a, DialogInterface.BUTTON_POSITIVE);
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    assertNull(shadowOf(a).getNextStartedActivity());

    // two providers enabled: the lookup ends with their second fix, the more accurate one kept
    locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 35.6895, 139.6917, 0, 10));
    shadowOf(a.getMainLooper()).idle();
    // After only the GPS fix at 10 m, nothing has been started yet.
    assertNull(shadowOf(a).getNextStartedActivity());
    locations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 35.6812, 139.7671, 0, 500));
    shadowOf(a.getMainLooper()).idle();

    // The GPS fix at 10 m beats the network fix at 500 m, so its coordinates become saddr. The
    // dialog has closed and every update listener has been removed.
    assertFalse(progress.isShowing());
    assertTrue(locations.getLocationUpdateListeners().isEmpty());
    assertEquals("http://maps.google.com/maps?&dirflg=w&daddr=35.69231234567890,139.69561234567890"
        + "&saddr=35.6895,139.6917", shadowOf(a).getNextStartedActivity().getDataString());
  }

  @Test
  public void lookupWithoutFixEndsAfterTenSecondsWithTheShopAlone() throws InterruptedException {
    // A GPS fix one minute old is fresh enough to be used at once as saddr.
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
        fix(LocationManager.GPS_PROVIDER, 35.6895, 139.6917, 60 * 1000, 20));
    ShopDetailActivity a = openShop("1300001");
    route(a, DialogInterface.BUTTON_POSITIVE);
    assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("&saddr=35.6895,139.6917"));

    // later, with that fix gone stale and no new one, it is not used again
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
        fix(LocationManager.GPS_PROVIDER, 35.6895, 139.6917, 4 * 60 * 1000, 20));
    // The second route, with the fix aged to four minutes, starts a lookup with a progress dialog,
    // and no new fix is ever simulated.
    route(a, DialogInterface.BUTTON_POSITIVE);
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());

    // Nothing arrives in the first 8 s. Within the next 6 s the lookup gives up and opens a plain
    // map query for the shop alone, on another maps host, without saddr or dirflg.
    assertNull(waitForIntent(a, 8000));
    Intent maps = waitForIntent(a, 6000);
    assertEquals("http://maps.google.co.jp/maps?q=35.69001234567890,139.70012345678901", maps.getDataString());
    // Idling after the intent lets the dialog's dismissal run; the listeners end up removed here
    // as well.
    shadowOf(a.getMainLooper()).idle();
    assertFalse(progress.isShowing());
    assertTrue(locations.getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void isBetterLocationRules() {
    // The activity is only built, not set up, since isBetterLocation needs no views. best is a GPS
    // fix 60 s old with 50 m accuracy.
    RouteSearchMapActivity a = Robolectric.buildActivity(ShopDetailActivity.class).get();
    String gps = LocationManager.GPS_PROVIDER;
    String net = LocationManager.NETWORK_PROVIDER;
    Location best = fix(gps, 35, 139, 60000, 50);

    // Any fix beats a null current best.
    assertTrue(a.isBetterLocation(best, null));
    // more than two minutes newer wins, more than two minutes older loses, accuracy aside
    assertTrue(a.isBetterLocation(fix(net, 35, 139, 60000 - 121000, 1000), best));
    // An age of 60000 - 121000 = -61000 ms makes the case above 121 s newer than best, so it wins
    // even at 1000 m. An age of 181000 ms makes this one 121 s older, so it loses even at 1 m. The
    // next case, at 160000 ms, is 100 s older but wins at 49 m against 50.
    assertFalse(a.isBetterLocation(fix(gps, 35, 139, 60000 + 121000, 1), best));
    // within two minutes: more accurate wins, even when older
    assertTrue(a.isBetterLocation(fix(net, 35, 139, 60000 + 100000, 49), best));
    // newer and not less accurate wins (the difference counts in whole metres)
    assertTrue(a.isBetterLocation(fix(net, 35, 139, 0, 50.9f), best));
    // 50.9 against 50 gives a difference of 0. The age 0 case above is newer and wins. This one,
    // at 120000 ms, is 60 s older and no more accurate, so it loses.
    assertFalse(a.isBetterLocation(fix(net, 35, 139, 120000, 50.9f), best));
    // newer but less accurate: only from the same provider and at most 200 m worse
    assertTrue(a.isBetterLocation(fix(gps, 35, 139, 0, 250), best));
    // The same numbers from the network provider lose.
    assertFalse(a.isBetterLocation(fix(net, 35, 139, 0, 250), best));
    // 251 m is 201 m worse and loses.
    assertFalse(a.isBetterLocation(fix(gps, 35, 139, 0, 251), best));
    // At 90000 ms it is 30 s older than best and 10 m less accurate, so it loses.
    assertFalse(a.isBetterLocation(fix(gps, 35, 139, 90000, 60), best));
  }

  @Test
  public void savedCouponScreenRoutesAndSendsToNaviCon() {
    AppBean app = (AppBean) RuntimeEnvironment.getApplication();
    CouponInfoDto saved = ApiCouponService.getCoupon("1300003");
    // The coupon is written straight into the coupons table, and CouponViewActivity is opened by
    // its coupon id. The route therefore starts from the saved coupon screen rather than from the
    // search results.
    app.database.insert("coupons", null, saved.toCouponSaveValues());
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER,
        fix(LocationManager.GPS_PROVIDER, 35.6895, 139.6917, 0, 20));
    CouponViewActivity v = Robolectric.buildActivity(CouponViewActivity.class,
        new Intent().putExtra(CouponViewActivity.BUNDLE_KEY_COUPON_ID, saved.couponId)).setup().get();

    route(v, DialogInterface.BUTTON_POSITIVE);
    // daddr is built from the saved coupon's own lat and lon fields.
    assertEquals("http://maps.google.com/maps?&dirflg=w&daddr=" + saved.lat + "," + saved.lon
        + "&saddr=35.6895,139.6917", shadowOf(v).getNextStartedActivity().getDataString());

    installNaviCon(v);
    // false taps the screen's own navigation button rather than the share popup's.
    Uri poi = naviCon(v, false);
    assertEquals("35.688712,139.703412", poi.getQueryParameter("ll"));
    assertEquals("0312345603", poi.getQueryParameter("tel"));
    assertEquals("ZGTlY2s0", poi.getQueryParameter("appName"));
  }

  /**
   * Registers a package under that name in the shadow package manager. This is what switches the
   * navigation buttons from the store page to the POI intent.
   */
  private static void installNaviCon(Activity a) {
    PackageInfo naviConApp = new PackageInfo();
    naviConApp.packageName = "jp.co.denso.navicon.view";
    shadowOf(a.getPackageManager()).installPackage(naviConApp);
  }

  /**
   * With popup true, opens the share popup and taps its navigation button; otherwise taps the
   * screen's own. Returns the data uri of the intent that was started.
   */
  private static Uri naviCon(RouteSearchMapActivity a, boolean popup) {
    if (popup) {
      a.findViewById(R.id.PopupButton).performClick();
      shadowOf(a.getApplication()).getLatestPopupWindow().getContentView()
          .findViewById(R.id.NaviconButton).performClick();
    } else {
      a.findViewById(R.id.shopDetailNaviConButton).performClick();
    }
    return shadowOf(a).getNextStartedActivity().getData();
  }

  @Test
  public void naviConGetsThePoiWhenInstalledAndTheStorePageOtherwise() {
    ShopDetailActivity a = openShop("1300001");
    String store = "https://play.google.com/store/apps/details?id=jp.co.denso.navicon.view";
    // Without the package installed, both buttons open its store page.
    assertEquals(store, naviCon(a, false).toString());
    assertEquals(store, naviCon(a, true).toString());

    installNaviCon(a);
    for (boolean popup : new boolean[] {false, true}) {
      Uri poi = naviCon(a, popup);
      // Clearing the query leaves scheme, host and path; each query parameter is then checked on
      // its own.
      assertEquals("navicon://navicon.denso.co.jp/setPOI", poi.buildUpon().clearQuery().toString());
      assertEquals("1.4", poi.getQueryParameter("ver"));
      // ll shortens the shop position to six decimals: daddr 35.69001234567890,139.70012345678901
      // becomes 35.690012,139.700123.
      assertEquals("35.690012,139.700123", poi.getQueryParameter("ll"));
      assertEquals("新宿ラーメン本舗", poi.getQueryParameter("title"));
      assertEquals("0312345601", poi.getQueryParameter("tel"));
      assertEquals("hiscoupon://coupon_map", poi.getQueryParameter("callURL"));
      assertEquals("ZGTlY2s0", poi.getQueryParameter("appName"));
    }
    // NaviCon's way back opens the map
    Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("hiscoupon://coupon_map"))
        .addCategory(Intent.CATEGORY_BROWSABLE);
    // A browsable VIEW intent carrying the callURL resolves to CouponMapActivity through the
    // manifest.
    assertEquals(CouponMapActivity.class.getName(),
        a.getPackageManager().resolveActivity(back, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
  }

  @Test
  public void sharePopupOpensClosesAndSharesByTwitterAndLine() {
    AppBean app = (AppBean) RuntimeEnvironment.getApplication();
    ShopDetailActivity a = openShop("1300001");
    View share = a.findViewById(R.id.PopupButton);
    share.performClick();
    // The popup is taken from the application shadow. Tapping the share button again while it
    // shows closes it.
    PopupWindow popup = shadowOf(app).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    share.performClick();
    assertFalse(popup.isShowing());

    share.performClick();
    // Cancel closes the popup and starts nothing.
    popup.getContentView().findViewById(R.id.CancelButton).performClick();
    assertFalse(popup.isShowing());
    assertNull(shadowOf(a).getNextStartedActivity());

    share.performClick();
    // The Twitter button closes the popup, stores the shop's coupon in app.tweetCoupon and starts
    // TweetShopActivity.
    popup.getContentView().findViewById(R.id.TwitterButton).performClick();
    assertFalse(popup.isShowing());
    assertEquals(TweetShopActivity.class.getName(),
        shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    assertEquals("1300001001", app.tweetCoupon.couponId);

    share.performClick();
    popup.getContentView().findViewById(R.id.LineButton).performClick();
    // The Line intent is not there right after the tap, so StandIn.idleUntil waits until one has
    // been started. Its raw query is the text to send.
    StandIn.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
    Uri line = shadowOf(a).getNextStartedActivity().getData();
    assertEquals("http://line.me/R/msg/text/", line.buildUpon().clearQuery().toString());
    assertEquals("【新宿ラーメン本舗】大盛り無料 http://api-host.example/hcs/", line.getQuery());

    // a branch-number entry has no share button
    assertEquals(View.GONE, openShop("1300009").findViewById(R.id.PopupButton).getVisibility());
  }
}
