/*
 * Runs as a started Android service that, while push notifications are switched on, finds the
 * device location and posts a status-bar notification for each stored coupon whose timing and
 * distance rules pass right now. onStart registers for location updates, stores the last known
 * position in mPoint and calls checkNotificationDB. That method reads the notifications table on a
 * background AsyncTask, deletes rows that have expired or have just been shown, and stops the
 * service when the pass ends. Each coupon shown is posted from a second AsyncTask, which gets a
 * ShowNotificationParams holding the entry and a PendingIntent that opens SplashActivity.
 * onLocationChanged updates mPoint and runs the pass again, and onDestroy unregisters the
 * listener.
 */
package jp.co.albelio.android.coupon.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.activity.SplashActivity;
import jp.co.albelio.android.coupon.dto.NotificationDto;
import jp.co.albelio.android.coupon.util.NotificationDbOpenHelper;
import jp.co.albelio.android.coupon.util.PushNotificationSettings;

/**
 * The service registers itself as the LocationListener, so the callbacks below get the updates
 * requested in onStart until onDestroy removes them.
 */
public class LocationUpdateForNotificationService extends Service implements LocationListener {

	/**
	 * 定数
	 */
	// ログ用
	static final String	TAG								= LocationUpdateForNotificationService.class.getSimpleName();
	// 位置情報の更新間隔
	private static final long	UPDATE_FREQUENCY_mSEC = 10 * 60 * 1000;
	// 通知タイプ
	private static final int NOTIFICATION_TYPE_LIMITED_TIME_OFFER	= 0;
	/**
	 * Values the repeatType column is parsed against: daily (1) and weekly (2) sales end each day
	 * at the time of day in expireTime, while the one-off sale (0) ends at the full expireDate
	 * timestamp.
	 */
	private static final int NOTIFICATION_TYPE_EVERY_DAY			= 1;
	private static final int NOTIFICATION_TYPE_EVERY_WEEK			= 2;
	// 位置情報フラグ
	private static final int DISTANCE_5km							= 0;
	/**
	 * Values of the distance column: 0 to 2 cap the whole-kilometre distance below 5, 10 and 100,
	 * and 3 shows the coupon whatever the location, or with none known.
	 */
	private static final int DISTANCE_10km							= 1;
	private static final int DISTANCE_100km							= 2;
	private static final int DISTANCE_ALL							= 3;

	/**
	 * メンバ変数
	 */
	// 位置情報処理
	private LocationManager mLocationManager;
	// 緯度経度
	private GeoPoint mPoint = null;
	// 通知関係
	private ArrayList<NotificationDto> mNotificationDtoList;
	// 言語
	private String	mLanguage;

	/**
	 * メンバ変数(フォーマットクラス)
	 */
	private final SimpleDateFormat mSimpleDateFormatDayTime =
			new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
	/**
	 * Date-only pattern; parse stops after the date, so any time that follows in the string is
	 * ignored.
	 */
	private final SimpleDateFormat mSimpleDateFormatDay = 
			new SimpleDateFormat( "yyyy-MM-dd", Locale.JAPANESE);
	/**
	 * Time-only pattern, used to strip the date from expireTime before it is joined to today's
	 * date.
	 */
	private final SimpleDateFormat mSimpleDateFormatTime = 
			new SimpleDateFormat( "HH:mm:ss", Locale.JAPANESE);

	/*
	 * (非 Javadoc)
	 * @see
	 * android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate()");
		// Filled on each pass by ReadNotificationFromDb and read by index in getPendingIntent, so
		// it lives on the service rather than inside the task.
		this.mNotificationDtoList = new ArrayList<NotificationDto>();
		// Fixed language; only rows whose language column matches it through LIKE are read and
		// checked.
		this.mLanguage = "ja";
	}

	/* (非 Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// Runs on each start request; with push off, nothing is registered and this method does
		// not call stopSelf.
		Log.i(TAG, "onStart()");		

		// Push通知がONの場合、処理開始
		if ( PushNotificationSettings.PushNotificationFlag.NOTIFICATION_ON == 
				PushNotificationSettings.getPushNotification(this.getBaseContext())) {
			// 位置情報の取得
			this.mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			// 位置情報の設定
			Criteria lCriteria = new Criteria();
			// Medium rather than fine accuracy lets a less precise provider be chosen as the best
			// one.
			lCriteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
			// 位置情報を取得
			String lProvider = this.mLocationManager.getBestProvider(lCriteria, true);
			Log.d(TAG, "Provider:" + lProvider);
			// Ten minutes and no minimum distance, so updates are limited by time only.
			long lMinTime = LocationUpdateForNotificationService.UPDATE_FREQUENCY_mSEC;
			float lMinDistance = 0.0f;
			// With every provider off there is none, and the check runs without a location.
			Location location = null;
			if (lProvider != null) {
				// Registering this service means onLocationChanged runs the check again on each
				// update, until removeUpdates in onDestroy.
				this.mLocationManager.requestLocationUpdates(lProvider, lMinTime, lMinDistance, this);
				// The last known fix may be null if the provider has none yet; checkLocation then
				// hides every coupon not set to DISTANCE_ALL.
				location = mLocationManager.getLastKnownLocation(lProvider);
			}
			// Cleared so that a position from an earlier start is not reused when there is no fix
			// now.
			this.mPoint = null;
			if (location != null){
				// Stored in truncated microdegrees: a latitude of 35.6812345 becomes 35681234.
				this.mPoint = new GeoPoint((int) (location.getLatitude()*1E6),
								  (int) (location.getLongitude()*1E6));
			}
			// 通知判定
			this.checkNotificationDB();
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent nIntent) {
		Log.i(TAG, "onBind()");		
		// Returning null means the service cannot be bound and works only when started.
		return null;
	}

	/**
	 * 渡された通知用Intentを取得
	 * @param nIndex ArrayListのインデックス
	 * @return PendingIntent
	 */
	private PendingIntent getPendingIntent(int nIndex){
		// nIndex must be a valid index into the current mNotificationDtoList; checkNotificationDB
		// passes the loop index of the entry being shown.
		Intent activityIntent = new Intent(getBaseContext(), SplashActivity.class);
		// 渡された引数のインデックスを指定してClouponIdを追加
		activityIntent.putExtra("coupon_id", this.mNotificationDtoList.
				get(nIndex).couponId);
		// The request code is the coupon's, so FLAG_CANCEL_CURRENT cancels only an earlier
		// PendingIntent of the same coupon and makes a new one carrying this coupon_id.
		return PendingIntent.getActivity(this,
				this.mNotificationDtoList.get(nIndex).couponId.hashCode(), activityIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	/**
	 * 通知DBの確認
	 */
	private void checkNotificationDB(){
		Log.d(LocationUpdateForNotificationService.TAG, "checkNotificationDB");
		
		// Each call builds and runs a new task, which reads mLanguage and mPoint from the service
		// when it runs, not when it is created.
		AsyncTask<Void, Void, Void> asyncTask =
				new AsyncTask<Void, Void, Void>() {
			// Runs on Non UI Thread
			@Override
			protected Void doInBackground(Void... nParams) {
				String lLanguage = LocationUpdateForNotificationService.this.mLanguage;
				// DBから通知情報の取得
				ReadNotificationFromDb(
						LocationUpdateForNotificationService.this.mNotificationDtoList,
						lLanguage);
				// 通知に必要なチェックを行う
				for (int i = LocationUpdateForNotificationService.this.mNotificationDtoList.size() - 1; i >= 0; i--) {
					// Only DB rows are deleted in this loop, never list entries, so index i still
					// names this entry when getPendingIntent reads it later.
					NotificationDto lNotificationDto = 
							LocationUpdateForNotificationService.this.mNotificationDtoList.get(i);
					boolean lShowNotification;
					// イベントの有効期限切れ判定
					if (this.checkExpire(lNotificationDto)) {
						// DBから削除
						DeleteNotificationFromDb(
								LocationUpdateForNotificationService.this.mNotificationDtoList.get(i), 
								lLanguage);
						// ログの表示
						Log.d("Notification DB",
								String.format("Delete ID(Expire): %s, %s",
										lNotificationDto.couponId,
										lNotificationDto.message));
					}else {
						// 日付判定
						boolean lResultTiming = this.checkTiming(lNotificationDto);
						// 位置情報判定
						boolean lResultLocation = true;
						// Location is checked only after timing passes; an entry failing either
						// check stays in the table and is checked again on the next pass.
						if (lResultTiming) {
							lResultLocation = this.checkLocation(lNotificationDto,
									LocationUpdateForNotificationService.this.mPoint);
							if (lResultLocation) {
								// 通知の表示処理
								lShowNotification = this.showNotification(lNotificationDto, i);
								// showNotification only queues the post and always returns true,
								// so the row is deleted as soon as the post is queued.
								if (lShowNotification){
								// DBから削除
								DeleteNotificationFromDb(
										LocationUpdateForNotificationService.this.mNotificationDtoList.get(i), 
										lLanguage);
								// ログの表示
								Log.d("Notification DB",
										String.format("Delete ID(Already Notified): %s, %s",
												lNotificationDto.couponId,
												lNotificationDto.message));
								}
							}
						}
					}
				}
				return null;
			}
			/**
			 * 有効日時チェック<br>
			 * 曜日、通常/タイムセール
			 * @param nNotificationDto
			 * @return true:有効日時（繰り返しあり）、false:有効日時外
			 */
			private boolean checkTiming(NotificationDto nNotificationDto){
				// Regular coupons (timesale 0) and one-off sales always pass; only daily and
				// weekly sales are gated here, and weekly ones only on flagged weekdays.
				boolean lResult = true;
				// Ordered Sunday first, so the index matches Calendar.DAY_OF_WEEK minus one.
				String [] lNowWeek = {
						nNotificationDto.weekFlagsSu,
						nNotificationDto.weekFlagsMo,
						nNotificationDto.weekFlagsTu,
						nNotificationDto.weekFlagsWe,
						nNotificationDto.weekFlagsTh,
						nNotificationDto.weekFlagsFr,
						nNotificationDto.weekFlagsSa
				};
				// タイムセール時のみ処理
				int lTimesale = Integer.parseInt(nNotificationDto.timesale);
				// timesale must be a numeric string; checkExpire has already sent entries with a
				// null timesale or repeatType to deletion before this runs.
				if (0 != lTimesale) {
					// 繰り返しタイプ
					// 繰り返しタイプが無い場合は表示しない
					if (nNotificationDto.repeatType == null) {
						lResult = false;
					} else {
						int lRepeatType = Integer.parseInt(nNotificationDto.repeatType);
						switch (lRepeatType) {
						// Daily sales pass on every day of the week.
						case NOTIFICATION_TYPE_EVERY_DAY: {
							break;
						}
						case NOTIFICATION_TYPE_EVERY_WEEK: {
							// 今日の曜日取り出し
							// (0 - 6)
							Calendar lCalendar = Calendar.getInstance();
							// Calendar.SUNDAY is 1, so Sunday maps to index 0 and Saturday (7) to
							// 6.
							int lIntWeek = lCalendar.get(Calendar.DAY_OF_WEEK) - 1;
							// 表示フラグが立っているか確認（1が表示）
							if (!"1".equals(lNowWeek[lIntWeek])) {
								// Only the exact string "1" enables a weekday; null or any other
								// value blocks the coupon today.
								lResult = false;
							}
							break;
						}
						// Covers the one-off sale type 0, whose end is handled by checkExpire.
						default: {
							// 制限時間のため処理無
							break;
						}
						}
					}
				}
				return lResult;
			}
			/**
			 * クーポンの有効期限のチェック
			 * @param nNotificationDto Notification
			 * @return true:有効期限切れ、false:有効
			 */
			private boolean checkExpire(NotificationDto nNotificationDto){
				// true means expired, which makes the caller delete the row; a missing timesale or
				// repeatType counts as expired.
				boolean lResult = true;
				Date lExpireDay;
				Date lDateNow;
				// 通知判定
				// タイムセールか判定(0:通常クーポン)
				if (null == nNotificationDto.timesale){
					lResult = true;
				} else if (null == nNotificationDto.repeatType) {	// 繰り返しタイプ判定(0:指定時間に制限)
					lResult = true;
				} else {
					// 現在時刻の取得
					lDateNow = Calendar.getInstance().getTime();
					// タイムセール判定
					int lTimesale = Integer.parseInt(nNotificationDto.timesale);
					if (0 == lTimesale){
						// 通常クーポンの有効期限切れ判定
						try {
							// expireDate only needs a leading yyyy-MM-dd; any time part is
							// dropped.
							lExpireDay = LocationUpdateForNotificationService.this.mSimpleDateFormatDay.parse(nNotificationDto.expireDate);
							// 有効期限の日付(yyyy-MM-dd のみ格納)
							String lStringExpireDay = LocationUpdateForNotificationService.this.mSimpleDateFormatDay.format(lExpireDay);
							// 現在時刻の日付(yyyy-MM-dd)
							String lStringNowDay = LocationUpdateForNotificationService.this.mSimpleDateFormatDay.format(lDateNow);
							// 時刻は00:00:00で固定
							String lStringNowTime = "00:00:00";
							// 有効期限フォーマット
							Date lDateExpireDay = LocationUpdateForNotificationService.this.mSimpleDateFormatDay.parse(lStringExpireDay);
							// The day pattern parses only the date and ignores the appended time,
							// giving today's midnight to compare with the expiry day's midnight.
							Date lDateNowDay = LocationUpdateForNotificationService.this.mSimpleDateFormatDay.parse(
									String.format("%s %s", lStringNowDay, lStringNowTime));
							Log.d(LocationUpdateForNotificationService.TAG, "通常クーポン期限切れ");
							Log.d(LocationUpdateForNotificationService.TAG,
									String.format("Now: %s >  ExpireDay: %s",
											LocationUpdateForNotificationService.this.mSimpleDateFormatDayTime.format(lDateNowDay),
											LocationUpdateForNotificationService.this.mSimpleDateFormatDayTime.format(lExpireDay)));
							
							// 現在日付 > 表示期限日付を判定<br>
							// 現在日付 > 表示期限日付の場合は期限切れとします。
							if (0 < lDateNowDay.compareTo(lDateExpireDay)) {
								// 有効期限外(trueを返す)
								Log.d(LocationUpdateForNotificationService.TAG, "true");
								// Both sides are midnights, so a regular coupon stays valid
								// through its whole expiry day and counts as expired from midnight
								// of the next day.
								lResult = true;
							} else {
								// 有効期限内(falseを返す)
								Log.d(LocationUpdateForNotificationService.TAG, "false");
								lResult = false;	
							}
						} catch (ParseException e) {
							Log.d(LocationUpdateForNotificationService.TAG, e.toString());
							// An unreadable expireDate counts as expired, so the row is deleted.
							lResult = true;
						}
					} else {
						// 繰り返しタイプ取り出し(0 - 2)
						int lRepeatType = Integer.parseInt(nNotificationDto.repeatType);
						switch (lRepeatType) {
						case NOTIFICATION_TYPE_LIMITED_TIME_OFFER: {	// 指定時間に制限
							// 終了日時の取り出し用
							try {
								// One-off sales need expireDate as a full yyyy-MM-dd HH:mm:ss
								// timestamp.
								lExpireDay=LocationUpdateForNotificationService.this.mSimpleDateFormatDayTime.parse(nNotificationDto.expireDate);
							} catch (ParseException e) {
								Log.d(LocationUpdateForNotificationService.TAG, e.toString());
								// Here an unreadable end time counts as not expired, so the row is
								// kept and goes on to the timing and location checks.
								lResult = false;
								break;
							}
							
							Log.d(LocationUpdateForNotificationService.TAG, "期間限定タイムセールクーポン期限切れ");
							Log.d(LocationUpdateForNotificationService.TAG,
									String.format("Now: %s >  ExpireDay: %s",
											LocationUpdateForNotificationService.this.mSimpleDateFormatDayTime.format(lDateNow),
											LocationUpdateForNotificationService.this.mSimpleDateFormatDayTime.format(lExpireDay)));
							// 現在時刻 > 表示期限日時を判定<br>
							// 現在時刻 > 表示期限日時の場合は期限切れとします。
							if (0 < lDateNow.compareTo(lExpireDay)) {
								// 有効期限外(trueを返す)
								Log.d(LocationUpdateForNotificationService.TAG, "true");
								// Now carries milliseconds: a sale ending at 18:00:00 is still
								// valid at 18:00:00.000 and expired at 18:00:00.001.
								lResult = true;
							} else {
								// 有効期限内(falseを返す)
								Log.d(LocationUpdateForNotificationService.TAG, "false");
								lResult = false;	
							}
							break;
						}
						case NOTIFICATION_TYPE_EVERY_DAY:	// 毎日
						// Daily and weekly sales end at expireTime's time of day, placed on
						// today's date.
						case NOTIFICATION_TYPE_EVERY_WEEK:{	// 毎週
							// 終了日時の取り出し用
							try {
								// 現在日付を取得
								String lStringExpireDay = LocationUpdateForNotificationService.this.mSimpleDateFormatDay.format(lDateNow);
								// 有効期限（時間のみ取り出し）
								Date lDateExpireTime = LocationUpdateForNotificationService.this.mSimpleDateFormatDayTime.parse(nNotificationDto.expireTime);
								// expireTime is parsed with the full date-time pattern, so it must
								// carry a date too; only its HH:mm:ss is kept.
								String lStringExpireTime = LocationUpdateForNotificationService.this.mSimpleDateFormatTime.format(lDateExpireTime);
								// 有効期限フォーマット
								lExpireDay = LocationUpdateForNotificationService.this.mSimpleDateFormatDayTime.parse(String.format("%s %s",
										lStringExpireDay, lStringExpireTime));
							} catch (ParseException e) {
								Log.d(LocationUpdateForNotificationService.TAG, e.toString());
								// An unreadable expireTime counts as expired, so the row is
								// deleted.
								lResult = true;
								break;
							}
							
							Log.d(LocationUpdateForNotificationService.TAG, "毎日タイムセールクーポン期限切れ");
							Log.d(LocationUpdateForNotificationService.TAG,
									String.format("Now: %s >  ExpireDay: %s",
											LocationUpdateForNotificationService.this.mSimpleDateFormatDayTime.format(lDateNow),
											LocationUpdateForNotificationService.this.mSimpleDateFormatDayTime.format(lExpireDay)));
							
							// 現在時刻 > 表示期限日時を判定<br>
							// 現在時刻 > 表示期限日時の場合は期限切れとします。
							if (lDateNow.compareTo(lExpireDay) > 0) {
								// 有効期限外(trueを返す)
								Log.d(LocationUpdateForNotificationService.TAG, "true");
								// With an end time of 18:30:00, a pass at 19:00 reports expired
								// and the caller deletes the row, while a pass at 18:00 reports
								// valid.
								lResult = true;
							} else {
								// 有効期限内(falseを返す)
								Log.d(LocationUpdateForNotificationService.TAG, "false");
								lResult = false;	
							}
							break;
						}
						default: {
							// Unknown repeat types count as expired and are deleted.
							lResult = true;
							break;
						}
						}
					}
				}
				return lResult;
			}
			/**
			 * 緯度経度の範囲を判定する
			 * @param nNotificationDto Notification
			 * @param nPoint GeoPoint
			 * @return true: 有効範囲内
			 */
			private boolean checkLocation(NotificationDto nNotificationDto, GeoPoint nPoint){
				// The distance column holds an index into the radius constants, not kilometres.
				boolean lResult = false;
				// 制限値の取得
				int lDistanceIndex = Integer.parseInt(nNotificationDto.distance);
				// 制限なしの場合は現在位置に関わらず表示(true)
				if (DISTANCE_ALL == lDistanceIndex) {
					lResult = true;
					return lResult;
				}
				// 現在位置の取得ができない場合(false)
				if (nPoint == null) {
					lResult = false;
					return lResult;
				}
				// distanceBetween writes the distance in metres to index 0 and the bearings to
				// indexes 1 and 2.
				float[] results = new float[3];
				//ショップの緯度経度を取得
				double shopLat = Double.parseDouble(nNotificationDto.lat);
				double shopLon = Double.parseDouble(nNotificationDto.lon);
				//デバイスの緯度経度を取得
				double deviceLat = nPoint.getLatitudeE6() / 1E6;
				// Converts the stored microdegrees back to degrees for distanceBetween.
				double deviceLon = nPoint.getLongitudeE6() / 1E6;
				
				//2点間の距離計算用変数
				float distance;
				int intDistance = 0;
				// distanceBetween throws IllegalArgumentException for a null or empty results
				// array; that case returns false and hides the coupon.
				try {
					//2点間の距離計算
					Location.distanceBetween(deviceLat, deviceLon, shopLat, shopLon, results);
					//計算結果はメートルで取得されるので1000で割る
					distance = results[0];
					// Truncates toward zero: 4,999 m gives 4 and passes the 5 km limit, while
					// 5,000 m gives 5 and fails it.
					intDistance = (int) (distance / 1000.0f);
				} catch (IllegalArgumentException e) {
					// 取得できない場合は通知を表示しない
					return lResult;
				}
				Log.d(LocationUpdateForNotificationService.TAG,
						String.format("ショップの緯度経度: 緯度: %.6f, 経度: %.6f", shopLat, shopLon));
				Log.d(LocationUpdateForNotificationService.TAG,
						String.format("デバイスの緯度経度: 緯度: %.6f, 経度: %.6f", deviceLat, deviceLon));
				Log.d(LocationUpdateForNotificationService.TAG,
						String.format("2点間の距離: %dkm (%.2f), %s: %s",
								intDistance, distance,
								nNotificationDto.couponId, nNotificationDto.message));
				// 表示制限判定
				switch(lDistanceIndex){
					case DISTANCE_5km:	// 0
						if (intDistance < 5) {
							lResult = true;
						}
						break;
					case DISTANCE_10km: // 1
						if (intDistance < 10) {
							lResult = true;
						}
						break;
					case DISTANCE_100km:	// 2
						if (intDistance < 100) {
							lResult = true;
						}
						break;
					case DISTANCE_ALL:	// 3
						lResult = true;
						break;
					// Any other index hides the coupon.
					default:
						lResult = false;
						break;
				}
				return lResult;
			}
			/**
			 * DBから通知情報を削除
			 * @param nNotificationDto Notification
			 * @param nLanguage String
			 */
			private void DeleteNotificationFromDb(
					NotificationDto nNotificationDto, String nLanguage) {
				// Deletes the row matching the entry's couponId and its own language value, so
				// rows for the same coupon in other languages stay.
				NotificationDbOpenHelper dbHelper = NotificationDbOpenHelper.getInstance(LocationUpdateForNotificationService.this.getBaseContext());
				SQLiteDatabase sqliteDb = dbHelper.getWritableDatabase();
				try {
					sqliteDb.delete("notifications",
							"couponId = ? AND language = ?",
							new String[] {
									nNotificationDto.couponId,
									nNotificationDto.language
									});
				} catch (SQLException e) {
					// A failed delete is only logged, and the row is read again on the next pass.
					e.printStackTrace();
				}
			}
			
			/**
			 * 通知の表示
			 * @param nNotificationDto Notification
			 * @param nIndex int DBインデックス
			 * @return true: 通知表示実行
			 */
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			private boolean showNotification(NotificationDto nNotificationDto, int nIndex) {

				// The notification is posted from a second task; the outer pass goes on without
				// waiting for it.
				AsyncTask<ShowNotificationParams, Void, Void> asyncTaskShow =
						new AsyncTask<ShowNotificationParams, Void, Void>() {
					@Override
					protected Void doInBackground(ShowNotificationParams... nParams) {
						// execute below passes exactly one params object.
						ShowNotificationParams lShowNotificationParams = nParams[0];
						Intent activityIntent = new Intent(getBaseContext(), SplashActivity.class);
						activityIntent.putExtra("coupon_id",
								lShowNotificationParams.getNotificationDto().couponId);
						// Notification.Builder.build exists only from Jelly Bean on; older
						// releases use the support builder's getNotification.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							// Jellybean
							Notification.Builder nb = new Notification.Builder(getApplicationContext());
							nb.setWhen(System.currentTimeMillis());
							nb.setContentIntent(lShowNotificationParams.getContentIntent());
							nb.setSmallIcon(R.drawable.notification_icon);	
							nb.setTicker(getString(R.string.app_name));
							nb.setContentTitle(lShowNotificationParams.getNotificationDto().message);
							// Uses the device's default vibration, sound and light settings.
							nb.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
							// Tapping the notification fires the PendingIntent and also removes
							// the notification.
							nb.setAutoCancel(true);
							Notification notification = nb.build();
							NotificationManager notificationManager = 
									(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
							// Each coupon has its own id, so a new one replaces only that coupon's.
							notificationManager.notify(
									lShowNotificationParams.getNotificationDto().couponId.hashCode(), notification);
						} else {
							// Old Android
							NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplicationContext());
							nb.setWhen(System.currentTimeMillis());
							nb.setContentIntent(lShowNotificationParams.getContentIntent());
							nb.setSmallIcon(R.drawable.notification_icon);	
							nb.setTicker(getString(R.string.app_name));
							nb.setContentTitle(lShowNotificationParams.getNotificationDto().message);
							nb.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
							nb.setAutoCancel(true);
							Notification notification = nb.getNotification();
							NotificationManager notificationManager = 
									(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
							notificationManager.notify(
									lShowNotificationParams.getNotificationDto().couponId.hashCode(), notification);
						}
						return null;
					}
				};

				// Built here, on the outer task's thread, from the list entry at nIndex, which is
				// the same entry as nNotificationDto.
				PendingIntent lContentIntent = LocationUpdateForNotificationService.this.getPendingIntent(nIndex);
				ShowNotificationParams lShowNotificationParams = new ShowNotificationParams();
				lShowNotificationParams.setNotificationDto(nNotificationDto);
				lShowNotificationParams.setContentIntent(lContentIntent);
				asyncTaskShow.execute(lShowNotificationParams);
				return true;
			}

			/**
			 * DBから通知情報を取得<br>
			 * パラメータに指定した通知を取得
			 * @param nNotificationDtoList ArrayList
			 * @param nLanguage String
			 */
			private void ReadNotificationFromDb(
					ArrayList<NotificationDto> nNotificationDtoList,
					String nLanguage) {
				// Clearing first means each pass sees only the rows present now, not entries left
				// from an earlier pass.
				nNotificationDtoList.clear();
				NotificationDbOpenHelper dbHelper = NotificationDbOpenHelper.getInstance(LocationUpdateForNotificationService.this.getBaseContext());
				SQLiteDatabase sqliteDb = dbHelper.getWritableDatabase();
				Cursor cursor = null;
				try {
					// With no wildcard in the pattern, SQLite's LIKE matches the language exactly
					// apart from ASCII letter case.
					cursor = sqliteDb.query("notifications", null,
							"language like ?", new String[] {nLanguage},
							null, null, null);
					if (null != cursor) {
						while (cursor.moveToNext()) {
							NotificationDto lDBNotification;
							try {
								// Rows the DTO constructor rejects are logged and skipped, and the
								// remaining rows still load.
								lDBNotification = new NotificationDto(cursor);
								// Adds to the field, which is the same list the caller passes in
								// as the parameter.
								LocationUpdateForNotificationService.this.mNotificationDtoList.add(lDBNotification);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					if (null != cursor) {
						// Closed on every path, including after an SQLException.
						cursor.close();
					}
				}
			}
			// Runs on UI Thread
			@Override
			protected void onPostExecute(Void nResult) {
				// サービスの終了
				LocationUpdateForNotificationService.this.stopSelf();
			}
		};
		// Executes the AsyncTask.
		asyncTask.execute();
	}
	
	/**
	 * (非 Javadoc)
	 * @param nLocation
	 *            Location
	 * @see
	 * android.location.LocationListener#onLocationChanged(android.location.Location
	 * )
	 */
	@Override
	public void onLocationChanged(Location nLocation) {
		// A null fix is ignored; otherwise the new position replaces mPoint and a fresh pass runs
		// with it.
		if (nLocation != null){
			// 緯度経度を保持します。(通知用処理で、利用します。)
			this.mPoint = new GeoPoint((int) (nLocation.getLatitude()*1E6),
									  (int) (nLocation.getLongitude()*1E6));
			this.checkNotificationDB();
		}
	}
	/*
	 * (非 Javadoc)
	 * @see
	 * android.location.LocationListener#onStatusChanged(java.lang.String, int,
	 * android.os.Bundle)
	 */
	@Override
	public void onStatusChanged(String nProvider, int nStatus, Bundle nExtras) {
		// Provider status changes are only logged; no check is run for them.
		Log.d(LocationUpdateForNotificationService.TAG, "onStatusChanged");
		Log.d(LocationUpdateForNotificationService.TAG, "Provider:" + nProvider);
	}
	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.location.LocationListener#onProviderEnabled(java.lang.String)
	 */
	@Override
	public void onProviderEnabled(String nProvider) {
		Log.d(LocationUpdateForNotificationService.TAG, "onProviderEnabled");
		Log.d(LocationUpdateForNotificationService.TAG, "Provider:" + nProvider);	
	}
	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.location.LocationListener#onProviderDisabled(java.lang.String)
	 */
	@Override
	public void onProviderDisabled(String nProvider) {
		Log.d(LocationUpdateForNotificationService.TAG, "onProviderDisabled");
		Log.d(LocationUpdateForNotificationService.TAG, "Provider:" + nProvider);
	}

	/*
	 * (非 Javadoc)
	 * @see
	 * android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LocationUpdateForNotificationService.TAG, "onDestroy");
		if (this.mLocationManager != null) {
			// Stops the periodic updates requested in onStart; mLocationManager stays null when
			// push was off, because nothing was registered then.
			this.mLocationManager.removeUpdates(this);
		}
	}

	/**
	 * バックグラウンド用パラメータクラス
	 */
	class ShowNotificationParams {
		/**
		 * Bundles the entry with its PendingIntent, because the inner AsyncTask takes a single
		 * parameter type.
		 */
		private NotificationDto mNotificationDto;
		private PendingIntent mContentIntent;

		public NotificationDto getNotificationDto() {
			return this.mNotificationDto;
		}
		public void setNotificationDto(NotificationDto nNotificationDto) {
			this.mNotificationDto = nNotificationDto;
		}
		public PendingIntent getContentIntent() {
			return this.mContentIntent;
		}
		public void setContentIntent(PendingIntent nContentIntent) {
			this.mContentIntent = nContentIntent;
		}
	}

}
