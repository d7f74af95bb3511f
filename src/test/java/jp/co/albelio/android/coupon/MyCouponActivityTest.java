/*
 * Tests the My Coupons screen. Two coupons are saved from the 東京都 list and their expiry is
 * rewritten in the database. Opening the screen must list only the one that ended an hour ago, and
 * delete the one 25 hours past with its files and without a release call. Tapping a row opens
 * CouponViewActivity with its id and finishes the list. Once the remaining coupon is also more
 * than a day past, the screen shows its empty message, hides the badge and leaves myCoupon empty.
 */
package jp.co.albelio.android.coupon;

import static jp.co.albelio.android.coupon.ShopDetailActivityTest.openList;
import static jp.co.albelio.android.coupon.ShopDetailActivityTest.openRow;
import static jp.co.albelio.android.coupon.ShopDetailActivityTest.saveCoupon;
import static jp.co.albelio.android.coupon.ShopDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import jp.co.albelio.android.coupon.activity.CouponListActivity;
import jp.co.albelio.android.coupon.activity.CouponViewActivity;
import jp.co.albelio.android.coupon.activity.MyCouponActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * My Coupons (job 12): the saved coupons with their stored thumbnails, those a day past expiry deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class MyCouponActivityTest {

  private AppBean app;

  @Before
  public void setUp() {
    StandIn.reset();
    app = (AppBean) RuntimeEnvironment.getApplication();
  }

  /** Lets the saved coupon have ended the given hours ago. */
  private void endedHoursAgo(String couponId, int hours) {
    ContentValues values = new ContentValues();
    // The 3600000L literal makes the product a long, so large hour counts do not overflow int;
    // e.g. 25 gives a moment one day and one hour ago, written in the default time zone.
    values.put("couponExpireDate", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        .format(new Date(System.currentTimeMillis() - hours * 3600000L)));
    // Writes straight to the coupons table, so the screen's next setup sees the new expiry.
    app.database.update("coupons", values, "couponId = ?", new String[] {couponId});
  }

  @Test
  public void listsSavedCouponsDeletesOnesADayPastExpiryAndOpensARow() {
    CouponListActivity list = openList("東京都");
    saveCoupon(openRow(list, 0).get());
    saveCoupon(openRow(list, 1).get());
    // One hour past expiry is kept and 25 hours past is removed, placing the cut-off between them
    // at more than a day.
    endedHoursAgo("1300001001", 1);
    endedHoursAgo("1300002001", 25);

    MyCouponActivity my = Robolectric.buildActivity(MyCouponActivity.class).setup().get();
    ListView rows = my.findViewById(R.id.MyCouponList);
    assertEquals(1, rows.getAdapter().getCount());
    ImageView thumb = rows.getChildAt(0).findViewById(R.id.couponListMainPhoto);
    // The thumbnail comes from the stored file, checked through its 16-pixel bitmap width.
    assertEquals(16, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
    assertEquals("1", text(my, R.id.MenuButtonMyCouponCount));
    assertNull(app.getCouponByCouponId("1300002001"));
    String[] files = my.fileList();
    Arrays.sort(files);
    // Only the kept coupon's two images remain; sorting makes the comparison independent of
    // fileList order.
    assertEquals(Arrays.asList("ramen_m.png", "ramen_s.png"), Arrays.asList(files));
    // Deleting for expiry sends no release request, unlike a delete the user confirms.
    assertFalse(StandIn.log().contains("release=1"));

    shadowOf(rows).performItemClick(0);
    Intent next = shadowOf(my).getNextStartedActivity();
    assertEquals(CouponViewActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("1300001001", next.getStringExtra(CouponViewActivity.BUNDLE_KEY_COUPON_ID));
    assertTrue(my.isFinishing());

    endedHoursAgo("1300001001", 25);
    MyCouponActivity empty = Robolectric.buildActivity(MyCouponActivity.class).setup().get();
    assertEquals(View.VISIBLE, empty.findViewById(R.id.MyCouponEmptyMsg).getVisibility());
    // INVISIBLE rather than GONE, so the badge keeps its place in the layout.
    assertEquals(View.INVISIBLE, empty.findViewById(R.id.MenuButtonMyCouponCount).getVisibility());
    assertTrue(app.myCoupon.isEmpty());
  }
}
