/*
 * Exercises the saved-coupon screen against the StandIn test server. A coupon saved through the
 * shop detail screen is opened by its id and shows its code, discount and countdown; a pause and
 * resume keep one countdown, and the stop ends it. Deleting it removes its row, its image file and
 * the My Coupon badge, returns one unit of stock at the API and moves to My Coupons. An unknown id
 * shows an error and closes the screen. setUp resets StandIn before each test so every test starts
 * from the same server state.
 */
package jp.co.albelio.android.coupon;

import static jp.co.albelio.android.coupon.ShopDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.maps.MapView;

import java.util.Arrays;

import jp.co.albelio.android.coupon.activity.CouponViewActivity;
import jp.co.albelio.android.coupon.activity.MyCouponActivity;
import jp.co.albelio.android.coupon.activity.ShopDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * A saved coupon (job 11): shown by its id, deleted with its files, released at the API.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponViewActivityTest {

  private AppBean app;

  @Before
  public void setUp() {
    StandIn.reset();
    app = (AppBean) RuntimeEnvironment.getApplication();
  }

  /**
   * setup() runs create, start and resume, so the returned activity is already on screen.
   */
  private static ActivityController<CouponViewActivity> open(String couponId) {
    return Robolectric.buildActivity(CouponViewActivity.class,
        new Intent().putExtra(CouponViewActivity.BUNDLE_KEY_COUPON_ID, couponId)).setup();
  }

  @Test
  public void deleteRemovesRowFilesAndBadgeAndReleasesThenOpensMyCoupons() throws Exception {
    // saved from the coupon_id link: no thumbnail in memory, so only the middle image is stored
    ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class,
        new Intent().putExtra("coupon_id", "1300002001")).setup().get();
    StandIn.idleUntil(() -> text(detail, R.id.shopDetailName).length() > 0);
    ShopDetailActivityTest.saveCoupon(detail);
    // The files directory holds this single file, which the delete must remove.
    assertEquals(Arrays.asList("camera_m.png"), Arrays.asList(detail.fileList()));
    // Before the release the API reports 4 remaining; the release at the end is checked by this
    // count rising to 5.
    assertTrue(StandIn.get("/api/coupon?shopid=1300002").contains("<couponRemainCount>4<"));

    ActivityController<CouponViewActivity> shown = open("1300002001");
    CouponViewActivity view = shown.get();
    assertEquals("クーポンコード：C002", text(view, R.id.couponViewCouponCode));
    assertEquals("500円引き", text(view, R.id.couponViewCouponDiscount));
    assertEquals("残り時間", text(view, R.id.couponViewLabelExpire));
    // Remaining time shows as hh:mm:ss, so only its shape is checked, since the value changes
    // every second.
    assertTrue(text(view, R.id.couponViewExpire).matches("\\d\\d:\\d\\d:\\d\\d"));
    assertEquals(View.GONE, view.findViewById(R.id.couponViewCommentRow).getVisibility());
    assertEquals(17, ((MapView) view.findViewById(R.id.couponViewMap)).getZoomLevel());
    // The badge counts the one saved coupon.
    assertEquals("1", text(view, R.id.MenuButtonMyCouponCount));

    // a pause and resume leave one countdown, and the stop ends it
    shown.pause().resume().pause().stop();
    // The text is read, just over one tick of time passes and the looper is idled again; unchanged
    // text means no tick is still scheduled, which a second countdown left by the extra resume
    // would break.
    shadowOf(Looper.getMainLooper()).idle();
    String stopped = text(view, R.id.couponViewExpire);
    Thread.sleep(1100);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(stopped, text(view, R.id.couponViewExpire));
    // Brings the screen back to resumed before the delete button is pressed.
    shown.start().resume();

    view.findViewById(R.id.couponViewButtonDelete).performClick();
    assertEquals("このクーポンを削除しますか？", shadowOf(ShopDetailActivityTest.latestDialog()).getMessage().toString());
    // Confirms the dialog; idling then runs the delete work posted to the main looper.
    ShopDetailActivityTest.latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(app.getCouponByCouponId("1300002001"));
    assertTrue(app.myCoupon.isEmpty());
    assertEquals(0, view.fileList().length);
    assertEquals("クーポンを削除しました。", ShadowToast.getTextOfLatestToast());
    assertEquals(MyCouponActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    assertTrue(view.isFinishing());
    // The release request runs in the background, so the test waits until the StandIn log shows
    // the couponRegist call with release=1 for this shop and coupon.
    StandIn.idleUntil(() -> StandIn.log().contains("GET /api/couponRegist?shop=1300002&coupon=1300002001&release=1&"));
    assertTrue(StandIn.get("/api/coupon?shopid=1300002").contains("<couponRemainCount>5<"));
  }

  @Test
  public void unknownIdShowsMessageAndCloses() {
    // 9999999001 is an id that was never saved.
    CouponViewActivity view = open("9999999001").get();
    assertEquals("クーポンを読み込めませんでした。", ShadowToast.getTextOfLatestToast());
    assertTrue(view.isFinishing());
  }
}
