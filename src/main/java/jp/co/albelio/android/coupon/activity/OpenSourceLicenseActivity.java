/*
 * Shows the open-source licence notices as one scrollable block of plain text, built in code with
 * no layout file.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * オープンソースライセンス: the libraries the app ships and their licences.
 */
public class OpenSourceLicenseActivity extends Activity {

  private static final String APACHE_2 =
      "Apache License, Version 2.0\nhttp://www.apache.org/licenses/LICENSE-2.0\n\n";

  private static final String LICENSES =
      "Apache HttpClient\nCopyright The Apache Software Foundation\n" + APACHE_2
      + "Android Support Library v4\nCopyright The Android Open Source Project\n" + APACHE_2
      + "Picasso\nCopyright Square, Inc.\n" + APACHE_2
      + "Twitter4J\nCopyright Yusuke Yamamoto\n" + APACHE_2;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TextView text = new TextView(this);
    text.setPadding(16, 16, 16, 16);
    text.setText(LICENSES);
    // The text sits inside a ScrollView so that the whole list can be scrolled when it is taller
    // than the screen.
    ScrollView scroll = new ScrollView(this);
    scroll.addView(text);
    setContentView(scroll);
  }
}
