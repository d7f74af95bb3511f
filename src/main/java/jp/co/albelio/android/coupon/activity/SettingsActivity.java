/*
 * Settings screen with a single checkbox that mirrors the push-notification flag stored through
 * PushNotificationSettings. The flag is read into the checkbox on creation and written back on
 * every toggle.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.util.PushNotificationSettings;
import jp.co.albelio.android.coupon.util.PushNotificationSettings.PushNotificationFlag;

/**
 * 設定画面
 */
public class SettingsActivity extends Activity {

    /*
     * 設定画面の生成
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_activity);

        // ヘッダー
        final TextView titleLabel = (TextView) findViewById(R.id.HeaderPlainTitle);
        titleLabel.setText(R.string.info_menu_settings);

        // プッシュ通知受取設定チェックボックス
        final CheckBox checkBoxReceivePushNotification = (CheckBox) findViewById(R.id.checkBoxReceivePushNotification);
        // The stored value is loaded before the listener is attached, so this initial setChecked
        // does not trigger a write.
        checkBoxReceivePushNotification.setChecked(
                PushNotificationSettings.getPushNotification(getBaseContext()) == PushNotificationFlag.NOTIFICATION_ON);
        checkBoxReceivePushNotification.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
           @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               if (isChecked) {
                   // プッシュ通知をオンにした場合、プッシュ通知受取設定を受取に変更
                   PushNotificationSettings.setPushNotification(getBaseContext(), PushNotificationFlag.NOTIFICATION_ON);
               } else {
                   // プッシュ通知をオフにした場合、プッシュ通知受取設定を非受取に変更
                   PushNotificationSettings.setPushNotification(getBaseContext(), PushNotificationFlag.NOTIFICATION_OFF);
               }
           }
        });
    }
}
