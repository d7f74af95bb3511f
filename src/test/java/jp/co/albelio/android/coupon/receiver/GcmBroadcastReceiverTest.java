/*
 * Sends GCM-style ordered broadcasts to the app and checks what GcmBroadcastReceiver stores in the
 * notifications table and whether it starts LocationUpdateForNotificationService. start empties
 * the table and sets the push flag. push broadcasts and then idles the main looper so the receiver
 * has run. rows reads the table back in a fixed order. Rows are keyed by coupon id and language: a
 * repeat push replaces the message, and another language adds a row.
 */
package jp.co.albelio.android.coupon.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.albelio.android.coupon.service.LocationUpdateForNotificationService;
import jp.co.albelio.android.coupon.util.NotificationDbOpenHelper;
import jp.co.albelio.android.coupon.util.PushNotificationSettings;
import jp.co.albelio.android.coupon.util.PushNotificationSettings.PushNotificationFlag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push receipt: a GCM broadcast reaches GcmBroadcastReceiver through the manifest. The static
 * helpers are used by the other push tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

  /** Empties the notification DB (its helper is a singleton that outlives a test) and sets push. */
  public static Application start(PushNotificationFlag flag) {
    Application app = RuntimeEnvironment.getApplication();
    // A null where clause deletes every row.
    NotificationDbOpenHelper.getInstance(app).getWritableDatabase().delete("notifications", null, null);
    PushNotificationSettings.setPushNotification(app, flag);
    return app;
  }

  /** Sends a push for the coupon, as GCM does (ordered), with message "m" + id, lang "ja" and the given extras. */
  public static void push(String couponId, String... keyValues) {
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
        .putExtra("coupon_id", couponId).putExtra("message", "m" + couponId).putExtra("lang_id", "ja");
    // keyValues must come in key, value pairs. A later key overrides the defaults, so "message" or
    // "lang_id" can be replaced, and a null value makes that extra null.
    for (int i = 0; i < keyValues.length; i += 2) {
      intent.putExtra(keyValues[i], keyValues[i + 1]);
    }
    // Sent ordered, like a GCM delivery. The null permission means no receiver permission is
    // required.
    RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null);
    // Idling runs the receiver before the caller inspects rows or started services.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The stored rows as "couponId/language/message", in coupon id order. */
  public static List<String> rows() {
    List<String> rows = new ArrayList<>();
    // try-with-resources closes the cursor, and the order by makes the result comparable to a
    // List.of(...) literal.
    try (Cursor c = NotificationDbOpenHelper.getInstance(RuntimeEnvironment.getApplication())
        .getReadableDatabase().rawQuery(
            "select couponId, language, message from notifications order by couponId, language", null)) {
      while (c.moveToNext()) {
        rows.add(c.getString(0) + "/" + c.getString(1) + "/" + c.getString(2));
      }
    }
    return rows;
  }

  @Test
  public void pushIsStoredOncePerCouponAndLanguageAndStartsTheService() {
    Application app = start(PushNotificationFlag.NOTIFICATION_ON);
    // The timesale and distance extras are stored too, but rows() shows only id, language and
    // message.
    push("1300001001", "timesale", "0", "distance", "3");
    assertEquals(List.of("1300001001/ja/m1300001001"), rows());
    assertEquals(new ComponentName(app, LocationUpdateForNotificationService.class),
        shadowOf(app).getNextStartedService().getComponent());

    // The same coupon and language with a new message replaces the row text. A new language adds a
    // second row, and the rows sort en before ja.
    push("1300001001", "message", "again");
    push("1300001001", "lang_id", "en");
    assertEquals(List.of("1300001001/en/m1300001001", "1300001001/ja/again"), rows());
  }

  @Test
  public void aPushWithoutLanguageStoresNothingAndStillStartsTheService() {
    Application app = start(PushNotificationFlag.NOTIFICATION_ON);
    // A null lang_id overrides the default "ja". Without a language nothing is stored, but the
    // service still starts.
    push("1300003001", "lang_id", null);
    assertEquals(List.of(), rows());
    assertEquals(new ComponentName(app, LocationUpdateForNotificationService.class),
        shadowOf(app).getNextStartedService().getComponent());
  }

  @Test
  public void noExtrasStoreNothingAndARunningServiceIsNotStartedAgain() {
    Application app = start(PushNotificationFlag.NOTIFICATION_ON);
    // A bare broadcast with no extras stores nothing and starts no service.
    app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE"), null);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of(), rows());
    assertNull(shadowOf(app).getNextStartedService());

    // Listing the service as running makes the receiver skip starting it, while it still stores
    // the row.
    ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
    running.service = new ComponentName(app, LocationUpdateForNotificationService.class);
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setServices(Collections.singletonList(running));
    push("1300002001");
    assertEquals(List.of("1300002001/ja/m1300002001"), rows());
    assertNull(shadowOf(app).getNextStartedService());
  }
}
