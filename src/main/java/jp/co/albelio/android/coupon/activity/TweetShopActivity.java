/*
 * Builds the text of a tweet for the coupon in appBean.tweetCoupon on a background task and shows
 * it for editing. The tweet button posts with a saved token when TwitterService has one; otherwise
 * it fetches a request token and opens the browser for authorisation. The browser returns to the
 * callback URI, handled by onNewIntent, which trades the verifier for an access token, saves it
 * and posts. statusStr and oAuthAuthorization carry state across that round trip and are saved in
 * the instance state.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.dto.TwitterStatus;
import jp.co.albelio.android.coupon.service.TwitterService;
import jp.co.albelio.android.coupon.task.TweetTask;
import jp.co.albelio.android.coupon.util.LogUtil;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;

public class TweetShopActivity extends Activity {
    private AppBean appBean;
    private CouponInfoDto coupon;
    private EditText eTweetBody;
    private Twitter twitter;
    private OAuthAuthorization oAuthAuthorization;
    private String statusStr;
    /**
     * Private preference file from which TwitterService builds a client and into which it saves
     * new tokens.
     */
    private SharedPreferences userPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tweet_shop);

		appBean = (AppBean)getApplication();

		userPrefs = this.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
		// Brought back when the screen was recreated while the browser authorised.
		if (savedInstanceState != null) {
			oAuthAuthorization = (OAuthAuthorization) savedInstanceState.getSerializable("oAuthAuthorization");
			statusStr = savedInstanceState.getString("statusStr");
		}
		coupon = appBean.tweetCoupon;
		// doInBackground turns any exception into null, which onPostExecute treats as failure: it
		// shows an error toast and closes the screen. context is set in doInBackground, which
		// always finishes before onPostExecute reads it.
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
			private Context context;
			@Override
			protected String doInBackground(String... params) {
				context = TweetShopActivity.this.getApplicationContext();
				try {
					return new TwitterStatus(context, coupon).createString();
				} catch (Exception e) {
					LogUtil.e(e);
				}
				return null;
			}
			@Override
			protected void onPostExecute(String result) {
				if (result == null) {
					Toast.makeText(context, context.getString(R.string.msg_bitly_error), Toast.LENGTH_LONG).show();
					TweetShopActivity.this.finish();
				} else {
					// Layout and listeners are wired only once the text exists, so the tweet
					// button does nothing until this point.
					eTweetBody = (EditText)findViewById(R.id.TweetShopTweetBody);

					setUpLayout();
					setUpNavigation();

					// The watcher was added in setUpNavigation just before this, so this setText
					// also fills the length counter with the initial length.
					eTweetBody.setText(result);
					eTweetBody.setSelection(0, eTweetBody.getText().length());
					// Selecting everything and then setting selection 0 leaves the cursor at the
					// start with nothing selected.
					eTweetBody.setSelection(0);
				}
			}
		};
		task.execute("");
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		// Only intents whose data starts with the callback URI used in onTwitterButtonClick are
		// handled; any other new intent is ignored.
		if (uri != null && uri.toString().startsWith("hiscoupon://oauth")) {
			final String verifier = uri.getQueryParameter("oauth_verifier");
			// The token is fetched off the main thread; the rest runs on it.
			new AsyncTask<Void, Void, AccessToken>() {
				@Override
				protected AccessToken doInBackground(Void... params) {
					try {
						// Relies on oAuthAuthorization and statusStr set by onTwitterButtonClick, kept
						// across a recreation by onSaveInstanceState.
						return oAuthAuthorization.getOAuthAccessToken(verifier);
					} catch (TwitterException e) {
						e.printStackTrace();
						// A null token leads to the error toast in onPostExecute, and no post is
						// attempted.
						return null;
					}
				}
				@Override
				protected void onPostExecute(AccessToken accessToken) {
					if (accessToken == null) {
						onTweetError();
						return;
					}
					twitter = TwitterService.getTwitterInstance(accessToken);
					// Saving the token lets later clicks skip the browser, because
					// getTwitterInstance(userPrefs) can then return a client.
					TwitterService.saveToken(userPrefs, accessToken);
					postTwitterStatus(statusStr);
				}
			}.execute();
		}
	}


	private void setUpNavigation() {
		// TwitterUpdate
		final Button bTweet = (Button)findViewById(R.id.TweetShopTweetButton);
		bTweet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onTwitterButtonClick();
			}
		});

		// 文字数カウント
		eTweetBody.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				TextView tCounter = (TextView)findViewById(R.id.TweetShopTextLengthCounter);
				// Counts UTF-16 chars via String.length(); it updates on every edit.
				int length = s.toString().length();
				tCounter.setText(String.valueOf(length));
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {}
		});
	}


	private void onTwitterButtonClick() {
		// Captured before authorisation starts so the text survives the browser round trip and can
		// be posted from onNewIntent.
		statusStr = eTweetBody.getText().toString();
		twitter = TwitterService.getTwitterInstance(userPrefs);
		if (twitter == null) {
			// TwitterOauth認証
            oAuthAuthorization = TwitterService.getOAuthAuthorization();
            // Cleared so that getOAuthRequestToken starts a fresh authorisation rather than
            // reusing an earlier token.
            oAuthAuthorization.setOAuthAccessToken(null);
			// The request token is fetched off the main thread; the browser opens on it.
			new AsyncTask<Void, Void, RequestToken>() {
				@Override
				protected RequestToken doInBackground(Void... params) {
					try {
						// The callback URI must match the prefix checked in onNewIntent, or the
						// verifier is never picked up.
						return oAuthAuthorization.getOAuthRequestToken("hiscoupon://oauth");
					} catch (TwitterException e) {
						return null;
					}
				}
				@Override
				protected void onPostExecute(RequestToken requestToken) {
					if (requestToken == null) {
						onTweetError();
						return;
					}
					String authUrl = requestToken.getAuthorizationURL();
					Intent callBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
					startActivity(callBrowser);
				}
			}.execute();
		} else {
			// Tweet
			postTwitterStatus(statusStr);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept for the callback in case the screen is recreated while the browser authorises.
		outState.putSerializable("oAuthAuthorization", oAuthAuthorization);
		outState.putString("statusStr", statusStr);
	}

	private void postTwitterStatus(String status) {
		// A new TweetTask is created for each post, bound to this activity.
		TweetTask task = new TweetTask(this);
		task.execute(status);
	}

	public void tweetCallback(Boolean status) {
		// On success the screen closes after a toast; on failure it stays open so the user can try
		// again.
		if (status) {
			Toast.makeText(this, R.string.msg_twitter_status_updated, Toast.LENGTH_LONG).show();
			finish();
		} else {
			onTweetError();
		}
	}


	private void setUpLayout() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.header_pline, (ViewGroup)findViewById(R.id.HeaderArea));
		((TextView)findViewById(R.id.HeaderPlainTitle)).setText(R.string.label_twitter);
	}

	private void onTweetError() {
		Toast.makeText(this, R.string.msg_twitter_status_update_failed, Toast.LENGTH_LONG).show();
	}

	public void deleteToken()
	{
		// Clears the stored credentials through TwitterService, so the next tweet click starts
		// authorisation again.
		TwitterService.resetInstance(userPrefs);
	}

	public Twitter getTwitter() {
		return twitter;
	}

}
