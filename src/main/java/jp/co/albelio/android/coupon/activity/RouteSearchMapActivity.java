/*
 * Base map screen that opens other apps for the coupon held in the coupon field: a map route to
 * its coordinates, a LINE share, a car-navigation app, or the tweet screen. onNaviButtonClick
 * reuses a cached fix under three minutes old. Otherwise startLocation listens on each enabled
 * provider, shows a progress dialog and arms a ten-second timer. Whichever comes first, enough
 * fixes in updateLocation or the timer, calls stopLocation and then showNavigation with the fix
 * that isBetterLocation kept in currentBestLocation. onPause tears down the listeners, timer and
 * popup.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.google.android.maps.MapActivity;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.dto.TwitterStatus;
import jp.co.albelio.android.coupon.util.LogUtil;

public class RouteSearchMapActivity extends MapActivity {

    public AppBean appBean;
    /**
     * Supplies lat, lon, name and tel to the navigation, LINE and navicon intents; it is never
     * assigned here, so it must be set before those actions run.
     */
    protected CouponInfoDto coupon;
    private ImageButton socialButton;
    private PopupWindow popupWindow;

    private LocationManager locationManager;
    private String bestProvider;
    private LocationListener gpsListener;
    private LocationListener networkListener;
    private Timer locationTimer;
    private ProgressDialog locationDialog;
    private Location currentBestLocation;
    /**
     * Counts fixes since startLocation and is compared with locationUpdateLimit, which is the
     * number of providers enabled when listening began (0, 1 or 2).
     */
    private int locationUpdateCount;
    private int locationUpdateLimit;

    /**
     * 120000 ms; when two fixes are closer in time than this, isBetterLocation decides by accuracy
     * and provider instead of age alone.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Dialog button listener that only dismisses; being static, a single instance is shared by
     * every instance of the activity.
     */
    protected static final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appBean = (AppBean) getApplication();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // 最高精度の位置情報プロバイダを取得
        Criteria criteria = new Criteria();
        // enabledOnly is true, so a provider that is switched off is not returned; empty criteria
        // set no accuracy or power limits.
        bestProvider = locationManager.getBestProvider(criteria, true);
        if (bestProvider == null) {
            // nullなら、仕方ないのでGPSをベストと思い込むことにする。
            bestProvider = LocationManager.GPS_PROVIDER;
        }

        // 現在地取得中に表示するダイアログ
        locationDialog = new ProgressDialog(this);
        // Built once here, then shown and dismissed on every lookup by startLocation and
        // stopLocation.
        locationDialog.setMessage(getString(R.string.msg_loading_location));
    }

    /**
     * Stopping before the pause means no late fix or timeout can launch navigation while the
     * screen is in the background.
     */
    @Override
    public void onPause() {

        // 位置情報更新リスナを削除
        stopLocation();

        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        super.onPause();
    }

    /**
     * @return ルート表示画面ならtrue、ルート表示以外ならfalse
     */
    protected boolean isRouteDisplayed() {
        // Always false; MapActivity requires this answer.
        return false;
    }

    protected void onNaviButtonClick() {
        // Only bestProvider's cached fix is checked: one 150000 ms old is within the 180000 ms
        // limit and navigation opens at once, while one 200000 ms old, or none, starts a fresh
        // lookup.
        Location location = locationManager.getLastKnownLocation(bestProvider);

        // 3 分以内に取得できた位置情報があれば再度現在地の取得を行わず Google Map を起動する
        if (location != null && (new Date().getTime()) - location.getTime() <= 1000 * 60 * 3) {
            currentBestLocation = location;
            showNavigation();
        } else {
            startLocation();
        }
    }

    private void showNavigation() {
        String uri;

        // Null when the timer fired before any fix arrived, or when no provider was enabled.
        if (currentBestLocation == null) {
            // 現在地が取れなかった場合は、現在地無しでGoogle Mapを起動
            uri = MessageFormat.format("http://maps.google.co.jp/maps?q={0},{1}", coupon.lat, coupon.lon);
        } else {
            // Google Mapに現在地・表示対象地のURIを渡してナビを表示
            uri = MessageFormat.format("http://maps.google.com/maps?&dirflg={0}&daddr={1},{2}&saddr={3},{4}",
                    "w",
                    coupon.lat, coupon.lon,
                    String.valueOf(currentBestLocation.getLatitude()),
                    String.valueOf(currentBestLocation.getLongitude())
            );
        }
        // With a fix, the URI carries the coupon as daddr (destination) and the device as saddr
        // (start); without one it only queries the coupon's coordinates.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        startActivityForResult(intent, 2);
    }

    private void startLocation() {
        // Clears the previous lookup's fix and counts so they do not carry over; the limit grows
        // by one for each enabled provider below.
        currentBestLocation = null;
        locationUpdateCount = 0;
        locationUpdateLimit = 0;

        // 全プロバイダで位置情報更新リスナを登録
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // If neither provider is enabled, the limit stays 0 and no listener is registered.
            // Only the ten-second timer then ends the lookup, and the map opens with no start
            // point.
            locationUpdateLimit ++;
            gpsListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    updateLocation(location);
                }
                public void onProviderEnabled(String provider) {
                }
                public void onProviderDisabled(String provider) {
                }
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
            // minTime and minDistance of 0 request every fix the provider produces.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationUpdateLimit ++;
            networkListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    updateLocation(location);
                }
                public void onProviderEnabled(String provider) {
                }
                public void onProviderDisabled(String provider) {
                }
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
            };
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
        }

        // locationUpdateLimit回位置情報を受け取るか１０秒経過したら
        // ダイアログを閉じてGoogle Mapに現在地・表示地点を渡す
        locationDialog.show();
        // The timer runs as a daemon, so its thread never keeps the process alive. Its work runs
        // on the main thread, as the fixes do, and only while the lookup has not ended.
        locationTimer = new Timer(true);
        locationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // stopLocation sets locationTimer to null, so if a fix ended the lookup
                        // while this task was queued, this check blocks a second showNavigation.
                        if (locationTimer != null) {
                            stopLocation();
                            showNavigation();
                        }
                    }
                });
            }
        }, 10000);
    }

    /**
     * Runs on the main thread for each fix from either listener. It counts fixes, not providers:
     * with both enabled (limit 2), two GPS fixes end the lookup just as one from each would.
     */
    private void updateLocation(Location location) {
        if (isBetterLocation(location, currentBestLocation)) {
            currentBestLocation = location;
        }
        locationUpdateCount ++;
        if (locationUpdateCount >= locationUpdateLimit) {
            stopLocation();
            showNavigation();
        }
    }

    /**
     * Each listener and timer step checks its own field and clears it. Repeated calls from the
     * timer, updateLocation and onPause therefore skip work already done.
     */
    protected void stopLocation() {
        if (locationManager != null) {
            if (gpsListener != null) {
                locationManager.removeUpdates(gpsListener);
                gpsListener = null;
            }
            if (networkListener != null) {
                locationManager.removeUpdates(networkListener);
                networkListener = null;
            }
        }
        if (locationDialog != null) {
            locationDialog.dismiss();
        }
        if (locationTimer != null) {
            locationTimer.cancel();
            // purge drops the cancelled task from the queue; the null set next is what the queued
            // UI task tests.
            locationTimer.purge();
            locationTimer = null;
        }
    }

    /**
     * 現在地の一番信頼性の高い情報を決める
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // 最初の一件の場合は何も比較できないので新しい方が確からしいとみなす
            return true;
        }
        // 2つ以上の情報を比較する場合、2分以上の開きがあったら新しい方が確からしいとみなす
        // それ未満の場合は精度・新しさ・プロバイダで判断する
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // A fix 150000 ms newer is accepted outright and one 150000 ms older is rejected outright;
        // deltas from -120000 to 120000 fall through to the accuracy checks.
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;// 新しい方が確からしい
        } else if (isSignificantlyOlder) {
            return false;// 古い方が確からしい
        }

        // Accuracy is a radius in metres, so a larger value is worse. The float difference is
        // truncated to int, so a 0.5 m difference counts as equal.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;// 過去情報の方が精度が高い
        boolean isMoreAccurate = accuracyDelta < 0;// 新規情報の方が精度が高い
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;// 新規情報の方が精度が有意に低い
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());// プロバイダが同じ

        // Example: a fix 30 s newer with accuracy 50 against a best of 20 gives a delta of 30, so
        // the first two tests fail. It is kept only if both came from the same provider, since 30
        // is not above 200. An older fix wins only when it is more accurate.
        if (isMoreAccurate) {
            return true;// 新しい方が確からしい
        } else if (isNewer && !isLessAccurate) {
            return true;// 新しい方が精度がそれほど悪くないので新しい方が確からしい
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;// 同じプロバイダの場合、新しい方が精度がかなり悪い場合以外は新しい方が確からしい
        }
        return false;
    }

    /**
     * Null-tolerant equality; two null providers count as the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Builds the share popup for nCoupon and binds it to the PopupButton view, which must already
     * be in the inflated layout. Every item dismisses the popup first; CancelButton has no case,
     * so dismissing is all it does.
     */
    protected void setPopupWindow(final CouponInfoDto nCoupon) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.social_link_popupwindow, null);

        popupWindow = new PopupWindow(this);
        // define the listener popup item clicked
        View.OnClickListener popUpItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close the popup window when item is clicked
                popupWindow.dismiss();
                switch (v.getId()) {
                case R.id.TwitterButton:
                    // The coupon reaches TweetShopActivity through the shared application object,
                    // not through intent extras.
                    appBean.tweetCoupon = nCoupon;
                    startActivity(new Intent(RouteSearchMapActivity.this, TweetShopActivity.class));
                    break;
                case R.id.LineButton:
                    onClickLineButton();
                    break;
                case R.id.NaviconButton:
                    onClickNaviconButton();
                    break;
                }

            }
        };

        contentView.findViewById(R.id.TwitterButton).setOnClickListener(popUpItemClickListener);
        contentView.findViewById(R.id.LineButton).setOnClickListener(popUpItemClickListener);
        contentView.findViewById(R.id.NaviconButton).setOnClickListener(popUpItemClickListener);
        contentView.findViewById(R.id.CancelButton).setOnClickListener(popUpItemClickListener);

        popupWindow.setWindowLayoutMode(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(contentView);

        popupWindow.setFocusable(true);
        popupWindow.setWidth(LayoutParams.FILL_PARENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        // Together with focus, this lets a touch outside the popup close it.
        popupWindow.setOutsideTouchable(true);

        this.socialButton = (ImageButton) findViewById(R.id.PopupButton);
        // Coupons in category "999" get no share button; categoryId must not be null here.
        if (nCoupon.categoryId.equals("999")) {
            socialButton.setVisibility(View.GONE);
        } else {
            // Show anchored to button
            socialButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The button toggles: a tap while the popup is showing closes it.
                    if (!popupWindow.isShowing()) {
                        popupWindow.showAsDropDown(socialButton);
                    } else {
                        popupWindow.dismiss();
                    }
                }
            });
        }

    }

    private void onClickLineButton() {
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

            private Context context;

            @Override
            protected String doInBackground(String... params) {
                // The text is built off the main thread. Any exception leaves it null, and
                // onPostExecute turns that into an error toast instead of opening LINE.
                String content = null;
                context = getApplicationContext();
                try {
                    content = new TwitterStatus(context, coupon, false).createString();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
                return content;
            }

            @Override
            protected void onPostExecute(String result) {
                if (result == null) {
                    Toast.makeText(context, context.getString(R.string.msg_bitly_error), Toast.LENGTH_LONG).show();
                } else {
                    Uri.Builder builder = Uri.parse("http://line.me/R/msg/text/").buildUpon();
                    // Sets the whole query part to the built text, the message form of the share
                    // URL.
                    builder.query(result);

                    Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
                    startActivity(intent);
                }
            }
        };
        task.execute("");
    }

    private void onClickNaviconButton() {
        // 施設の緯度経度（末尾8桁を削って渡す）
        Uri uri;
        if (isNaviconInstalled()) {
            // Drops the last 8 characters of each coordinate string, so "35.1234567890" (13
            // characters) becomes "35.12"; both strings must be at least 8 characters long.
            String lat = coupon.lat.substring(0, coupon.lat.length() - 8);
            String lon = coupon.lon.substring(0, coupon.lon.length() - 8);
            // The phone number keeps digits only, so "03-1234-5678" becomes "0312345678"; callURL
            // passes this app's hiscoupon URI to the target app.
            uri = Uri.parse("navicon://navicon.denso.co.jp/setPOI").buildUpon()
                    .appendQueryParameter("ver", "1.4").appendQueryParameter("ll", lat + "," + lon)
                    .appendQueryParameter("appName", "ZGTlY2s0")
                    .appendQueryParameter("title", coupon.name)
                    .appendQueryParameter("tel", coupon.tel.replaceAll("[^0-9]", ""))
                    .appendQueryParameter("callURL", "hiscoupon://coupon_map").build();
        } else {
            // Without the app installed, its store page opens instead.
            uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.co.denso.navicon.view");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no activity takes the URI directly, a chooser is started with the same intent.
            startActivity(Intent.createChooser(intent, null));
        }
    }

    /**
     * ナビコンがインストールされているかを判定する
     */
    private boolean isNaviconInstalled() {
        boolean isInstall = false;

        try { // ナビコン（jp.co.denso.navicon.view）がインストールされているかを判定する
            // GET_META_DATA only shapes the returned info. A missing package throws
            // NameNotFoundException, which leaves isInstall false.
            PackageInfo info = getPackageManager().getPackageInfo("jp.co.denso.navicon.view", PackageManager.GET_META_DATA);
            if (info != null) {
                isInstall = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // 何もしない
        }

        return isInstall;
    }
}
