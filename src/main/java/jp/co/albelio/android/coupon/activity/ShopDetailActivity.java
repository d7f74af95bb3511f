/*
 * Builds the detail screen for one shop and its coupon from a CouponInfoDto, then wires the
 * buttons that download the coupon, dial, open web links, move to other screens or hand the
 * location to navigation. onCreate inflates the fixed layout and reads an optional coupon id from
 * the launching intent. onResume then either starts a CouponDownloadTask for that id or takes the
 * coupon held in the shared AppBean and calls ViewCreate. ViewCreate fills the text rows, map,
 * navigation listeners, counter badge, gallery and popup in a fixed order. applyResults is the
 * public way to swap in a new coupon and rebuild all of this. A Timer refreshes the expiry text
 * every second until onStop cancels it.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.adapter.ShopDetailGalleryAdapter;
import jp.co.albelio.android.coupon.dto.CouponExpireDto;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.overlay.MarkerItemizedOverlay;
import jp.co.albelio.android.coupon.service.ApiService;
import jp.co.albelio.android.coupon.service.ImageService;
import jp.co.albelio.android.coupon.task.CouponDownloadTask;
import jp.co.albelio.android.coupon.task.CouponSaveTask;
import jp.co.albelio.android.coupon.task.ShopDetailLogTask;
import jp.co.albelio.android.coupon.util.CouponUtils;
import jp.co.albelio.android.coupon.util.StringUtils;
import jp.co.albelio.android.coupon.view.PagerIndicator;

/**
 * Inherits the coupon and appBean fields, onNaviButtonClick and cancelListener from
 * RouteSearchMapActivity, because none of them is declared here. The coupon field holds whichever
 * CouponInfoDto the screen was last built from.
 */
public class ShopDetailActivity extends RouteSearchMapActivity {

    /**
     * Holds the countdown timer for the expiry text while one is running, and is null before the
     * first build. setContent cancels the old timer before replacing it, and onStop cancels it
     * too, so there is never more than one ticking.
     */
    private Timer expireTimer = null;
    /**
     * Holds the cached small bitmap and its file name, both set in setContent from ImageService
     * lookups on the current coupon.
     */
    public Bitmap smallImage = null;
    public String smallImageFileName = null;
    /**
     * Holds the middle-size bitmap, which is either taken from the cache during setContent or
     * filled later by a background load. It stays null until one of those succeeds.
     */
    public Bitmap middleImage = null;
    public String middleImageFileName = null;
    /**
     * Created along with the activity, so it posts to the main thread. The expiry TimerTask uses
     * it to update TextViews, since it runs on the Timer's own thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Stays empty unless the launching intent carried a coupon_id of exactly COUPON_ID_LENGTH
     * characters. A non-empty value makes onResume fetch the coupon instead of reading it from the
     * AppBean.
     */
    private String mNotifyCouponId = "";
    /**
     * An id must be exactly this many characters to be accepted from the intent extras. onResume
     * relies on this length when it takes the first seven characters as the shop id.
     */
    static final int COUPON_ID_LENGTH = 10;// 識別ID桁数


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.shop_detail);

        // Extras are optional: without them, or with a coupon_id of any other length,
        // mNotifyCouponId stays empty and the coupon comes from the AppBean.
        Bundle lExtra = getIntent().getExtras();
        if(lExtra != null){
            String lCouponId = lExtra.getString("coupon_id");
            if(lCouponId != null && lCouponId.length() == COUPON_ID_LENGTH){
                mNotifyCouponId = lCouponId;
            }
        }

        getSharedPreferences("user_prefs", MODE_PRIVATE);
        // Runs once per activity instance, before any onResume, so the header and bottom
        // navigation exist before ViewCreate looks up their views.
        setUpLayout();

    }

    /**
     * Reads back the coupon that onSaveInstanceState stored under CouponInfoDto.PARAM_NAME, then
     * lets the superclass restore its own state. In the AppBean path, the onResume that follows
     * still replaces it with appBean.getShopDetailInfo().
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // 復活時
        coupon = savedInstanceState.getParcelable(CouponInfoDto.PARAM_NAME);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A valid notified id makes this path download the coupon. For a ten-character id, the
        // substring keeps its first seven characters as the shop id passed to CouponDownloadTask.
        // The length check in onCreate guarantees the substring cannot go out of range.
        // mNotifyCouponId is never cleared here, so each resume starts another download.
        if(mNotifyCouponId.isEmpty() == false){
            // 識別IDの先頭7桁を店舗IDとして取得
            String lShopId = mNotifyCouponId.substring(0,7);

            CouponDownloadTask lTask = new CouponDownloadTask(this);
            lTask.execute(lShopId);

        } else {
            // Without a notified id, the coupon the shared AppBean holds for the shop detail
            // screen is shown. If the AppBean holds none, the screen stays as laid out and nothing
            // is built.
            coupon = appBean.getShopDetailInfo();
            if (coupon != null) {
                ViewCreate(coupon, appBean);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Stores the current coupon so onRestoreInstanceState can read it back under the same key.
        outState.putParcelable(CouponInfoDto.PARAM_NAME, coupon);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the one-second expiry refresh while the screen is not visible. The next onResume
        // rebuilds the view and starts a fresh timer if the coupon still needs one.
        if (expireTimer != null) {
            expireTimer.cancel();
        }
    }

    /**
     * Rebuilds the whole screen for one coupon. setContent runs first because it also sets the map
     * centre in the AppBean and hides rows that later steps leave alone. Every onResume and every
     * applyResults call runs this sequence again.
     */
    private void ViewCreate(final CouponInfoDto nCoupon, AppBean nAppBean) {
        setContent(nAppBean, nCoupon);
        setUpMapView(nCoupon);
        setUpNavigation(nAppBean, nCoupon);
        resetCouponCounter(nAppBean);
        setUpGallery(nCoupon);
        setPopupWindow(nCoupon);

    }

    /**
     * ログを書き込む
     * @param nAppBean 
     * @param nCoupon
     */
    private void requestLog(final AppBean nAppBean, CouponInfoDto nCoupon) {
        // The shopDetailLogRequested flag lives on the shared AppBean, so only the first shop
        // detail shown under that bean sends a log. The flag is set right after the task starts,
        // whatever the task's outcome, so a failed log is not retried.
        if (!nAppBean.shopDetailLogRequested) {
            ShopDetailLogTask task = new ShopDetailLogTask();
            task.execute(nCoupon);
            nAppBean.shopDetailLogRequested = true;
        }

    }

    /**
     * Fills every text row from the coupon, hiding each row whose source field is empty. It then
     * picks one of three layouts: a branch-number entry, a shop with a coupon, or a shop without
     * one. It also loads images and stores the map centre in the AppBean. The first step records a
     * shop-detail log through requestLog.
     */
    private void setContent(AppBean nAppBean, final CouponInfoDto nCoupon) {

        // ログを書き込む
        requestLog(nAppBean, nCoupon);

        // Setting text
        final TextView vShopName = (TextView) findViewById(R.id.shopDetailName);
        TextView vShopName2 = (TextView) findViewById(R.id.shopDetailName2);
        TextView vCategoryName = (TextView) findViewById(R.id.shopDetailCategoryName);
        TextView vExpired = (TextView) findViewById(R.id.shopDetailExpiredMsg);
        final TextView vExpireDate = (TextView) findViewById(R.id.shopDetailExpire);
        final TextView vExpireLabel = (TextView) findViewById(R.id.shopDetailLabelExpire);

        // applyTextView both sets the text and toggles visibility, so an empty name2 or category
        // removes that line instead of leaving a blank gap.
        applyTextView(vShopName, nCoupon.name);
        applyTextView(vShopName2, nCoupon.name2);
        applyTextView(vCategoryName, nCoupon.categoryName);

        // 外部リンク設定
        if (StringUtils.isEmpty(nCoupon.externalLinkUrl1)) {
            findViewById(R.id.shopDetailLink1Row).setVisibility(View.GONE);
        } else {
            // Each of the five external-link rows follows the same pattern. If its URL is empty
            // the row is GONE. Otherwise the text is an HTML anchor built from the URL and its
            // caption text. Because no movement method is set, the anchor only shapes the look:
            // the click listener on the whole TextView starts an ACTION_VIEW intent for the URL.
            TextView vWeb = (TextView) findViewById(R.id.shopDetailLink1Web);
            vWeb.setText(Html.fromHtml("<a href='" + nCoupon.externalLinkUrl1 + "'>" + nCoupon.externalLinkText1 + "</a>"));
            Uri uWeb = Uri.parse(nCoupon.externalLinkUrl1);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uWeb);
            vWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(intent);
                }
            });
        }
        if (StringUtils.isEmpty(nCoupon.externalLinkUrl2)) {
            findViewById(R.id.shopDetailLink2Row).setVisibility(View.GONE);
        } else {
            TextView vWeb = (TextView) findViewById(R.id.shopDetailLink2Web);
            vWeb.setText(Html.fromHtml("<a href='" + nCoupon.externalLinkUrl2 + "'>" + nCoupon.externalLinkText2 + "</a>"));
            Uri uWeb = Uri.parse(nCoupon.externalLinkUrl2);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uWeb);
            vWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(intent);
                }
            });
        }
        if (StringUtils.isEmpty(nCoupon.externalLinkUrl3)) {
            findViewById(R.id.shopDetailLink3Row).setVisibility(View.GONE);
        } else {
            TextView vWeb = (TextView) findViewById(R.id.shopDetailLink3Web);
            vWeb.setText(Html.fromHtml("<a href='" + nCoupon.externalLinkUrl3 + "'>" + nCoupon.externalLinkText3 + "</a>"));
            Uri uWeb = Uri.parse(nCoupon.externalLinkUrl3);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uWeb);
            vWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(intent);
                }
            });
        }
        if (StringUtils.isEmpty(nCoupon.externalLinkUrl4)) {
            findViewById(R.id.shopDetailLink4Row).setVisibility(View.GONE);
        } else {
            TextView vWeb = (TextView) findViewById(R.id.shopDetailLink4Web);
            vWeb.setText(Html.fromHtml("<a href='" + nCoupon.externalLinkUrl4 + "'>" + nCoupon.externalLinkText4 + "</a>"));
            Uri uWeb = Uri.parse(nCoupon.externalLinkUrl4);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uWeb);
            vWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(intent);
                }
            });
        }
        if (StringUtils.isEmpty(nCoupon.externalLinkUrl5)) {
            findViewById(R.id.shopDetailLink5Row).setVisibility(View.GONE);
        } else {
            TextView vWeb = (TextView) findViewById(R.id.shopDetailLink5Web);
            vWeb.setText(Html.fromHtml("<a href='" + nCoupon.externalLinkUrl5 + "'>" + nCoupon.externalLinkText5 + "</a>"));
            Uri uWeb = Uri.parse(nCoupon.externalLinkUrl5);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uWeb);
            vWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(intent);
                }
            });
        }

        // The remaining info rows follow one rule: an empty field hides its whole row, and a
        // non-empty field sets the row's text.
        if (StringUtils.isEmpty(nCoupon.businessHours)) {
            findViewById(R.id.shopDetailBusinessHourRow).setVisibility(View.GONE);
        } else {
            TextView vBusinessHour = (TextView) findViewById(R.id.shopDetailBusinessHour);
            vBusinessHour.setText(nCoupon.businessHours);
        }
        if (StringUtils.isEmpty(nCoupon.address)) {
            View vAddressRow = findViewById(R.id.shopDetailAddressRow);
            vAddressRow.setVisibility(View.GONE);

        } else {
            TextView vAddress = (TextView) findViewById(R.id.shopDetailAddress);
            vAddress.setText(nCoupon.address);
        }
        if (StringUtils.isEmpty(nCoupon.access)) {
            findViewById(R.id.shopDetailAccessRow).setVisibility(View.GONE);
        } else {
            TextView vAccess = (TextView) findViewById(R.id.shopDetailAccess);
            vAccess.setText(nCoupon.access);
        }
        if (StringUtils.isEmpty(nCoupon.tel)) {
            findViewById(R.id.shopDetailPhoneRow).setVisibility(View.GONE);
        } else {
            TextView vPhone = (TextView) findViewById(R.id.shopDetailPhone);
            Button bPhone = (Button) findViewById(R.id.shopDetailLinkPhone);
            vPhone.setText(nCoupon.tel);
            // ACTION_DIAL with a tel: URI opens the dialer with the number filled in but does not
            // place the call. The button carries the listener, not the number text.
            Uri uPhone = Uri.parse("tel:" + nCoupon.tel);
            final Intent intent = new Intent(Intent.ACTION_DIAL, uPhone);
            bPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(intent);
                }
            });
        }
        if (StringUtils.isEmpty(nCoupon.holiday)) {
            findViewById(R.id.shopDetailHolidayRow).setVisibility(View.GONE);
        } else {
            TextView vHoliday = (TextView) findViewById(R.id.shopDetailHoliday);
            vHoliday.setText(nCoupon.holiday);
        }

        if (StringUtils.isEmpty(nCoupon.fax)) {
            findViewById(R.id.shopDetailFaxRow).setVisibility(View.GONE);
        } else {
            TextView vFax = (TextView) findViewById(R.id.shopDetailFax);
            vFax.setText(nCoupon.fax);
        }

        if (StringUtils.isEmpty(nCoupon.rate)) {
            findViewById(R.id.shopDetailRateRow).setVisibility(View.GONE);
        } else {
            TextView vRate = (TextView) findViewById(R.id.shopDetailRate);
            vRate.setText(nCoupon.rate);
        }

        if (StringUtils.isEmpty(nCoupon.web)) {
            findViewById(R.id.shopDetailWebRow).setVisibility(View.GONE);
        } else {
            TextView vWeb = (TextView) findViewById(R.id.shopDetailWeb);
            Button bWeb = (Button) findViewById(R.id.shopDetailLinkWeb);
            vWeb.setText(nCoupon.web);
            // The web row shows the raw URL as text, and its separate button opens it with
            // ACTION_VIEW.
            Uri uWeb = Uri.parse(nCoupon.web);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uWeb);
            bWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(intent);
                }
            });
        }

        if (StringUtils.isEmpty(nCoupon.comment)) {
            findViewById(R.id.shopDetailCommentRow).setVisibility(View.GONE);
        } else {
            TextView vComment = (TextView) findViewById(R.id.shopDetailComment);
            vComment.setText(nCoupon.comment);
        }

        // A categoryId of "999" marks a branch-number entry. Its id is shown as the branch number,
        // the branch image is shown, and every coupon-related block, button and the category name
        // are hidden. The coupon branch below is then skipped entirely.
        if (nCoupon.categoryId.equals("999")) {// 枝番の場合
            TextView vBranchNumber = (TextView) findViewById(R.id.shopDetailBranchNumber);
            vBranchNumber.setText(nCoupon.id);
            findViewById(R.id.shopDetailBranchNumberRow).setVisibility(View.VISIBLE);
            findViewById(R.id.shopDetailMiddleImageBranch).setVisibility(View.VISIBLE);
            findViewById(R.id.shopDetailLabelShopInfo).setVisibility(View.GONE);
            findViewById(R.id.shopDetailCouponBlock).setVisibility(View.GONE);
            findViewById(R.id.shopDetailConfirm).setVisibility(View.GONE);
            findViewById(R.id.shopDetailButtonBlock).setVisibility(View.GONE);
            findViewById(R.id.shopDetailCategoryName).setVisibility(View.GONE);

        } else if (StringUtils.isNotEmpty(nCoupon.couponId)) {
            TextView vCouponTitle = (TextView) findViewById(R.id.shopDetailCouponTitle);
            TextView vCouponTitle2 = (TextView) findViewById(R.id.shopDetailCouponTitle2);
            TextView vCouponDiscount = (TextView) findViewById(R.id.shopDetailCouponDiscount);
            TextView vCouponContent = (TextView) findViewById(R.id.shopDetailCouponContent);
            TextView vCouponContent2 = (TextView) findViewById(R.id.shopDetailCouponContent2);
            TextView vCouponCount = (TextView) findViewById(R.id.shopDetailRemainCount);
            View vExpireBlock = findViewById(R.id.shopDetailExpireBlock);

            // A couponTimesale of "0" shows the running download count in place of the
            // remaining-count row. Any other value shows remaining and issued counts, but only
            // when couponDLType is not "0".
            if ("0".equals(nCoupon.couponTimesale)) {
                findViewById(R.id.shopDetailCountRow).setVisibility(View.GONE);
                findViewById(R.id.shopDetailDownloadCountRow).setVisibility(View.VISIBLE);
                TextView vDownloadCount = (TextView) findViewById(R.id.shopDetailDownloadCount);
                vDownloadCount.setText(nCoupon.couponDownloadCount);
            } else {

                if (!"0".equals(nCoupon.couponDLType)) {

                    findViewById(R.id.shopDetailCountRow).setVisibility(View.VISIBLE);
                    vCouponCount.setText(nCoupon.couponRemainCount);

                    // Joins the issued count onto the remaining count. For example, a remaining
                    // count of "5" and a ticketing count of "20" read as "5" followed by " /
                    // <issued label> 20".
                    final String publishCount = " / " + getString(R.string.label_coupon_publish_count) + " "
                            + nCoupon.couponTicketingCount;
                    TextView ticketingCountTextView = (TextView) findViewById(R.id.shopDetailTicketingCount);
                    ticketingCountTextView.setText(publishCount);
                    ticketingCountTextView.setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.shopDetailCountRow).setVisibility(View.GONE);
                }

            }
            // Content lines always go through applyTextView. The title and discount views are
            // chosen next by couponDisplayType.
            applyTextView(vCouponContent, nCoupon.couponContent);
            applyTextView(vCouponContent2, nCoupon.couponContent2);

            // Display type 0 shows the two title lines. Type 1 shows the discount amount with its
            // suffix string, and type 2 shows the discount percent with its suffix. Any other
            // number sets none of them. A non-numeric value makes Integer.parseInt throw
            // NumberFormatException.
            switch (Integer.parseInt(nCoupon.couponDisplayType)) {
                case 0:
                    applyTextView(vCouponTitle, nCoupon.couponTitle);
                    applyTextView(vCouponTitle2, nCoupon.couponTitle2);
                    break;
                case 1:
                    vCouponDiscount.setText(nCoupon.couponDiscountAmount + getResources().getString(R.string.coupon_discount_amount_safix));
                    vCouponDiscount.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    vCouponDiscount.setText(nCoupon.couponDiscountPercent + getResources().getString(R.string.coupon_discount_percent_safix));
                    vCouponDiscount.setVisibility(View.VISIBLE);
                    break;
            }

            // Chooses one of four expiry displays, checked in order: hidden for download type "0",
            // an expired message, a start notice for a coupon not yet started, or a live countdown
            // for a running coupon.
            if ("0".equals(nCoupon.couponDLType)) {
                // ダウンロード種別が0の場合は、有効期限を表示しないようにします。
                vExpireBlock.setVisibility(View.GONE);

            } else if (CouponUtils.isExpired(nCoupon)) {
                // An expired coupon shows only the expired message, with the whole expiry block
                // gone.
                vExpired.setVisibility(View.VISIBLE);
                vExpireBlock.setVisibility(View.GONE);
            } else if (CouponUtils.isNotStarted(nCoupon)) {
                TextView vCouponStart = (TextView) findViewById(R.id.shopDetailCouponStart);
                View vCouponRow = findViewById(R.id.shopDetailExpireRow);
                // A coupon not yet started shows its start text from CouponUtils and hides the
                // expiry row, so no timer is started for it.
                vCouponStart.setText(CouponUtils.getCouponStartString(this, nCoupon, true));
                vCouponStart.setVisibility(View.VISIBLE);
                vCouponRow.setVisibility(View.GONE);

            } else {
                // Each build of the view creates a new timer and assigns it here, cancelling the one
                // it replaces; onStop cancels the current one. The first tick comes after 1 second and
                // later ticks follow every second.
                if (expireTimer != null) {
                    expireTimer.cancel();
                }
                expireTimer = new Timer();
                expireTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread: the expiry text is computed there, and the
                        // TextView updates are posted through mHandler to the main thread. The
                        // TextViews are the final locals captured when this build ran.
                        final CouponExpireDto expire = CouponUtils.getCouponExpireString(ShopDetailActivity.this, nCoupon);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                vExpireDate.setText(expire.value);
                                vExpireLabel.setText(expire.label);
                            }
                        });

                    }
                }, 1000, 1000);
            }
            
            // 印刷クーポンリクエスト表示制御
            if("1".equals(nCoupon.couponPrintRequest)){
                (findViewById(R.id.shopDetailBtnGetCoupon)).setVisibility(View.GONE);
                (findViewById(R.id.shopDetailConfirm)).setVisibility(View.GONE);
                (findViewById(R.id.CoupponPrintRequetMagTextView)).setVisibility(View.VISIBLE);
            }
            
            // 会員限定クーポン制御
            if("1".equals(nCoupon.couponMembersAppLimited)){
                String lProductCheck = "product";
                if(lProductCheck.equals("free")){
                    
                    (findViewById(R.id.shopDetailBtnGetCoupon)).setVisibility(View.GONE);
                    (findViewById(R.id.shopDetailConfirm)).setVisibility(View.GONE);

                    TextView lAppLink = (TextView) findViewById(R.id.CouponMembersOnlyMagTextView);

                    
                    final CharSequence lMsgChar = Html.fromHtml(getString(R.string.label_coupon_members_only_confirm));
                    lAppLink.setText( lMsgChar );
                    lAppLink.setVisibility(View.VISIBLE);
                    MovementMethod lMethod = LinkMovementMethod.getInstance();
                    lAppLink.setMovementMethod(lMethod);
                }
            }
            
            
            // Checked again after the print-request step, so download type "0" always ends with
            // the download button hidden, whatever the earlier steps set.
            if ("0".equals(nCoupon.couponDLType)) {
                // ダウンロード種別が0の場合は、ダウンロードボタンが表示されないようにします。
                findViewById(R.id.shopDetailBtnGetCoupon).setVisibility(View.GONE);
            }
            
            
        } else {

            // A shop without a couponId shows only its shop info: the coupon block, the button
            // block and the confirm area are hidden.
            findViewById(R.id.shopDetailCouponBlock).setVisibility(View.GONE);
            findViewById(R.id.shopDetailButtonBlock).setVisibility(View.GONE);
            findViewById(R.id.shopDetailConfirm).setVisibility(View.GONE);

        }

        // The middle image is loaded only when the coupon or the shop has a middle image name. The
        // file name is recorded before the bitmap is known.
        if (StringUtils.isNotEmpty(nCoupon.couponImageMiddle) || StringUtils.isNotEmpty(nCoupon.shopImageMiddle)) {
            Bitmap middleImage = ImageService.getMiddleImageCache(nCoupon);
            middleImageFileName = ImageService.getMiddleImageFileName(nCoupon);


            if (middleImage != null) {
                this.middleImage = middleImage;
            } else {
                // On a cache miss the bitmap is fetched on a background thread and written
                // straight into the middleImage field. Readers see null until that finishes.
                new AsyncTask<CouponInfoDto, Void, Void>() {

                    @Override
                    protected Void doInBackground(CouponInfoDto... params) {
                        CouponInfoDto coupon = params[0];
                        ShopDetailActivity.this.middleImage = ImageService.getMiddleImage(coupon);
                        return null;
                    }

                }.execute(nCoupon);
            }
        }


        // The small image is taken only from the cache, with no fallback load, so smallImage may
        // be null here.
        smallImage = ImageService.getSmallImageCache(nCoupon);
        smallImageFileName = ImageService.getSmallImageFileName(nCoupon);

        // 地図拡大時の地図中心位置設定
        int lat = Math.round(Float.parseFloat(coupon.lat) * 1E6F);
        int lon = Math.round(Float.parseFloat(coupon.lon) * 1E6F);
        // The map centre uses the coupon field rather than nCoupon; both are the same object when
        // reached through ViewCreate. Degrees become integer microdegrees for GeoPoint, so a
        // latitude of "35.5" becomes 35500000. The conversion goes through float, which keeps
        // about seven significant digits. A non-numeric string makes Float.parseFloat throw
        // NumberFormatException.
        GeoPoint point = new GeoPoint(lat, lon);
        appBean.setMapSettings(point);
    }

    /**
     * Attaches listeners to the coupon download button, the three bottom-menu buttons and the two
     * navigation buttons. Intents for the menu buttons are built now, when the view is built, not
     * when a button is clicked.
     */
    private void setUpNavigation(final AppBean nAppBean, final CouponInfoDto nCoupon) {
        Button bGetCoupon = (Button) findViewById(R.id.shopDetailBtnGetCoupon);
        bGetCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 残数が０
                if (nCoupon.couponRemainCount.equals("0")) {
                    // The checks run in order: a remaining count of exactly "0" blocks the
                    // download first, then a couponId already present in the AppBean's myCoupon
                    // map. Only when neither applies is the user asked to confirm.
                    new AlertDialog.Builder(ShopDetailActivity.this).setMessage(R.string.msg_coupon_remain_count_empty)
                                                                    .setPositiveButton(R.string.msg_ok,
                                                                                       new DialogInterface.OnClickListener() {
                                                                                           @Override
                                                                                           public void onClick(DialogInterface dialog,
                                                                                                               int which) {
                                                                                           }
                                                                                       })
                                                                    .show();
                    
                // ダウンロード済
                } else if (nAppBean.myCoupon.containsKey(nCoupon.couponId)) {
                    new AlertDialog.Builder(ShopDetailActivity.this).setMessage(R.string.msg_coupon_arlady_dowonloaded)
                                                                    .setPositiveButton(R.string.msg_ok,
                                                                                       new DialogInterface.OnClickListener() {
                                                                                           @Override
                                                                                           public void onClick(DialogInterface dialog,
                                                                                                               int which) {
                                                                                           }
                                                                                       })
                                                                    .show();
                    
                } else {
                    // ダウンロード可
                    new AlertDialog.Builder(ShopDetailActivity.this).setTitle(R.string.label_confirm)
                                                                    .setMessage(R.string.cfm_download_coupon)
                                                                    .setNegativeButton(R.string.label_no,
                                                                                       new DialogInterface.OnClickListener() {
                                                                                           @Override
                                                                                           public void onClick(DialogInterface dialog,
                                                                                                               int which) {

                                                                                           }
                                                                                       })
                                                                    .setPositiveButton(R.string.label_yes,
                                                                                       new DialogInterface.OnClickListener() {
                                                                                           @Override
                                                                                           public void onClick(DialogInterface dialog,
                                                                                                               int which) {
                                                                                               // The save starts only after the user confirms with
                                                                                               // yes, while "no" just closes the dialog.
                                                                                               // showAfterSaveDialog takes a result code and this
                                                                                               // coupon to report the outcome of a save.
                                                                                               CouponSaveTask task = new CouponSaveTask(ShopDetailActivity.this);
                                                                                               task.execute(nCoupon);
                                                                                           }
                                                                                       })
                                                                    .show();
                }
            }
        });

        Button bMyCoupon = (Button) findViewById(R.id.MenuButtonMyCoupon);
        // My Coupon and Coupon Search finish this screen after starting the next one, so back does
        // not return here. Information starts without finishing, so back comes back to this
        // screen.
        final Intent iMyCoupon = new Intent(this, MyCouponActivity.class);
        bMyCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(iMyCoupon);
                ShopDetailActivity.this.finish();
            }

        });

        Button bCouponSearch = (Button) findViewById(R.id.MenuButtonCouponSearch);
        Intent iCouponSearch;
        // Returns to the class of the last coupon search screen recorded in the AppBean, or to
        // CouponMapActivity when none is recorded. A new instance of that class is started, not
        // the recorded one.
        if (appBean.lastCouponSearchActivity == null) {
            iCouponSearch = new Intent(this, CouponMapActivity.class);
        } else {
            iCouponSearch = new Intent(this, appBean.lastCouponSearchActivity.getClass());
        }

        final Intent intent1 = iCouponSearch;
        bCouponSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(intent1);
                ShopDetailActivity.this.finish();
            }

        });

        Button binformation = (Button) findViewById(R.id.MenuButtonInformation);
        final Intent iInformation = new Intent(this, InformationActivity.class);
        binformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(iInformation);

            }
        });

        // Asks for confirmation first. Yes calls the inherited onNaviButtonClick, and no uses the
        // inherited cancelListener.
        Button bNavi = (Button) findViewById(R.id.shopDetailNaviButton);
        bNavi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ShopDetailActivity.this);
                builder.setMessage(R.string.msg_open_navigation)
                                                       .setPositiveButton(getString(R.string.label_yes),
                                                                          new DialogInterface.OnClickListener() {
                                                                              @Override
                                                                              public void onClick(DialogInterface dialog,
                                                                                                  int which) {
                                                                                  onNaviButtonClick();
                                                                              }
                                                                          })
                                                       .setNegativeButton(getString(R.string.label_no), cancelListener);
                builder.show();
            }
        });
        
        Button lButtonNaviCon = (Button) findViewById(R.id.shopDetailNaviConButton);
        lButtonNaviCon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // NaviCon起動処理
                Uri lUri = null;
                // When the package checked by isNaviconInstalled is present, the URI uses its
                // custom scheme. Otherwise it points to that package's store listing so it can be
                // installed.
                if (isNaviconInstalled()) {
                    // NaviConがインストールされている場合
                    // uri生成
                    String ll_enc = coupon.lat.substring( 0, ( coupon.lat.length() - 8 ) ) + "," + coupon.lon.substring( 0, ( coupon.lon.length() - 8 ) );
                    // The ll parameter is each coordinate string with its last eight characters
                    // removed, joined by a comma. The tel parameter keeps digits only, so
                    // "03-1234-5678" becomes "0312345678". The shop name goes in as the title, and
                    // callURL gives a URI back into this app.
                    lUri = Uri.parse( "navicon://navicon.denso.co.jp/setPOI" ).buildUpon()
                        .appendQueryParameter("ver", "1.4")
                        .appendQueryParameter("ll", ll_enc)
                        .appendQueryParameter("appName", "ZGTlY2s0")
                        .appendQueryParameter("title", coupon.name)
                        .appendQueryParameter("tel", coupon.tel.replaceAll("[^0-9]", ""))
                        .appendQueryParameter("callURL", "hiscoupon://coupon_map")
                        .build();
                } else {
                    // NaviConがインストールされていない場合
                    // Google Playへのリンク表示
                    lUri = Uri.parse( "https://play.google.com/store/apps/details?id=jp.co.denso.navicon.view" );
                }
                
                // アクティビティの呼び出し
                Intent lIntent = new Intent(Intent.ACTION_VIEW, lUri);
                // If no activity claims the URI, the same intent goes through a chooser instead.
                try {
                    startActivity(lIntent);
                } catch (ActivityNotFoundException e) {
                    // 起動可能なアクティビティが無い場合
                    startActivity(Intent.createChooser(lIntent, null));
                }
            }
        });

    }

    /**
     * Sets the header title, inflates the shared bottom navigation into its container, and gives
     * the Coupon Search menu button its highlighted background. The background is set right after
     * inflation because that button comes from the inflated layout.
     */
    private void setUpLayout() {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Menu Title
        ((TextView) findViewById(R.id.TweetHeaderTitle)).setText(R.string.label_shop_info);

        inflater.inflate(R.layout.bottom_navigation, (ViewGroup) findViewById(R.id.BottomNvigation));

        // Background
        findViewById(R.id.MenuButtonCouponSearch).setBackgroundResource(R.drawable.bg_menu_coupon_search_on);

    }


    /**
     * Shows the number of entries in the AppBean's myCoupon map on the My Coupon badge. With zero
     * entries the badge becomes INVISIBLE rather than GONE, so it keeps its layout space.
     */
    public void resetCouponCounter(AppBean nAppBean) {
        TextView vMyCouponCount = (TextView) findViewById(R.id.MenuButtonMyCouponCount);
        if (nAppBean.myCoupon.size() > 0) {
            vMyCouponCount.setText(String.valueOf(nAppBean.myCoupon.size()));
            vMyCouponCount.setVisibility(View.VISIBLE);
        } else {
            vMyCouponCount.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes a result code and the saved coupon. SC_OK shows a success dialog whose OK opens
     * CouponViewActivity for this coupon. SC_EMPTY shows the out-of-stock toast. Any other code is
     * reported as a connection failure.
     */
    public void showAfterSaveDialog(Integer result, final CouponInfoDto nCoupon) {
        if (result == ApiService.SC_OK) {
            final Intent intent = new Intent(this, CouponViewActivity.class);
            new AlertDialog.Builder(this).setMessage(R.string.msg_download_succeed)
                                         .setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                                             @Override
                                             public void onClick(DialogInterface dialog, int which) {
                                                 // These extras tell CouponViewActivity which coupon
                                                 // to open and that it was opened straight after a
                                                 // save.
                                                 intent.putExtra("BUNDLE_KEY_COUPON_ID", nCoupon.couponId);
                                                 intent.putExtra("OPEN_REFERED_SAVE", true);
                                                 startActivity(intent);
                                             }
                                         }).show();
        } else if (result == ApiService.SC_EMPTY) {
            Toast.makeText(this, getResources().getString(R.string.msg_coupon_remain_count_empty), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.msg_download_connection_faild), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the view with its text when the text is non-empty; otherwise it removes the view from
     * the layout with GONE. Callers rely on this so that empty optional fields leave no gap.
     */
    private void applyTextView(TextView view, String text) {
        if (StringUtils.isNotEmpty(text)) {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Centres the map on the coupon at zoom level 17 and drops one marker there. Each call adds a
     * new overlay to the map's overlay list, and existing overlays are not removed.
     */
    private void setUpMapView(CouponInfoDto nCoupon) {
        MapView mapView = (MapView) findViewById(R.id.shopDetailMap);
        MapController mapController = mapView.getController();

        // marker position
        GeoPoint point = new GeoPoint(nCoupon.getLatitude(), nCoupon.getLongitude());

        mapController.setCenter(point);
        int zoom = 17; // Zoom Level
        mapController.setZoom(zoom);
        mapView.invalidate();

        Drawable pin;
        int pinResource = R.drawable.marker_red;
        // Category ids of 899 and above get a purple marker and all lower ids a red one, so "999"
        // entries are purple. A non-numeric categoryId makes Integer.parseInt throw.
        if (Integer.parseInt(nCoupon.categoryId) >= 899) {
            pinResource = R.drawable.marker_purple;
        }
        pin = getResources().getDrawable(pinResource);

        // create and add marker
        MarkerItemizedOverlay pinItemizedOverlay = new MarkerItemizedOverlay(pin);
        pinItemizedOverlay.addPoint(point);

        mapView.getOverlays().add(pinItemizedOverlay);
    }

    /**
     * Collects up to four coupon middle images, each with its caption, skipping empty names while
     * keeping their order. For example, only images 1 and 3 set gives a two-item gallery. The page
     * indicator is sized to the number of items collected.
     */
    private void setUpGallery(CouponInfoDto nCoupon) {
        ArrayList<ShopDetailGalleryAdapter.GalleryItem> itemList = new ArrayList<ShopDetailGalleryAdapter.GalleryItem>(4);
        if (!TextUtils.isEmpty(nCoupon.couponImageMiddle)) {
            itemList.add(new ShopDetailGalleryAdapter.GalleryItem(nCoupon.couponImageMiddle, nCoupon.couponImageCaption));
        }
        if (!TextUtils.isEmpty(nCoupon.couponImageMiddle2)) {
            itemList.add(new ShopDetailGalleryAdapter.GalleryItem(nCoupon.couponImageMiddle2, nCoupon.couponImageCaption2));
        }
        if (!TextUtils.isEmpty(nCoupon.couponImageMiddle3)) {
            itemList.add(new ShopDetailGalleryAdapter.GalleryItem(nCoupon.couponImageMiddle3, nCoupon.couponImageCaption3));
        }
        if (!TextUtils.isEmpty(nCoupon.couponImageMiddle4)) {
            itemList.add(new ShopDetailGalleryAdapter.GalleryItem(nCoupon.couponImageMiddle4, nCoupon.couponImageCaption4));
        }

        Gallery gallery = (Gallery) findViewById(R.id.Gallery);
        ShopDetailGalleryAdapter adapter = new ShopDetailGalleryAdapter(getApplicationContext(), itemList);
        gallery.setAdapter(adapter);

        final PagerIndicator pagerIndicator = (PagerIndicator) findViewById(R.id.PagerIndicator);
        // The indicator follows the gallery selection. With an empty list its count is zero, and
        // no selection events arrive.
        pagerIndicator.setCount(itemList.size());
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                pagerIndicator.setCurrentPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

    }

    /**
     * Public entry for replacing the shown coupon: a non-null result becomes the current coupon
     * and the whole view is rebuilt, while null leaves the screen unchanged.
     */
    public void applyResults(final CouponInfoDto nCoupon) {

        if (nCoupon != null) {
            coupon = nCoupon;
            ViewCreate(nCoupon, appBean);
        }

    }

    /**
     * Reports whether the fixed package name below is installed. getPackageInfo throws
     * NameNotFoundException for a missing package, which is caught and leaves the result false.
     */
    private boolean isNaviconInstalled() {
        boolean ret = false;
        try {
            PackageInfo info = getPackageManager().getPackageInfo("jp.co.denso.navicon.view", PackageManager.GET_META_DATA);
            if (info != null) {
                ret = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return ret;
    }

}
