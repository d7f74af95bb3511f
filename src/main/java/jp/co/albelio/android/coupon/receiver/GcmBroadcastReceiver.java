/*
 * Handles an incoming push broadcast: when the stored push setting is on and the intent carries
 * extras, it copies the payload's string fields into the notifications table and then makes sure
 * LocationUpdateForNotificationService is running. onReceive checks the setting and the extras
 * first, so RegistDbNotification always gets a non-null bundle. Rows are keyed by coupon ID plus
 * language, so a later push for the same pair overwrites the stored row instead of adding another.
 * The service is started only when the running-service list does not already contain it. The
 * broadcast result is set to RESULT_OK last.
 */
package jp.co.albelio.android.coupon.receiver;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import jp.co.albelio.android.coupon.dto.NotificationDto;
import jp.co.albelio.android.coupon.service.LocationUpdateForNotificationService;
import jp.co.albelio.android.coupon.util.NotificationDbOpenHelper;
import jp.co.albelio.android.coupon.util.PushNotificationSettings;

/**
 * プッシュ通知を受け取るレシーバー.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    /** LOG TAG. */
    private final String TAG = GcmBroadcastReceiver.class.getSimpleName();

    /**
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     *      android.content.Intent)
     */
    @Override
    public void onReceive(Context nContext, Intent nIntent) {
        Log.d(TAG, "onReceive()");

        // 通知設定より、通知ONでない場合、ここで終了
        if (PushNotificationSettings.getPushNotification(nContext) != PushNotificationSettings.PushNotificationFlag.NOTIFICATION_ON) {
            // Any value other than NOTIFICATION_ON ends handling here. Neither the database nor
            // the service is touched, and the result code is left unset.
            return;
        }

        // intentから、メッセージの内容を取り出す
        Bundle lExtras = nIntent.getExtras();
        // A push without extras has no payload to store, so nothing is written and the service is
        // not started either.
        if (null == lExtras) {
            return;
        }

        // 取り出した内容で、DBの中身を更新する
        RegistDbNotification(nContext, nIntent);

        // ActivityManagerを取得して位置情報通知サービスが起動しているか確認
        boolean lIsLocationUpdateForNotificationServiceRunning = false;
        ActivityManager lActivityManager = (ActivityManager) nContext.getSystemService(Activity.ACTIVITY_SERVICE);
        // Passing Integer.MAX_VALUE asks for every running service, so the search below is not cut
        // short by a smaller list limit.
        List<RunningServiceInfo> listServiceInfo = lActivityManager.getRunningServices(Integer.MAX_VALUE);
        for (RunningServiceInfo curr : listServiceInfo) {
            // Matching uses the fully qualified class name, and the loop stops at the first hit.
            if (curr.service.getClassName().equals(LocationUpdateForNotificationService.class.getName())) {
                lIsLocationUpdateForNotificationServiceRunning = true;
                break;
            }
        }
        // 起動していなければ起動
        if (!lIsLocationUpdateForNotificationServiceRunning) {
            // Starting only when the service is absent means a running service is not sent another
            // start request on every push.
            Intent lServiceIntent = new Intent();
            lServiceIntent.setClass(nContext, LocationUpdateForNotificationService.class);
            nContext.startService(lServiceIntent);
        }

        // This result code is reached only after storing and the service check, never on the early
        // returns above.
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * 取り出したインテントをDBに登録.
     *
     * @param nContext
     * @param nIntent
     */
    private void RegistDbNotification(Context nContext, Intent nIntent) {
        // Extras are fetched again from the same intent, which onReceive has already checked for
        // null.
        Bundle lExtras = nIntent.getExtras();

        NotificationDbOpenHelper dbHelper = NotificationDbOpenHelper.getInstance(nContext);
        // One writable handle serves both the existence query and the insert or update below.
        SQLiteDatabase lDatabase = dbHelper.getWritableDatabase();

        NotificationDto lNotification = new NotificationDto();
        // Bundle.getString returns null for a missing key or a non-string value, so any DTO field
        // may be null. Only couponId and language are checked below.
        lNotification.couponId = lExtras.getString("coupon_id");// クーポンID
        lNotification.message = lExtras.getString("message");// メッセージ
        lNotification.language = lExtras.getString("lang_id");
        lNotification.timesale = lExtras.getString("timesale");// タイムセール

        lNotification.repeatType = lExtras.getString("repeat_type");// 繰り返しの種類
        lNotification.startDate = lExtras.getString("start_date");// タイムセール期間の開始日
        lNotification.expireDate = lExtras.getString("expire_date");// タイムセール期間の終了日

        lNotification.startTime = lExtras.getString("start_time");// タイムセール時間の開始時間
        lNotification.expireTime = lExtras.getString("expire_time");// タイムセール時間終了日

        // Weekday flags are copied as raw payload strings, with no parsing or validation here.
        lNotification.weekFlagsSu = lExtras.getString("week_flags_su");// 日曜日
        lNotification.weekFlagsMo = lExtras.getString("week_flags_mo");// 月曜日
        lNotification.weekFlagsTu = lExtras.getString("week_flags_tu");// 火曜日
        lNotification.weekFlagsWe = lExtras.getString("week_flags_we");// 水曜日
        lNotification.weekFlagsTh = lExtras.getString("week_flags_th");// 木曜日
        lNotification.weekFlagsFr = lExtras.getString("week_flags_fr");// 金曜日
        lNotification.weekFlagsSa = lExtras.getString("week_flags_sa");// 土曜日

        lNotification.lat = lExtras.getString("lat");// 緯度
        lNotification.lon = lExtras.getString("lon");// 経度
        lNotification.distance = lExtras.getString("distance");// 距離
        // The coupon ID and language are the row's key, so a payload without either is not stored.
        if (null == lNotification.couponId || null == lNotification.language) {
            return;
        }

        // The same ContentValues feed either the insert or the update, so both write identical
        // columns.
        ContentValues lNotificationContent = lNotification.toCouponSaveValues();

        Cursor cursor = null;
        try {
            // 特定クーポン・言語のデータがすでに存在するかを確認
            cursor = lDatabase.query("notifications", null, "couponId like ? AND language like ?", new String[] { lNotification.couponId,
                    lNotification.language }, null, null, null);
            if (cursor != null) {
                // A zero count means no row exists yet for this pair. Example: the first push for
                // coupon "10" with language "en" inserts a row; a later push with the same pair
                // updates that row's message and times.
                if (cursor.getCount() == 0) {
                    // DBに無い場合は保存
                    long lInsertedId = lDatabase.insert("notifications", null, lNotificationContent);
                    // insert returns the new row ID, or -1 when the insert fails. The value is
                    // only logged.
                    Log.d("Notification DB", String.format("Inserted ID: %d, %s", lInsertedId, lNotification.message));
                } else {
                    // DBに有る場合は編集
                    long lUpdatedCount = lDatabase.update("notifications", lNotificationContent, "couponId like ? AND language like ?", new String[] {
                            lNotification.couponId, lNotification.language });
                    // update returns the number of rows changed, and the log labels that number as
                    // an ID. Every row matching both values is overwritten.
                    Log.d("Notification DB", String.format("Updated ID: %d, %s", lUpdatedCount, lNotification.message));
                }
            }
        } catch (SQLException nErr) {
            // A database error is printed and swallowed, so onReceive still goes on to check and
            // start the service.
            nErr.printStackTrace();
        } finally {
            // The cursor is closed on every path, including after an SQLException.
            if (null != cursor) {
                cursor.close();
            }
        }
    }
}
