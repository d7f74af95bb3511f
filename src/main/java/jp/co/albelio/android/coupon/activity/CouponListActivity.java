/*
 * Shows a list of coupons in an activity. The list is taken from the application object (AppBean)
 * when one is cached there; otherwise a CouponListDownloadTask fetches it from the coupon API,
 * using either a free-word query or the query string held by AppBean. applyResults is the one
 * place that binds a list to the ListView, stores it back in AppBean and puts back the saved
 * scroll position. The header and footer buttons move to the map, category, area, my-coupon and
 * information screens. A location registration is kept open between onResume and onPause so that
 * the current-location button can read the last known fix.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;

import java.net.URLEncoder;
import java.util.List;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.adapter.CouponListAdapter;
import jp.co.albelio.android.coupon.config.ApplicationConfig;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.task.CouponListDownloadTask;
import jp.co.albelio.android.coupon.util.StringUtils;

@SuppressWarnings("deprecation")
public class CouponListActivity extends Activity implements LocationListener, CouponSearchActivity {

    /**
     * The first three constants are regex patterns for replaceAll, not literal text, so "\\r\\n"
     * matches a real CR LF pair; NL is the literal newline used as the replacement.
     */
    private static final String CR_LF = "\\r\\n";
    private static final String LF = "\\n";
    private static final String CR = "\\r";
    private static final String NL = "\n";

    /**
     * Holds the most recently started download; onPause cancels it while it is pending or running.
     */
    private CouponListDownloadTask downloadTask = null;
    public AppBean appBean;
    private List<CouponInfoDto> couponList;
    private ListView listView;
    private CouponListAdapter couponListAdapter;
    private InputMethodManager imManager;
    private LocationManager mLocationManager;
    private String bestProvider;

    /**
     * Saved in onPause and given back to setSelectionFromTop in applyResults, so the list returns
     * to the same row and pixel offset after another screen.
     */
    private int scrollPosition = 0;
    private int scrollPositionY = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // With the second argument true, only an enabled provider is returned, and null when none
        // is; GPS is then used as a fallback name.
        bestProvider = mLocationManager.getBestProvider(criteria, true);
        if (bestProvider == null) {
            bestProvider = LocationManager.GPS_PROVIDER;
        }
        // Updates are requested at most every 10000 ms and 10 m. The listener callbacks below do
        // nothing, so only getLastKnownLocation in getCurrentGeoPoint reads the result. The
        // registration is removed in onPause and made again in onResume.
        mLocationManager.requestLocationUpdates(bestProvider, 10000, 10, this);

        Intent intent = getIntent();
        appBean = (AppBean) getApplication();
        imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        setContentView(R.layout.coupon_list);
        setUpLayout();

        // フリーワード取得
        String freeword = intent.getStringExtra("freeword");

        // A non-empty "freeword" extra opens the sub-menu with the free-word box in place of the
        // sub-buttons and starts that search at once.
        if (StringUtils.isNotEmpty(freeword)) {
            findViewById(R.id.headNavigationSubMenu).setVisibility(View.VISIBLE);
            View vFreewordContainer = findViewById(R.id.headNavigationFreewordConteiner);
            View vSubButtons = findViewById(R.id.headNavigationSubButtons);
            vFreewordContainer.setVisibility(View.VISIBLE);
            vSubButtons.setVisibility(View.GONE);
            executeFreewordSearch(freeword);
            EditText eFreeword = (EditText) findViewById(R.id.headNavigationFreeword);
            // The text must be set here because onResume, which runs after onCreate, hides the
            // sub-menu whenever this field is empty.
            eFreeword.setText(freeword);
        }
        else {
            Bundle extras = intent.getExtras();
            // With no free word but any extras bundle present, the activity goes straight to the
            // shop detail of list position 0 and finishes itself.
            if (extras != null) {
                // エクストラがある場合は先頭の店舗詳細へ直接遷移
                Intent iShopDetail = new Intent(this, ShopDetailActivity.class);
                @SuppressWarnings("unused")
                String couponId = extras.getString("coupon_id");
                appBean.selectedShopIndex = 0;
                appBean.shopDetailLogRequested = false;
                startActivity(iShopDetail);
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mLocationManager.requestLocationUpdates(bestProvider, 10000, 10, this);
        // Records this instance in AppBean as the screen that most recently ran a coupon search.
        appBean.lastCouponSearchActivity = this;

        couponList = appBean.getCouponList();
        resetCouponCounter();

        // A list cached in AppBean is shown again without a network call; only a null list starts
        // a new download.
        if (couponList == null) {
            executeCouponSearch();
        }
        else {
            applyResults(couponList);
        }

        setUpNavigation();
        EditText eFreeword = (EditText) findViewById(R.id.headNavigationFreeword);

        if (StringUtils.isEmpty(eFreeword.getText().toString())) {
            findViewById(R.id.headNavigationSubMenu).setVisibility(View.GONE);
            findViewById(R.id.headNavigationFreewordConteiner).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        if (mLocationManager != null) {
            // Removing the listener here pairs with the new registration in onResume, so no
            // location updates are requested while the activity is paused.
            mLocationManager.removeUpdates(this);
        }

        if (downloadTask != null && (downloadTask.getStatus() == AsyncTask.Status.RUNNING || downloadTask.getStatus() == AsyncTask.Status.PENDING)) {
            downloadTask.cancel(true);
            // Uses the task's dialog field, so the dialog is closed along with the cancelled task.
            downloadTask.dialog.dismiss();
        }

        // スクロール位置を保持
        if (listView != null && couponList != null && couponList.size() > 0) {
            scrollPosition = listView.getFirstVisiblePosition();
            if (listView.getChildAt(0) != null) {
                // Top of the first visible child, which is negative when that row is partly
                // scrolled off, e.g. -40 when 40 px of it are hidden.
                scrollPositionY = listView.getChildAt(0).getTop();
            }
        }
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one used for the category list below; a RESULT_OK from it reruns
        // the search with AppBean's current query string.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            executeCouponSearch();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void executeCouponSearch() {
        downloadTask = new CouponListDownloadTask(this);

        // The query string comes entirely from AppBean, so filters chosen on other screens apply
        // here.
        String strUrl = ApplicationConfig.getCouponApiUrl() + "?" + this.appBean.getCouponQueryString();

        downloadTask.execute(strUrl);
    }

    // フリーワードクーポン呼び出し
    private void executeFreewordSearch(String freeword) {
        try {
            downloadTask = new CouponListDownloadTask(this);

            // Encodes as UTF-8 form data, so "coupon shop" becomes "coupon+shop"; if encoding
            // throws, the stack trace is printed and no task is started.
            String fw = URLEncoder.encode(freeword, "UTF-8");
            String strUrl = ApplicationConfig.getCouponApiUrl() + "?freeword=" + fw;

            downloadTask.execute(strUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ヘッダーフッター部の設定を行います
    private void setUpNavigation() {
        Button bCouponList = (Button) findViewById(R.id.MenuButtonCouponList);
        // The coupon-list button stands for the current screen, so it is disabled and shown in its
        // "on" state.
        bCouponList.setEnabled(false);
        bCouponList.setBackgroundDrawable(
                getResources().getDrawable(R.drawable.bg_header_button_l_on));

        final Intent iCouponMap = new Intent(this, CouponMapActivity.class);
        Button bCouponMap = (Button) findViewById(R.id.MenuButtonCouponMap);
        bCouponMap.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(iCouponMap);
                        finish();
                    }
                });

        Button bLocation = (Button) findViewById(R.id.MenuButtonCurrentLocation);
        bLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeoPoint geo = getCurrentGeoPoint();
                if (geo != null) {
                    // Passes the fix and zoom level 14 to AppBean before the map screen opens.
                    appBean.setMapSettings(geo, 14);
                    startActivity(iCouponMap);
                    finish();
                }
                else {
                    Toast.makeText(CouponListActivity.this, R.string.msg_get_global_position_faild, Toast.LENGTH_LONG).show();
                }
            }
        });

        final CouponSearchActivity activity = this;
        final Intent iCategoryList = new Intent(this, CategoryListActivity.class);
        Button bCategoryList = (Button) findViewById(R.id.MenuButtonCategoryList);
        bCategoryList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores this activity in AppBean before the category list opens; its result
                // returns through onActivityResult.
                appBean.lastCouponSearchActivity = (Activity) activity;
                startActivityForResult(iCategoryList, 1);
            }
        });

        final Intent iAreaList = new Intent(this, AreaListActivity.class);
        Button bAreaList = (Button) findViewById(R.id.MenuButtonAreaList);
        bAreaList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(iAreaList);
            }
        });

        final View vSubButtons = findViewById(R.id.headNavigationSubButtons);
        final View vFreewordContainer = findViewById(R.id.headNavigationFreewordConteiner);
        Button bFreeword = (Button) findViewById(R.id.MenuButtonFreeWord);
        bFreeword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The free-word box and the sub-buttons share one slot: each press shows one and
                // hides the other.
                if (vFreewordContainer.getVisibility() == View.GONE) {
                    vFreewordContainer.setVisibility(View.VISIBLE);
                    vSubButtons.setVisibility(View.GONE);
                }
                else {
                    vFreewordContainer.setVisibility(View.GONE);
                    vSubButtons.setVisibility(View.VISIBLE);
                }
            }
        });

        final View vSubMenu = findViewById(R.id.headNavigationSubMenu);
        Button bSubMenu = (Button) findViewById(R.id.MenuButtonSubMenu);
        bSubMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the sub-menu also resets the free-word box to hidden and closes the
                // keyboard, so it opens in a clean state next time.
                if (vSubMenu.getVisibility() == View.GONE) {
                    vSubMenu.setVisibility(View.VISIBLE);
                }
                else {
                    vSubMenu.setVisibility(View.GONE);
                    vFreewordContainer.setVisibility(View.GONE);
                    vSubButtons.setVisibility(View.VISIBLE);
                    hideKeyboard();
                }
            }
        });

        final EditText eFreeword = (EditText) findViewById(R.id.headNavigationFreeword);
        eFreeword.setOnEditorActionListener(new EditText.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // キーボードを閉じる
                hideKeyboard();

                // 改行コードを置換
                SpannableStringBuilder sb = (SpannableStringBuilder) eFreeword.getText();
                // Normalises line breaks, e.g. "a\r\nb" and "a\rb" both become "a\nb"; CR LF is
                // replaced before a lone CR so a pair does not turn into two newlines.
                String sFreeword = sb.toString().replaceAll(CR_LF, NL).replaceAll(CR, NL).replaceAll(LF, NL);
                eFreeword.setText(sFreeword);

                // フリーワード検索
                executeFreewordSearch(sFreeword);

                // Returning false leaves the editor action to the platform's default handling
                // after the search has started.
                return false;
            }
        });

        Button bFreewordCancel = (Button) findViewById(R.id.headNavigationFreewordCancel);
        bFreewordCancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                vSubMenu.setVisibility(View.GONE);
                vFreewordContainer.setVisibility(View.GONE);
                vSubButtons.setVisibility(View.VISIBLE);
                // Clearing the text means onResume will hide the sub-menu when the screen comes
                // back.
                eFreeword.setText(null);
                eFreeword.requestFocus();
                hideKeyboard();
            }
        });

        final Intent iMyCoupon = new Intent(this, MyCouponActivity.class);
        Button bMyCoupon = (Button) findViewById(R.id.MenuButtonMyCoupon);
        bMyCoupon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(iMyCoupon);
                        finish();
                    }
                });

        final Intent iInformation = new Intent(this, InformationActivity.class);
        Button binformation = (Button) findViewById(R.id.MenuButtonInformation);
        binformation.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(iInformation);
                        finish();
                    }
                });
    }

    private void hideKeyboard() {
        // The list view's window token is the activity window, so any soft keyboard open in this
        // screen is closed.
        imManager.hideSoftInputFromWindow(listView.getWindowToken(), 0);
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    private void setUpLayout() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The shared header and footer layouts are inflated into their placeholder containers
        // before setUpNavigation looks up their buttons.
        inflater.inflate(R.layout.head_navigation, (ViewGroup) findViewById(R.id.HeadNavigation));
        inflater.inflate(R.layout.bottom_navigation, (ViewGroup) findViewById(R.id.BottomNvigation));

        View vCouponSearch = findViewById(R.id.MenuButtonCouponSearch);
        vCouponSearch.setBackgroundResource(R.drawable.bg_menu_coupon_search_on);
    }

    public void resetCouponCounter() {
        TextView vMyCouponCount = (TextView) findViewById(R.id.MenuButtonMyCouponCount);
        // With saved coupons the badge shows their count, e.g. 3 coupons show "3"; with none it
        // becomes INVISIBLE, which keeps its layout space.
        if (appBean.myCoupon.size() > 0) {
            vMyCouponCount.setText(String.valueOf(
                    appBean.myCoupon.size()));
            vMyCouponCount.setVisibility(View.VISIBLE);
        }
        else {
            vMyCouponCount.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void applyResults(List<CouponInfoDto> couponList) {
        // A null list is ignored and the current list view is left as it is.
        if (couponList != null) {
            // The list is stored in AppBean because the item click handler and the shop detail
            // screen read rows by position from AppBean's copy.
            appBean.setCouponList(couponList);
            couponListAdapter = new CouponListAdapter(this, R.id.CouponList, couponList);
            listView = (ListView) findViewById(R.id.CouponList);
            listView.setAdapter(couponListAdapter);

            final Intent iShopDetail = new Intent(this, ShopDetailActivity.class);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    CouponInfoDto coupon = appBean.getCouponList().get(position);
                    // A row whose couponPamphlet is "1" opens externalLinkUrl1 in an outside
                    // viewer and leaves this screen open; any other row stores its position and
                    // opens the shop detail instead.
                    if ("1".equals(coupon.couponPamphlet)) {
                        // パンフレットの場合は外部リンクを表示
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(coupon.externalLinkUrl1));
                        startActivity(i);
                    }
                    else {
                        appBean.selectedShopIndex = position;
                        appBean.shopDetailLogRequested = false;

                        startActivity(iShopDetail);
                        finish();
                    }
                }
            });

            // Restores the row and offset saved in onPause; both are 0 before the first pause.
            listView.setSelectionFromTop(scrollPosition, scrollPositionY);
            // A cache color hint of 0 is fully transparent, so the list background stays visible
            // while scrolling.
            listView.setCacheColorHint(0);
        }
    }

    private GeoPoint getCurrentGeoPoint() {
        // Reads only the provider's cached fix, so it returns null until that provider has
        // produced one.
        Location loc = mLocationManager.getLastKnownLocation(bestProvider);
        GeoPoint geo = null;
        if (loc != null) {
            // GeoPoint takes microdegrees, e.g. latitude 35.681 becomes 35681000; the int cast
            // truncates the fraction.
            geo = new GeoPoint(
                    (int) (loc.getLatitude() * 1E6),
                    (int) (loc.getLongitude() * 1E6));
        }

        return geo;
    }

    /**
     * These empty methods complete the LocationListener interface that the registration in
     * onCreate and onResume requires.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
