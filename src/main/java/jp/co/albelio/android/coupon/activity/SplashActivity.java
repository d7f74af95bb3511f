/*
 * Runs the launch screen: a license-expiry check either blocks the app with a dialog or lets
 * startup continue. When startup continues, it asks once for push-notification consent, registers
 * a GCM token, posts the token to a server, starts the location service, and then routes to the
 * survey, the coupon map or a shop detail screen. Default SharedPreferences hold the state shared
 * across launches: the survey answers, whether they were answered, and whether they were uploaded.
 * Network work runs in AsyncTasks, and navigation waits 500 ms on a main-thread Handler.
 */
package jp.co.albelio.android.coupon.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.service.LocationUpdateForNotificationService;
import jp.co.albelio.android.coupon.util.PushNotificationSettings;

/**
 * スプラッシュクラス
 */
@SuppressLint("DefaultLocale")
public class SplashActivity extends Activity {

	private final String TAG = SplashActivity.class.getSimpleName();

	private static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID"; // Google Projectのナンバー
	/**
	 * Passed to the Play Services error dialog; onActivityResult only handles 12345, so a result
	 * with this code passes through the switch with no action.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private Context context;
	private SharedPreferences mSharedPref;
	private GoogleCloudMessaging gcm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		// カプセルを取り出す
		Intent intent = getIntent();
		// Extras may be null when the activity is launched without them; startCouponMapActivity
		// checks for that before reading coupon_id.
		final Bundle extras = intent.getExtras();
		// Must be loaded before any call to startCouponMapActivity, which reads the survey flags
		// from it.
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Stays false if parsing throws, so a parse failure lets startup continue normally.
		boolean lIsExpired = false;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
			Date now = new Date();
			lIsExpired = now.after(dateFormat.parse("2016/04/01"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// When this branch is taken, the only exit is OK, which switches notifications on and
		// finishes; no service starts and no other screen opens.
		if( "product".equals("free") == false && lIsExpired ) { // 2016/04/01
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashActivity.this);
			// A non-cancelable dialog cannot be dismissed with Back, so the user must press a
			// button.
			alertDialog.setCancelable(false);
			alertDialog.setTitle("ライセンス有効期限");
			alertDialog.setMessage("ライセンスの有効期限が切れています。サンプルアプリ(2016年度版)をご購入頂くかフリー版をインストールして下さい。");
			alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					PushNotificationSettings.setPushNotification(
							SplashActivity.this.getBaseContext(),
							PushNotificationSettings.PushNotificationFlag.NOTIFICATION_ON);
					SplashActivity.this.finish();
				}
			});
			alertDialog.create().show();
		} else {
			// Three outcomes based on the stored flag: UNDEFINED asks once and stores the answer,
			// NOTIFICATION_ON registers and proceeds, and any other value proceeds without
			// registering.
			if (PushNotificationSettings.getPushNotification(
					getBaseContext()) == PushNotificationSettings.PushNotificationFlag.UNDEFINED) {
				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashActivity.this);
				alertDialog.setCancelable(false);
				alertDialog.setTitle(R.string.notification_permission_confirm);
				alertDialog.setMessage(R.string.notification_setting_message);
				alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PushNotificationSettings.setPushNotification(
								SplashActivity.this.getBaseContext(),
								PushNotificationSettings.PushNotificationFlag.NOTIFICATION_ON);
						startPushNotificationService();
						startCouponMapActivity(extras);
					}
				});
				alertDialog.setNegativeButton(R.string.notification_disallow, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PushNotificationSettings.setPushNotification(
								SplashActivity.this.getBaseContext(),
								PushNotificationSettings.PushNotificationFlag.NOTIFICATION_OFF);
						startCouponMapActivity(extras);
					}
				});
				alertDialog.create().show();
			} else if(PushNotificationSettings.getPushNotification(
					getBaseContext()) == PushNotificationSettings.PushNotificationFlag.NOTIFICATION_ON){
				startPushNotificationService();
				startCouponMapActivity(extras);
			} else {
				startCouponMapActivity(extras);
			}

			// Started on every launch that is not expired, whatever the notification choice;
			// show() does not block, so this also runs while the consent dialog is still open.
			Intent lServiceIntent = new Intent();
			Context context = getBaseContext();
			lServiceIntent.setClass( context, LocationUpdateForNotificationService.class);
			context.startService(lServiceIntent);
		}
	}

	/**
	 * The survey returns here: RESULT_OK reuses the original launch extras, so a coupon_id still
	 * routes to the shop detail screen, while any other result closes the splash.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent lIntent) {
		super.onActivityResult(requestCode, resultCode, lIntent);

		switch (requestCode) {
		case 12345: // アンケート画面からの戻り
			if (resultCode == RESULT_OK) {
				startCouponMapActivity(getIntent().getExtras());
			} else {
				finish();
			}
			break;
		}
	}

	private void startPushNotificationService() {
		// GCM Device Token取得＆サーバ登録
		if (checkPlayServices()) {
			// Stored in the field so that registerInBackground reuses it instead of creating its
			// own.
			gcm = GoogleCloudMessaging.getInstance(this);
			// Only reached when the Play Services check passes; otherwise no token is registered
			// on this launch.
			registerInBackground();
		}

	}
	/**
	 * アンケート開始
	 */
	private void startSurveyActivity() {
		Intent lIntent = new Intent(this, SurveyActivity.class);
		// Must match the case handled in onActivityResult.
		int lRequestCode = 12345;
		startActivityForResult(lIntent, lRequestCode);
	}

	/**
	 * クーポン一覧画面の表示
	 */
	private void startCouponMapActivity(final Bundle lExtras) {

		Handler handler = new Handler();
		final Intent intent = new Intent(this, CouponMapActivity.class);
		final Intent intentShopDetail = new Intent(this, ShopDetailActivity.class);

		// The default "0" sends a fresh install with no stored key to the survey first; its result
		// comes back through onActivityResult, which calls this method again.
		if (mSharedPref.getString("survey_answered", "0").equals("0")) {
			startSurveyActivity();

		} else {
			// The answer upload is retried on each launch until a server reply sets
			// survey_resisted to "1".
			if (mSharedPref.getString("survey_resisted", "0").equals("0")) {
				registerInBackgroundSurveyData();
			}

			// The 500 ms delay keeps the splash visible; every caller runs on the main thread, so
			// the Handler posts the Runnable there.
			handler.postDelayed(new Runnable(){

				public void run(){
					// クーポン詳細に遷移
					if(lExtras != null) {
						String CouponId = lExtras.getString("coupon_id");
						// A non-empty coupon_id opens ShopDetailActivity; a null or empty one
						// opens the map, so coupon_id "" opens CouponMapActivity.
						if(CouponId != null && CouponId.isEmpty() == false) {
							intentShopDetail.putExtra("coupon_id", CouponId);
							SplashActivity.this.startActivity(intentShopDetail);
						}else{
							SplashActivity.this.startActivity(intent);
						}
					} else {
						SplashActivity.this.startActivity(intent);
					}
					// Finishing removes the splash from the back stack, so Back from the next
					// screen does not return here.
					SplashActivity.this.finish();
				}
			}, 500);

		}
	}

	/**
	 * Google Play Serviceがインストールされているかチェック。
	 * @return 成功の場合はtrue
	 */
	private boolean checkPlayServices() {
		Log.d(TAG, "Google Play Service Install Check Start");
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if ( resultCode != ConnectionResult.SUCCESS ) {
			Log.d(TAG, "Google Play Service Connect Error!");
			// A recoverable error shows the Play Services dialog and keeps the splash open; an
			// unrecoverable one closes it. Both cases return false.
			if ( GooglePlayServicesUtil.isUserRecoverableError(resultCode) ) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		Log.d(TAG, "Google Play Service Connect Succes!");
		return true;
	}

	/**
	* アンケートの回答を外部のサーバに登録すること。
	* 登録済みかどうかもここで記録。
	*/
	private void registerInBackgroundSurveyData() {
		Log.d(TAG, "registerInBackgroundSurveyData Start");
		class BackgroundTask extends AsyncTask<Void, Void, String> {
			@Override
			protected String doInBackground(Void... params) {
				Log.d(TAG, "Survey Registration Start");
				// Stays empty on success; onPostExecute only logs it.
				String msg = "";

				/**
				 * HCSサーバーへアンケートデータを登録します。
				 */
				try {
					// 外部のサーバーに登録する処理
					postSurveyToServer();
					Log.d(TAG, "Survey Registration Finish!");
				} catch (Exception ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			private void postSurveyToServer() {
				HttpURLConnection urlConn = null;
				InputStream in = null;
				try {
					URL url = new URL("http://api-host.example/hcs/api/questionnaireRegist");
					urlConn = (HttpURLConnection)url.openConnection();
					urlConn.setRequestMethod("POST");
					urlConn.setDoOutput(true);

					int lAppType = ("product".equals("free") == true) ? 0 : 1;
					// Form-encoded body; a missing answer key sends its default, for example no
					// survey_answer4 gives q4=8.
					String postDataSample = String.format("appType=%d&q1=%s&q2=%s&q3=%s&q4=%s&q5=%s"
							, lAppType
							, mSharedPref.getString("survey_answer1", "1")
							, mSharedPref.getString("survey_answer2", "1")
							, mSharedPref.getString("survey_answer3", "3")
							, mSharedPref.getString("survey_answer4", "8")
							, mSharedPref.getString("survey_answer5", "4"));

					PrintStream ps = new PrintStream( urlConn.getOutputStream() );
					ps.print( postDataSample );
					// Closing the stream finishes the request body before the response is read.
					ps.close();

					in = urlConn.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					StringBuffer bufStr = new StringBuffer();
					String temp = null;     // テンポラリ

					// Lines are joined without separators, so a body of "0" followed by a newline
					// compares equal to "0".
					while ((temp = br.readLine()) != null) {
						bufStr.append(temp);
					}
					Log.d(TAG, bufStr.toString());

					// Only the exact reply "0" marks the upload as done; any other reply leaves
					// the flag at "0", so the next launch uploads again.
					if (bufStr.toString().equals("0")) {
						SharedPreferences.Editor editor = mSharedPref.edit();
						editor.putString("survey_resisted", "1");
						editor.commit();
					}

					return;
				} catch (IOException e) {
					Log.d(getClass().toString(), e.toString());
				} finally {
					try{
						urlConn.disconnect();
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d(TAG, "onPostExecute: " + msg);
			}
		}
		// Started from the main thread as AsyncTask requires; doInBackground ignores the null
		// parameters.
		new BackgroundTask().execute(null, null, null);
		Log.d(TAG, "registerInBackgroundSurveyData Finish");
	}

	private void registerInBackground() {
		class BackgroundTask extends AsyncTask<Void, Void, String> {
			@Override
			protected String doInBackground(Void... params) {
				Log.d(TAG, "GCM Registration Start");
				String msg = "";
				try{
					// Normally already set by startPushNotificationService, which always runs
					// before this task.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					// サーバ側で生成されるDevice Tokenを取得
					String regid = gcm.register(PROJECT_NUMBER); //Google PlayサービスのGCMのRegisterationID登録用メソッド
					msg = regid;
					Log.d(TAG, "GCM Registration Finish!: ID="+msg);

					// 外部のサーバーに登録する処理
					postDeviceTokenToServer(regid);

				} catch ( IOException ex ){
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			private void postDeviceTokenToServer(String deviceToken) {
				HttpURLConnection urlConn = null;
				InputStream in = null;

				// The flag is read when the post is built, giving 1 for NOTIFICATION_ON and 0
				// otherwise; after consent it is 1, because setPushNotification runs before
				// startPushNotificationService.
				int notificationFlag = (PushNotificationSettings.getPushNotification(
						getBaseContext()) == PushNotificationSettings.PushNotificationFlag.NOTIFICATION_ON) ? 1 : 0;
				try {
					URL url = new URL("http://api-host.example/api/registDevice");
					urlConn = (HttpURLConnection)url.openConnection();
					urlConn.setRequestMethod("POST");
					urlConn.setDoOutput(true);

					int lAppType = ("product".equals("free") == true) ? 0 : 1;
					int OsVersion = Build.VERSION.SDK_INT;
					String LangId = getString(R.string.lang_id);
					// For example, an Android 19 device sends device_type=2 and os_version=19,
					// along with the token from gcm.register and the lang_id string resource.
					String postDataSample = String.format("application_type=%d&stage_type=%s&device_type=%d&os_version=%d&device_token=%s&lang_id=%s&notification_flag=%d"
							, lAppType
							, "9"
							, 2	// Android
							, OsVersion
							, deviceToken
							, LangId
							, notificationFlag );

					PrintStream ps = new PrintStream( urlConn.getOutputStream() );
					ps.print( postDataSample );
					ps.close();

					in = urlConn.getInputStream();
					BufferedReader br = new BufferedReader(new InputStreamReader(in));
					StringBuffer bufStr = new StringBuffer();
					String temp = null;     // テンポラリ

					while ((temp = br.readLine()) != null) {
						bufStr.append(temp);
					}
					Log.d(TAG, bufStr.toString());

					// The reply is only logged; unlike the survey upload, no flag is saved, so the
					// token is posted on every launch where notifications are on and Play Services
					// is available.
					return;
				} catch (IOException e) {
					Log.d(getClass().toString(), e.toString());
				} finally {
					try{
						urlConn.disconnect();
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d(TAG, "onPostExecute: " + msg);
			}
		}
		new BackgroundTask().execute(null, null, null);
	}
}
