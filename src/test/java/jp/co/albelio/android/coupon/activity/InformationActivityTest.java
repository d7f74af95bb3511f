/*
 * Robolectric tests of InformationActivity, driven through taps and dialog answers by the click
 * and answer helpers, which both pop the next started activity. The first test checks the labels
 * and that each button starts the right screen or mail intent. The second shows that mail needs a
 * yes, that the search tab follows the application's recorded last search screen, and that the
 * coupon badge follows myCoupon after a resume. State shared between the tests and the screen
 * lives on the AppBean application.
 */
package jp.co.albelio.android.coupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.BuildConfig;
import jp.co.albelio.android.coupon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The information screen: version, web pages, mails, licences, settings, tabs and badge.
 */
@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {

  /**
   * The running test application, cast so the second test can set lastCouponSearchActivity and
   * myCoupon before the screen reads them for its tabs and badge.
   */
  private final AppBean app = (AppBean) RuntimeEnvironment.getApplication();

  /**
   * Taps the view, then idles the main looper so work posted by the click runs, then pops the next
   * started intent. It returns null when the tap started nothing, as with the share button, which
   * only opens a confirmation.
   */
  private Intent click(Activity a, int id) {
    a.findViewById(id).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(a).getNextStartedActivity();
  }

  /**
   * Presses the given button of the most recent alert dialog and returns what that started, in the
   * same way as click.
   */
  private Intent answer(Activity a, int which) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(a).getNextStartedActivity();
  }

  private String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void informationOpensPagesMailsLicencesSettingsAndTabs() {
    // setupActivity takes the screen through create, start and resume, so the version label and
    // header are already filled in.
    InformationActivity info = Robolectric.setupActivity(InformationActivity.class);
    assertEquals(info.getString(R.string.label_version) + BuildConfig.VERSION_NAME,
        text(info, R.id.informationAppVersion));
    assertEquals(info.getString(R.string.label_information), text(info, R.id.HeaderPlainTitle));

    int[][] pages = {{R.id.informationButtonHowto, R.string.page_url_howto, R.string.info_menu_howto},
        {R.id.informationButtonRegulation, R.string.page_url_regulation, R.string.info_menu_regulation},
        {R.id.informationButtonPrivacy, R.string.page_url_privacy, R.string.info_menu_privacy}};
    // Each row holds the button id, the expected uri string resource and the expected title
    // resource. Every one of these buttons must start WebViewActivity with those two extras.
    for (int[] page : pages) {
      Intent web = click(info, page[0]);
      assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
      assertEquals(info.getString(page[1]), web.getStringExtra("uri"));
      assertEquals(info.getString(page[2]), web.getStringExtra(Intent.EXTRA_TITLE));
    }
    // After the pages have been opened the information screen is finishing, so the rest of the
    // test works on a freshly set-up instance.
    assertTrue(info.isFinishing());

    info = Robolectric.setupActivity(InformationActivity.class);
    // Tapping share starts nothing by itself; the mail intent comes only after the confirmation's
    // positive button.
    assertNull(click(info, R.id.informationButtonShare));
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(info.getString(R.string.cfm_start_mailer), shadowOf(confirm).getMessage().toString());
    Intent share = answer(info, DialogInterface.BUTTON_POSITIVE);
    assertEquals(Intent.ACTION_SENDTO, share.getAction());
    assertEquals("mailto:", share.getDataString());
    assertEquals("おすすめのクーポンアプリ", share.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("近くのお店のお得なクーポンを地図で探せるアプリです。ぜひ使ってみてください。\n\n"
        + "http://api-host.example/hcs/\n\n――\nこのメールはクーポンアプリから送信されました。",
        share.getStringExtra(Intent.EXTRA_TEXT));

    // The inquiry button goes through the same confirmation, and its mail differs from the share
    // mail in recipient, subject and body.
    click(info, R.id.informationButtonInquery);
    Intent inquiry = answer(info, DialogInterface.BUTTON_POSITIVE);
    assertEquals(Intent.ACTION_SENDTO, inquiry.getAction());
    assertEquals("mailto:support@api-host.example", inquiry.getDataString());
    assertEquals("お問い合わせ", inquiry.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("お問い合わせ内容をご記入ください。\n\n\n\n――\nこのメールはクーポンアプリから送信されました。",
        inquiry.getStringExtra(Intent.EXTRA_TEXT));

    Intent licences = click(info, R.id.informationButtonOpenSouceLicense);
    assertEquals(OpenSourceLicenseActivity.class.getName(), licences.getComponent().getClassName());
    // The licence screen is built from the returned intent. Its content root's first child is the
    // scroll container, and that container's first child is the text view holding the list.
    ViewGroup scroll = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(OpenSourceLicenseActivity.class,
        licences).setup().get().findViewById(android.R.id.content)).getChildAt(0);
    String shown = ((TextView) scroll.getChildAt(0)).getText().toString();
    // Each library name must be followed by a line break, so a name that appears only inside other
    // text would not pass.
    for (String lib : new String[] {"Apache HttpClient", "Android Support Library v4", "Picasso", "Twitter4J"}) {
      assertTrue(lib, shown.contains(lib + "\n"));
    }
    assertTrue(shown.contains("Apache License, Version 2.0"));
    assertEquals(SettingsActivity.class.getName(),
        click(info, R.id.informationButtonSettings).getComponent().getClassName());
    // Compare the second test, where a recorded last search screen makes this same tab open
    // CouponListActivity instead.
    assertEquals(CouponMapActivity.class.getName(),
        click(info, R.id.MenuButtonCouponSearch).getComponent().getClassName());
    assertEquals(MyCouponActivity.class.getName(),
        click(info, R.id.MenuButtonMyCoupon).getComponent().getClassName());
  }

  @Test
  public void mailNeedsYesAndTabsFollowLastSearchAndBadge() {
    // The CouponListActivity is only built, not set up; recording it as the last search screen is
    // what later sends the search tab to the list.
    app.lastCouponSearchActivity = Robolectric.buildActivity(CouponListActivity.class).get();
    ActivityController<InformationActivity> c = Robolectric.buildActivity(InformationActivity.class).setup();
    InformationActivity info = c.get();
    View badge = info.findViewById(R.id.MenuButtonMyCouponCount);
    // Before any entries are put in myCoupon, the count badge is invisible rather than showing
    // zero.
    assertEquals(View.INVISIBLE, badge.getVisibility());

    click(info, R.id.informationButtonShare);
    // Answering no starts nothing and closes the confirmation.
    assertNull(answer(info, DialogInterface.BUTTON_NEGATIVE));
    assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

    app.myCoupon.put("1300001001", "1300001001");
    app.myCoupon.put("1300002001", "1300002001");
    // Pausing and resuming lets the screen read myCoupon again, so the two entries then show as a
    // visible count of 2.
    c.pause().resume();
    assertEquals(View.VISIBLE, badge.getVisibility());
    assertEquals("2", text(info, R.id.MenuButtonMyCouponCount));
    assertEquals(CouponListActivity.class.getName(),
        click(info, R.id.MenuButtonCouponSearch).getComponent().getClassName());
  }
}
