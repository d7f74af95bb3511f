/*
 * Builds notification rows with the receiver test's push helper, then runs
 * LocationUpdateForNotificationService with the intent the receiver started. It checks which
 * coupons get a notification and which rows stay in the table. day and weekly build dates and
 * weekday flags relative to the current clock, so the cases hold on whatever day the test runs.
 * Rows that pass the expiry, timing and distance checks are shown and deleted; failing rows are
 * either deleted as expired or kept for a later run.
 */
package jp.co.albelio.android.coupon.service;

import static jp.co.albelio.android.coupon.receiver.GcmBroadcastReceiverTest.push;
import static jp.co.albelio.android.coupon.receiver.GcmBroadcastReceiverTest.rows;
import static jp.co.albelio.android.coupon.receiver.GcmBroadcastReceiverTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import jp.co.albelio.android.coupon.StandIn;
import jp.co.albelio.android.coupon.activity.SplashActivity;
import jp.co.albelio.android.coupon.util.PushNotificationSettings.PushNotificationFlag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Location notifications: the service checks the stored rows for expiry, timing and distance,
 * posts what passes (one notification for each coupon) and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdateForNotificationServiceTest {

  /**
   * Suffixes for the week_flags_ extras, indexed by Calendar.DAY_OF_WEEK minus one, so Sunday is
   * 0.
   */
  private static final String[] WEEK = {"su", "mo", "tu", "we", "th", "fr", "sa"};

  /** The date days from today, "yyyy-MM-dd". */
  private static String day(int days) {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DATE, days);
    // A fixed locale keeps the digits ASCII whatever the default locale is.
    return new SimpleDateFormat("yyyy-MM-dd", Locale.JAPANESE).format(c.getTime());
  }

  /** Extras for a weekly time sale until 23:59:59 today, on every day but today unless todayFlag is "1". */
  private static String[] weekly(String todayFlag, String distance) {
    // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives the WEEK index.
    int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    String[] kv = {"timesale", "1", "repeat_type", "2", "expire_time", day(0) + " 23:59:59", "distance", distance};
    for (int i = 0; i < 7; i++) {
      // Each call copies the array. The result holds 4 base pairs plus 7 flag pairs, 22 strings in
      // all.
      kv = cat(kv, "week_flags_" + WEEK[i], i == today ? todayFlag : "1");
    }
    return kv;
  }

  private static String[] cat(String[] a, String... b) {
    // Arrays.copyOf pads with nulls, which arraycopy then overwrites with b.
    String[] r = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  /** Runs the service as the receiver starts it, until it stopped and shows these titles; returns the first. */
  private static Notification runService(Application app, String... titles) {
    // Reuses the intent the receiver started so the service sees the same extras. startCommand(0,
    // 1) passes flags 0 and start id 1.
    LocationUpdateForNotificationService service =
        Robolectric.buildService(LocationUpdateForNotificationService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1).get();
    // Waits for the service to stop itself so the row checks that follow do not race it.
    StandIn.idleUntil(() -> shadowOf(service).isStoppedBySelf());
    ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    // Titles are compared after sorting, so callers must pass them in sorted order. A missing or
    // extra notification keeps the wait from ending.
    StandIn.idleUntil(() -> List.of(titles).equals(nm.getAllNotifications().stream()
        .map(n -> shadowOf(n).getContentTitle().toString()).sorted().collect(Collectors.toList())));
    // Returns the notification with the first title so a test can inspect its content intent.
    return nm.getAllNotifications().stream()
        .filter(n -> titles[0].equals(shadowOf(n).getContentTitle().toString())).findFirst().get();
  }

  @Test
  public void rowThatPassesIsNotifiedWithItsCouponAndDeleted() {
    Application app = start(PushNotificationFlag.NOTIFICATION_ON);
    // A regular coupon expiring today with distance 3 passes without any location fix.
    push("1300001001", "timesale", "0", "repeat_type", "0", "expire_date", day(0), "distance", "3");

    Notification n = runService(app, "m1300001001");
    // The notification reopens the app through SplashActivity with the coupon id, the extra
    // SplashSurveyTest uses to open the shop detail.
    Intent open = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(new ComponentName(app, SplashActivity.class), open.getComponent());
    assertEquals("1300001001", open.getStringExtra("coupon_id"));
    assertEquals(List.of(), rows());
  }

  @Test
  public void withoutAFixExpiredRowsAreDeletedAndOffTimeRowsKept() {
    Application app = start(PushNotificationFlag.NOTIFICATION_ON);
    // no last known fix, so of the distances only "any" (3) passes
    // regular coupon: until today, until yesterday, unreadable date; no timesale; no repeat type
    push("01", "timesale", "0", "repeat_type", "0", "expire_date", day(0), "distance", "3");
    push("02", "timesale", "0", "repeat_type", "0", "expire_date", day(-1), "distance", "3");
    push("03", "timesale", "0", "repeat_type", "0", "expire_date", "soon", "distance", "3");
    push("04", "repeat_type", "0", "expire_date", day(0), "distance", "3");
    push("05", "timesale", "1", "expire_date", day(0), "distance", "3");
    // limited time sale: until yesterday, until tomorrow (kept: its distance needs a fix)
    push("06", "timesale", "1", "repeat_type", "0", "expire_date", day(-1) + " 00:00:00", "distance", "3");
    push("07", "timesale", "1", "repeat_type", "0", "expire_date", day(1) + " 00:00:00", "distance", "0");
    // every day: ended at 00:00:00 today, unreadable time, until 23:59:59 today
    push("08", "timesale", "1", "repeat_type", "1", "expire_time", day(0) + " 00:00:00", "distance", "3");
    push("09", "timesale", "1", "repeat_type", "1", "expire_time", "21:00:00", "distance", "3");
    push("10", "timesale", "1", "repeat_type", "1", "expire_time", day(0) + " 23:59:59", "distance", "3");
    // every week, but not today; an unknown repeat type; another language
    push("11", weekly("0", "3"));
    push("12", "timesale", "1", "repeat_type", "7", "expire_time", day(0) + " 23:59:59", "distance", "3");
    push("13", "lang_id", "en", "timesale", "0", "repeat_type", "0", "expire_date", day(0), "distance", "3");

    // Only 01 and 10 are shown. 02, 03, 04, 05, 06, 08, 09 and 12 are deleted. 07 is kept because
    // its distance needs a fix, 11 because today is off, and 13, the en row, is neither shown nor
    // deleted.
    runService(app, "m01", "m10");
    assertEquals(List.of("07/ja/m07", "11/ja/m11", "13/en/m13"), rows());
  }

  @Test
  public void distanceFromTheLastFixDecides() {
    Application app = start(PushNotificationFlag.NOTIFICATION_ON);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(35.0);
    fix.setLongitude(135.0);
    fix.setTime(System.currentTimeMillis());
    // Gives the LocationManager a last known fix at 35.0, 135.0.
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    // Every row shares today's expiry and longitude 135.0, so only latitude and distance differ
    // between them.
    String[] today = {"timesale", "0", "repeat_type", "0", "expire_date", day(0), "lon", "135.0"};
    // 0: under 5 km, 1: under 10 km, 2: under 100 km; about 7, 12, 50 and 150 km north of the fix
    push("21", cat(today, "lat", "35.063", "distance", "0"));
    push("22", cat(today, "lat", "35.063", "distance", "1"));
    push("23", cat(today, "lat", "35.108", "distance", "1"));
    push("24", cat(today, "lat", "35.45", "distance", "2"));
    push("25", cat(today, "lat", "36.35", "distance", "2"));
    push("26", cat(today, "lat", "35.0", "distance", "9"));
    push("27", cat(weekly("1", "0"), "lat", "35.004", "lon", "135.0"));

    // At about 111 km per degree: 22 (7 km, limit 10) and 24 (50 km, limit 100) pass, while 21 (7
    // km, limit 5), 23 (12 km, limit 10) and 25 (150 km, limit 100) are kept. 26 is at the fix but
    // is kept because of distance code 9. 27, a weekly sale on for today, is 0.004 degrees away
    // (about 0.4 km), inside 5 km.
    runService(app, "m22", "m24", "m27");
    assertEquals(List.of("21/ja/m21", "23/ja/m23", "25/ja/m25", "26/ja/m26"), rows());
  }

  @Test
  public void withLocationOffTheRowsAreStillChecked() {
    Application app = start(PushNotificationFlag.NOTIFICATION_ON);
    // With location disabled there is no fix, yet a distance-3 row is still shown and deleted.
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
    push("31", "timesale", "0", "repeat_type", "0", "expire_date", day(0), "distance", "3");
    runService(app, "m31");
    assertEquals(List.of(), rows());
  }

  @Test
  public void aShownRowIsDeletedButNotTheRowsWhoseIdContainsIt() {
    Application app = start(PushNotificationFlag.NOTIFICATION_ON);
    // Ids 5 and 15 share the character "5". Only the shown row 5 is deleted, and 15, which is off
    // today, remains.
    push("5", "timesale", "0", "repeat_type", "0", "expire_date", day(0), "distance", "3");
    push("15", weekly("0", "3"));
    runService(app, "m5");
    assertEquals(List.of("15/ja/m15"), rows());
  }

  @Test
  public void theStoppedServiceGetsNoMoreLocationUpdates() {
    Application app = start(PushNotificationFlag.NOTIFICATION_ON);
    // Started with no receiver intent and, after start() emptied the table, with no rows, so it
    // stops on its own.
    ServiceController<LocationUpdateForNotificationService> service =
        Robolectric.buildService(LocationUpdateForNotificationService.class).create().startCommand(0, 1);
    StandIn.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
    // After destroy the LocationManager has no listeners left, so the service removed any
    // location-update registration it made.
    service.destroy();
    assertEquals(List.of(), shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .getLocationUpdateListeners());
  }
}
