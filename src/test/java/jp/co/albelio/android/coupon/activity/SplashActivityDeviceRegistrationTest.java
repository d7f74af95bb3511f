/*
 * Calls SplashActivity's private push-registration method by reflection and checks that it sends
 * exactly one device-registration POST. The activity starts with push turned on, and its licence
 * dialog must be showing. The test then polls StandIn's request log until a request appears and
 * compares the whole log text.
 */
package jp.co.albelio.android.coupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import java.lang.reflect.Method;

import jp.co.albelio.android.coupon.StandIn;
import jp.co.albelio.android.coupon.util.PushNotificationSettings;
import jp.co.albelio.android.coupon.util.PushNotificationSettings.PushNotificationFlag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Device registration behind the licence check: SplashActivity's own startPushNotificationService,
 * called on the started launcher (whose licence dialog stays up), registers with GCM and posts the
 * token to the API.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityDeviceRegistrationTest {

  @Test
  public void registrationPostsTheGcmTokenToTheApi() throws Exception {
    StandIn.reset();
    Application app = RuntimeEnvironment.getApplication();
    // Push is turned on before the activity starts, and the expected body ends with
    // notification_flag=1 under this setting.
    PushNotificationSettings.setPushNotification(app, PushNotificationFlag.NOTIFICATION_ON);
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

    // Reflection reaches the method even though it is private, so it runs while the licence dialog
    // is still open.
    Method register = SplashActivity.class.getDeclaredMethod("startPushNotificationService");
    register.setAccessible(true);
    register.invoke(splash);
    // Waits until at least one request is logged. The exact-match assertion below then also shows
    // that no second request was logged.
    StandIn.idleUntil(() -> !StandIn.log().isEmpty());
    // The expected device token is built from the app's package name and the sender id. os_version
    // follows the SDK level the test runs on.
    assertEquals("POST /api/registDevice application_type=1&stage_type=9&device_type=2&os_version="
        + Build.VERSION.SDK_INT + "&device_token=standin-" + app.getPackageName()
        + "-YOUR_GCM_SENDER_ID&lang_id=ja&notification_flag=1\n", StandIn.log());
  }
}
