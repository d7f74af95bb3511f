/*
 * Checks WebViewActivity with and without extras. Opened from InformationActivity's privacy
 * button, it loads the privacy page, shows its title, and its information menu button opens
 * InformationActivity again. Built with no extras, it loads nothing and uses the information label
 * as its title.
 */
package jp.co.albelio.android.coupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import jp.co.albelio.android.coupon.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The web page screen: the uri and title extras, or its defaults without them.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

  @Test
  public void webViewLoadsUriAndTitleOrKeepsDefaults() {
    InformationActivity info = Robolectric.setupActivity(InformationActivity.class);
    info.findViewById(R.id.informationButtonPrivacy).performClick();
    // The intent comes from the real button handler, so the extras InformationActivity puts on it
    // are what get checked.
    Intent intent = shadowOf(info).getNextStartedActivity();
    WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    assertEquals("http://api-host.example/hcs/privacy.html",
        shadowOf((WebView) web.findViewById(R.id.WebView)).getLastLoadedUrl());
    assertEquals("プライバシーポリシー", ((TextView) web.findViewById(R.id.HeaderPlainTitle)).getText().toString());
    web.findViewById(R.id.MenuButtonInformation).performClick();
    // Runs whatever the menu click posted before the started activity is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(InformationActivity.class.getName(),
        shadowOf(web).getNextStartedActivity().getComponent().getClassName());

    web = Robolectric.setupActivity(WebViewActivity.class);
    // A null last URL means no page was loaded.
    assertNull(shadowOf((WebView) web.findViewById(R.id.WebView)).getLastLoadedUrl());
    assertEquals(web.getString(R.string.label_information),
        ((TextView) web.findViewById(R.id.HeaderPlainTitle)).getText().toString());
  }
}
