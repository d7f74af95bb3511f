/*
 * Robolectric test that the settings checkbox mirrors the stored push flag and writes it back,
 * using start, push and rows from GcmBroadcastReceiverTest. It shows that pushes, the location
 * service and the stored rows behave differently once the flag has been turned off.
 */
package jp.co.albelio.android.coupon.activity;

import static jp.co.albelio.android.coupon.receiver.GcmBroadcastReceiverTest.push;
import static jp.co.albelio.android.coupon.receiver.GcmBroadcastReceiverTest.rows;
import static jp.co.albelio.android.coupon.receiver.GcmBroadcastReceiverTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.CheckBox;

import java.util.List;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.service.LocationUpdateForNotificationService;
import jp.co.albelio.android.coupon.util.PushNotificationSettings;
import jp.co.albelio.android.coupon.util.PushNotificationSettings.PushNotificationFlag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Push setting: the checkbox shows and stores the flag; the receiver and the service follow it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  @Test
  public void checkboxStoresPushOnOrOffAndPushesFollowIt() {
    // start receives the on flag, and the application it returns is used for the service and
    // notification checks.
    Application app = start(PushNotificationFlag.NOTIFICATION_ON);
    push("1300001001", "timesale", "0", "distance", "3");
    // With the flag on, the first push starts a service.
    assertNotNull(shadowOf(app).getNextStartedService());

    CheckBox box = (CheckBox) Robolectric.buildActivity(SettingsActivity.class).setup().get()
        .findViewById(R.id.checkBoxReceivePushNotification);
    // The box comes up checked because the stored flag is on. One tap turns it off and stores
    // NOTIFICATION_OFF at once, without leaving the screen.
    assertTrue(box.isChecked());
    box.performClick();
    assertEquals(PushNotificationFlag.NOTIFICATION_OFF, PushNotificationSettings.getPushNotification(app));

    push("1300002001", "timesale", "0", "distance", "3");
    // With the flag off, the second push starts no service.
    assertNull(shadowOf(app).getNextStartedService());
    // Starting the location service directly, with flags 0 and start id 1, still posts no
    // notification while the flag is off.
    Robolectric.buildService(LocationUpdateForNotificationService.class).create().startCommand(0, 1);
    assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    // Only the row carrying the first push's id exists; the push sent while off added none.
    assertEquals(List.of("1300001001/ja/m1300001001"), rows());

    box.performClick();
    // A second tap stores the on flag again.
    assertEquals(PushNotificationFlag.NOTIFICATION_ON, PushNotificationSettings.getPushNotification(app));
  }
}
