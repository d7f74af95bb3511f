package jp.co.albelio.android.coupon;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import jp.co.albelio.android.coupon.service.ImageService;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Test helpers: the API stand-in (started once, reached over HTTP, since it may live in another
 * class loader) and waiting for the app's background work.
 */
public final class StandIn {

  private StandIn() {
  }

  /**
   * Starts the stand-in if needed, reloads its data and clears its log; and, as in a fresh
   * process, leaves no saved coupon (DbHelper keeps one database open across tests) and no image
   * in memory.
   */
  public static void reset() {
    StandInServer.ensureStarted();
    get("/standin/reset");
    fail(false);
    AppBean app = (AppBean) RuntimeEnvironment.getApplication();
    app.database.delete("coupons", null, null);
    app.myCoupon.clear();
    ImageService.smallImages.clear();
    ImageService.middleImages.clear();
  }

  /** Makes every API call answer 500 while on. */
  public static void fail(boolean on) {
    get("/standin/fail?on=" + (on ? 1 : 0));
  }

  /** The requests the stand-in received since the last reset, one a line. */
  public static String log() {
    return get("/standin/log");
  }

  public static String get(String path) {
    try {
      HttpURLConnection c =
          (HttpURLConnection) new URL("http://api-host.example" + path).openConnection();
      try (InputStream in = c.getInputStream()) {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Runs the main looper until the condition holds (background tasks included), at most 10 s. */
  public static void idleUntil(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not reached in 10 s");
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
