/*
 * Builds SplashActivity on the test application and checks that the first dialog it shows is the
 * licence-expiry dialog, and that its OK button turns push notifications on and finishes the
 * splash. The printed lines report AppBean's database path, saved-coupon count and app version for
 * whoever runs the test; nothing asserts them.
 */
package jp.co.albelio.android.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import jp.co.albelio.android.coupon.activity.SplashActivity;
import jp.co.albelio.android.coupon.util.PushNotificationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start: AppBean and the launcher, whose licence dialog is what the start shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

  @Test
  public void startShowsLicenceDialogAndOkTurnsPushOn() {
    AppBean app = (AppBean) RuntimeEnvironment.getApplication();
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    String title = shadowOf(dialog).getTitle().toString();
    String message = shadowOf(dialog).getMessage().toString();
    System.out.println("AppBean: database " + app.database.getPath() + ", saved coupons "
        + app.myCoupon.size() + ", version \"" + app.getAppVersion() + "\"");
    System.out.println("SplashActivity shows: " + title + " / " + message);
    assertEquals("ライセンス有効期限", title);
    assertTrue(message.startsWith("ライセンスの有効期限が切れています"));

    // After OK, the looper is idled so anything the handler posted has run before the push setting
    // and the finishing state are read.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(PushNotificationSettings.PushNotificationFlag.NOTIFICATION_ON,
        PushNotificationSettings.getPushNotification(splash));
    assertTrue(splash.isFinishing());
  }
}
