/*
 * Drives SplashActivity's private startCouponMapActivity through reflection to check how surveys
 * are handled. With no saved answers it starts the survey for a result. With saved answers it
 * uploads them and opens either the map or, for a non-empty coupon_id, the shop detail screen.
 * Each test resets StandIn and starts a fresh activity, so the request log holds only that test's
 * uploads. drainTasks waits for background uploads to finish, and opened lets delayed posts run
 * before the next started screen is read.
 */
package jp.co.albelio.android.coupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.albelio.android.coupon.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Behind the licence check: SplashActivity's survey start, survey upload and the screen it opens
 * next, reached by calling its own methods on an instance whose licence dialog stays open.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashSurveyTest {

  /**
   * Request-line prefix shared by every expected log entry; the form body follows it.
   */
  private static final String POST = "POST /hcs/api/questionnaireRegist ";

  private SplashActivity splash;
  private SharedPreferences prefs;

  @Before
  public void startSplash() {
    StandIn.reset();
    splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    prefs = PreferenceManager.getDefaultSharedPreferences(splash);
  }

  /**
   * The method is private, so reflection is needed. Anything it throws arrives wrapped in an
   * InvocationTargetException.
   */
  private void startCouponMapActivity(Bundle extras) throws Exception {
    Method m = SplashActivity.class.getDeclaredMethod("startCouponMapActivity", Bundle.class);
    m.setAccessible(true);
    m.invoke(splash, extras);
  }

  /** Waits until the AsyncTasks started so far have run their background part. */
  private static void drainTasks() throws InterruptedException {
    // SERIAL_EXECUTOR runs tasks one at a time in the order they were submitted. When this latch
    // counts down, every task queued before it has finished its background work. The main looper
    // is then idled so their post-execute steps run too.
    CountDownLatch done = new CountDownLatch(1);
    AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
    // Fails instead of hanging if an earlier task does not finish within 10 seconds.
    assertTrue(done.await(10, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent opened() {
    // Advancing the main looper by 500 ms runs anything posted with a delay up to that long. A
    // return of null means no screen was started.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    return shadowOf(splash).getNextStartedActivity();
  }

  @Test
  public void surveyOpensWhileUnansweredThenItsAnswersAreUploadedAndTheMapOpens() throws Exception {
    startCouponMapActivity(null);
    // With no saved answers, the first call starts SurveyActivity for a result with request code
    // 12345.
    ShadowActivity.IntentForResult forResult = shadowOf(splash).getNextStartedActivityForResult();
    assertEquals(SurveyActivity.class.getName(), forResult.intent.getComponent().getClassName());
    assertEquals(12345, forResult.requestCode);
    // The same start is also recorded in the plain started-activity queue. Taking it out here
    // keeps opened() from returning the survey intent later.
    shadowOf(splash).getNextStartedActivity();

    // A cancelled survey result leaves the splash without opening a next screen.
    shadowOf(splash).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
    assertNull(opened());

    // A real SurveyActivity is built from the same intent and submitted untouched. Its result code
    // is what the splash receives, and the upload carries q1=0 and q2=0.
    SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, forResult.intent).setup().get();
    survey.findViewById(jp.co.albelio.android.coupon.R.id.survey_button_submit).performClick();
    shadowOf(splash).receiveResult(forResult.intent, shadowOf(survey).getResultCode(), null);
    // A successful upload writes "1" under survey_resisted. Waiting on that key ensures the
    // preference is written before the checks below.
    StandIn.idleUntil(() -> "1".equals(prefs.getString("survey_resisted", "0")));
    assertEquals(POST + "appType=1&q1=0&q2=0&q3=3&q4=8&q5=4\n", StandIn.log());
    assertEquals(CouponMapActivity.class.getName(), opened().getComponent().getClassName());
    assertTrue(splash.isFinishing());
  }

  @Test
  public void failedUploadIsRetriedRegisteredOneIsNotAndCouponIdOpensShopDetail() throws Exception {
    // Only answers 1 and 2 are stored, so no survey opens. The expected body at the end shows the
    // q3 to q5 values that are sent without them.
    prefs.edit().putString("survey_answered", "1").putString("survey_answer1", "1")
        .putString("survey_answer2", "13").commit();
    // While StandIn fails, the upload fails and survey_resisted stays "0", but the next screen
    // still opens.
    StandIn.fail(true);
    Bundle deepLink = new Bundle();
    deepLink.putString("coupon_id", "1300001001");
    startCouponMapActivity(deepLink);
    drainTasks();
    assertEquals("0", prefs.getString("survey_resisted", "0"));
    // A non-empty coupon_id opens ShopDetailActivity and passes the id along.
    Intent detail = opened();
    assertEquals(ShopDetailActivity.class.getName(), detail.getComponent().getClassName());
    assertEquals("1300001001", detail.getStringExtra("coupon_id"));

    StandIn.fail(false);
    // An empty coupon_id falls back to the map, the same as no extras.
    deepLink.putString("coupon_id", "");
    startCouponMapActivity(deepLink);
    drainTasks();
    assertEquals("1", prefs.getString("survey_resisted", "0"));
    assertEquals(CouponMapActivity.class.getName(), opened().getComponent().getClassName());
    // The survey is already registered here, so this call opens the map, and the final log check
    // shows it uploaded nothing.
    startCouponMapActivity(null);
    drainTasks();
    assertEquals(CouponMapActivity.class.getName(), opened().getComponent().getClassName());
    String body = "appType=1&q1=1&q2=13&q3=3&q4=8&q5=4\n";
    // The two identical bodies are the failed attempt and the successful retry; the third call
    // adds none.
    assertEquals(POST + body + POST + body, StandIn.log());
  }
}
