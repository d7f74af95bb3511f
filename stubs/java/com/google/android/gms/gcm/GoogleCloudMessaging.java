// Stand-in for Google Cloud Messaging (GoogleCloudMessaging): register() answers at once, without
// network, with a registration id made from the app's package name and the sender ids.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
  private final Context context;

  private GoogleCloudMessaging(Context context) {
    this.context = context;
  }

  public static GoogleCloudMessaging getInstance(Context context) {
    return new GoogleCloudMessaging(context);
  }

  /** Declares IOException as the real call does (SplashActivity catches it); this one never throws. */
  public String register(String... senderIds) throws IOException {
    return "standin-" + context.getPackageName() + "-" + String.join(",", senderIds);
  }
}
