/*
 * Exercises TweetShopActivity against StandIn. It covers the prefilled text and its live length
 * counter, the OAuth flow from the button to the browser to the callback intent, the token pair
 * saved in user_prefs, and failure handling. setUp resets the request log, the cached Twitter
 * client and the coupon to tweet. tearDown turns StandIn's 401 and failure modes back off so they
 * do not carry into later tests. The helpers wait for visible signs (counter text, a toast, a
 * started browser) because the work ends after the click returns.
 */
package jp.co.albelio.android.coupon.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.StandIn;
import jp.co.albelio.android.coupon.service.ApiCouponService;
import jp.co.albelio.android.coupon.service.TwitterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The tweet screen: its text and counter, the OAuth flow through the browser and the callback,
 * the saved token, and the failures (the Twitter stand-in answers twitter4j).
 */
@RunWith(RobolectricTestRunner.class)
public class TweetShopActivityTest {

  /**
   * The text the screen builds from the coupon loaded in setUp; the counter is checked against its
   * length.
   */
  private static final String TEXT = "【新宿ラーメン本舗】大盛り無料 http://api-host.example/hcs/";

  /**
   * Holds the twitter_token and twitter_token_secret entries. Tests seed it directly and read it
   * back.
   */
  private SharedPreferences prefs;

  @Before
  public void setUp() {
    StandIn.reset();
    AppBean app = (AppBean) RuntimeEnvironment.getApplication();
    prefs = app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    // the client twitter4j builds is kept in a static field across tests
    TwitterService.resetInstance(prefs);
    // The screen's text comes from this AppBean field, so it must be set before open().
    app.tweetCoupon = ApiCouponService.getCoupon("1300001");
  }

  @After
  public void tearDown() {
    // Both switches persist in StandIn beyond one test. They are reset here even when an assertion
    // has failed.
    StandIn.get("/standin/twitter401?on=0");
    StandIn.fail(false);
  }

  /** Opens the screen and waits for its text. */
  private static ActivityController<TweetShopActivity> open() {
    ActivityController<TweetShopActivity> c = Robolectric.buildActivity(TweetShopActivity.class).setup();
    TextView counter = c.get().findViewById(R.id.TweetShopTextLengthCounter);
    // The counter fills in only once the text is set, so a non-empty counter means the screen is
    // ready.
    StandIn.idleUntil(() -> counter.length() > 0);
    return c;
  }

  private static void tweet(TweetShopActivity t) {
    // Resets toasts first so the wait sees only the toast from this tap.
    ShadowToast.reset();
    t.findViewById(R.id.TweetShopTweetButton).performClick();
    StandIn.idleUntil(() -> ShadowToast.shownToastCount() > 0);
  }

  /** Taps the button without a token and waits for the browser. */
  private static void authorise(TweetShopActivity t) {
    t.findViewById(R.id.TweetShopTweetButton).performClick();
    // Peeking leaves the intent queued for the check below. The browser URL must carry the request
    // token StandIn returned.
    StandIn.idleUntil(() -> shadowOf(t).peekNextStartedActivity() != null);
    assertEquals("http://api.twitter.com/oauth/authorize?oauth_token=request-token",
        shadowOf(t).getNextStartedActivity().getDataString());
  }

  @Test
  public void withoutTokenTheButtonAuthorisesInTheBrowserAndTheCallbackPosts() {
    ActivityController<TweetShopActivity> c = open();
    TweetShopActivity t = c.get();
    EditText body = t.findViewById(R.id.TweetShopTweetBody);
    TextView counter = t.findViewById(R.id.TweetShopTextLengthCounter);
    assertEquals(TEXT, body.getText().toString());
    // The counter shows the character count and follows edits: appending one character raises it
    // by one.
    assertEquals(String.valueOf(TEXT.length()), counter.getText().toString());
    body.append("!");
    assertEquals(String.valueOf(TEXT.length() + 1), counter.getText().toString());

    authorise(t);

    // The browser's redirect arrives as a new intent. Its oauth_token matches the request token,
    // and the verifier is exchanged for the access token.
    c.newIntent(new Intent(Intent.ACTION_VIEW,
        Uri.parse("hiscoupon://oauth?oauth_token=request-token&oauth_verifier=verifier-1")));
    // Finishing marks a completed post; the success toast and the saved token pair are checked
    // after it.
    StandIn.idleUntil(t::isFinishing);
    assertEquals(t.getString(R.string.msg_twitter_status_updated), ShadowToast.getTextOfLatestToast());
    assertEquals("access-token", prefs.getString("twitter_token", ""));
    assertEquals("access-secret", prefs.getString("twitter_token_secret", ""));
    // Request bodies are form-encoded, so the log is decoded before it is matched against Japanese
    // text and a URL.
    String log = URLDecoder.decode(StandIn.log(), StandardCharsets.UTF_8);
    assertTrue(log, log.contains("POST /oauth/request_token oauth_callback=hiscoupon://oauth\n"));
    assertTrue(log, log.contains("POST /oauth/access_token oauth_verifier=verifier-1\n"));
    // The posted status is the edited text, trailing "!" included, followed by further parameters.
    assertTrue(log, log.contains("POST /1.1/statuses/update.json status=" + TEXT + "!&"));
  }

  @Test
  public void theCallbackPostsAfterTheScreenWasRecreatedWhileTheBrowserAuthorised() {
    ActivityController<TweetShopActivity> c = open();
    authorise(c.get());
    // The post still succeeds after recreate. The state needed to complete the callback is
    // therefore not held only by the first instance.
    c.recreate();
    c.newIntent(new Intent(Intent.ACTION_VIEW,
        Uri.parse("hiscoupon://oauth?oauth_token=request-token&oauth_verifier=verifier-2")));
    // c.get() is evaluated after recreate, so the wait watches the new instance.
    StandIn.idleUntil(c.get()::isFinishing);
    String log = URLDecoder.decode(StandIn.log(), StandardCharsets.UTF_8);
    assertTrue(log, log.contains("POST /1.1/statuses/update.json status=" + TEXT + "&"));
  }

  @Test
  public void savedTokenPostsAtOnceFailuresShowTheirToastAndA401DropsTheToken() {
    // With a saved token the button posts at once with no /oauth/ request, as the log check below
    // shows.
    prefs.edit().putString("twitter_token", "saved-token").putString("twitter_token_secret", "saved-secret")
        .commit();
    TweetShopActivity t = open().get();
    String failed = t.getString(R.string.msg_twitter_status_update_failed);

    // A plain failure shows the failure toast, keeps the screen open and keeps the saved token.
    StandIn.fail(true);
    tweet(t);
    assertEquals(failed, ShadowToast.getTextOfLatestToast());
    assertFalse(t.isFinishing());
    assertEquals("saved-token", prefs.getString("twitter_token", ""));
    String log = StandIn.log();
    assertTrue(log, log.contains("POST /1.1/statuses/update.json status=") && !log.contains("/oauth/"));

    StandIn.fail(false);
    // A 401 answer also shows the failure toast, but it clears the saved token, so the next tap
    // starts authorisation.
    StandIn.get("/standin/twitter401?on=1");
    tweet(t);
    assertEquals(failed, ShadowToast.getTextOfLatestToast());
    assertEquals("", prefs.getString("twitter_token", ""));

    // no token left: the button asks for a request token, which fails as well
    StandIn.fail(true);
    tweet(t);
    assertEquals(failed, ShadowToast.getTextOfLatestToast());
    // Because the request-token call failed, no browser is opened.
    assertNull(shadowOf(t).getNextStartedActivity());
    assertTrue(StandIn.log().contains("POST /oauth/request_token"));
  }
}
