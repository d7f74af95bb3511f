/*
 * Shows one coupon in full: its text fields, validity state with a live countdown, phone and web
 * links, a map pin, and links to other screens and to an external navigation app. onCreate reads
 * the coupon id and the delete-hiding flag from the intent and looks the coupon up in the
 * application object. onCreate also inflates the bottom menu. onResume then either closes the
 * screen when no coupon was found or fills the views, wires the buttons, centres the map and
 * refreshes the coupon count. A background Timer refreshes the expiry text each second until
 * onStop cancels it.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.dto.CouponExpireDto;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.overlay.MarkerItemizedOverlay;
import jp.co.albelio.android.coupon.service.ImageService;
import jp.co.albelio.android.coupon.util.CouponUtils;
import jp.co.albelio.android.coupon.util.StringUtils;

public class CouponViewActivity extends RouteSearchMapActivity {

	/**
	 * Intent extra key for the coupon id that onCreate passes to AppBean.getCouponByCouponId.
	 */
	public static final String BUNDLE_KEY_COUPON_ID = "BUNDLE_KEY_COUPON_ID";
	/**
	 * Intent extra key for a boolean; when true, setContent hides the delete button.
	 */
	public static final String OPEN_REFERED_SAVE = "OPEN_REFERED_SAVE";

	AppBean appBean;
	private ImageView vMiddleImage;
	private ProgressBar	progressBar;
	/**
	 * Created with the activity on the thread that builds it, so posts from the Timer thread run
	 * where views may be touched.
	 */
	private final Handler mHandler = new Handler();
	private Timer expireTimer=null;
	/**
	 * Stays false when the extras hold no such key, because Bundle.getBoolean returns false for a
	 * missing key.
	 */
	private boolean openReferedSave = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.coupon_view);

		// The application object is cast to AppBean; it holds the coupon lookup, the saved coupon
		// list and the last search screen used.
		appBean = (AppBean) getApplication();

		Bundle bundle = this.getIntent().getExtras();

		if (bundle != null) {
			openReferedSave = bundle.getBoolean(OPEN_REFERED_SAVE);
			String couponId = bundle.getString(BUNDLE_KEY_COUPON_ID);
			this.coupon = appBean.getCouponByCouponId(couponId);
		}

		// Must run before onResume, because setUpNavigation looks up the menu buttons that this
		// inflates.
		setUpLayout();
	}

	@Override
	public void onResume() {
		super.onResume();
		// coupon stays null when the intent had no extras or the id matched nothing, so the screen
		// shows a failure toast and closes without touching any view.
		if (coupon == null) {
			Toast.makeText(CouponViewActivity.this, getString(R.string.msg_coupon_load_faild), Toast.LENGTH_LONG).show();
			finish();
		}
		else {
			setUpNavigation();
			setContent();
			setUpMapView();
			resetCouponCounter();
			this.setPopupWindow(coupon);
		}
	}

	/**
	 * Every optional field follows one rule: an empty value hides its whole row, otherwise the
	 * value is written into the row's TextView. The validity block then picks exactly one of three
	 * states: expired, not yet started, or running with a countdown.
	 */
	public void setContent() {
		final String sCouponCode = getResources().getString(R.string.label_coupon_code) + coupon.couponCode;

		vMiddleImage = (ImageView) findViewById(R.id.couponViewPhoto);
		progressBar = (ProgressBar) findViewById(R.id.couponViewProgress);

		TextView vCouponCode = (TextView) findViewById(R.id.couponViewCouponCode);
		vCouponCode.setText(sCouponCode);


		TextView vName = (TextView) findViewById(R.id.couponViewName);
		TextView vName2 = (TextView) findViewById(R.id.couponViewName2);
		this.applyTextView(vName, coupon.name);
		this.applyTextView(vName2, coupon.name2);

		TextView vCouponContent = (TextView) findViewById(R.id.couponViewCouponContent);
		TextView vCouponContent2 = (TextView) findViewById(R.id.couponViewCouponContent2);
		this.applyTextView(vCouponContent, coupon.couponContent);
		this.applyTextView(vCouponContent2, coupon.couponContent2);

		if (StringUtils.isEmpty(coupon.businessHours)) {
			findViewById(R.id.couponViewBusinessHourRow).setVisibility(View.GONE);
		} else {
			TextView vBusinessHour = (TextView) findViewById(R.id.couponViewBusinessHour);
			vBusinessHour.setText(coupon.businessHours);
		}

		if (StringUtils.isEmpty(coupon.access)) {
			findViewById(R.id.couponViewAccessRow).setVisibility(View.GONE);
		} else {
			TextView vAccess = (TextView) findViewById(R.id.couponViewAccess);
			vAccess.setText(coupon.access);
		}

		if (StringUtils.isEmpty(coupon.address)) {
			findViewById(R.id.couponViewAddressRow).setVisibility(View.GONE);
		} else {
			TextView vAddress = (TextView) findViewById(R.id.couponViewAddress);
			vAddress.setText(coupon.address);
		}


		TextView vExpired = (TextView) findViewById(R.id.couponViewExpiredMsg);
		final TextView vExpireDate = (TextView) findViewById(R.id.couponViewExpire);
		final TextView vExpireLabel = (TextView) findViewById(R.id.couponViewLabelExpire);
		final View vExpireBlock = findViewById(R.id.couponViewExpireRow);

		// A download type of "0" hides the expiry row even before the validity checks below run.
		if("0".equals(coupon.couponDLType)){
			vExpireBlock.setVisibility(View.GONE);
		}
		// The expired check comes first, so an expired coupon never shows a start date or
		// countdown, whatever its start time.
		if(CouponUtils.isExpired(coupon)){
			vExpired.setVisibility(View.VISIBLE);
			vExpireBlock.setVisibility(View.GONE);

		}
		else if(CouponUtils.isNotStarted(coupon)){
			TextView vCouponStart = (TextView) findViewById(R.id.couponViewCouponStart);

			vCouponStart.setText(CouponUtils.getCouponStartString(this, coupon, true));
			vCouponStart.setVisibility(View.VISIBLE);

			vExpireBlock.setVisibility(View.GONE);
		}
		else {
			// The first text is set at once, so the row is filled before the Timer's first tick.
			final CouponExpireDto expire = CouponUtils.getCouponExpireString(this, coupon);
			vExpireDate.setText(expire.value);
			vExpireLabel.setText(expire.label);

			// setContent runs on every onResume, so each resume that reaches this branch starts a
			// new Timer; the one it replaces is cancelled first, and onStop cancels the current one.
			if (expireTimer != null) {
				expireTimer.cancel();
			}
			expireTimer = new Timer();
			// First run after 1000 ms, then every 1000 ms. Each run builds the text on the Timer
			// thread and hands only the setText calls to mHandler.
			expireTimer.schedule(new TimerTask() {
				public void run() {
					final CouponExpireDto cExpire = CouponUtils.getCouponExpireString(CouponViewActivity.this, coupon);
					mHandler.post(new Runnable() {
						public void run() {
							vExpireDate.setText(cExpire.value);
							vExpireLabel.setText(cExpire.label);
						}});
				}}, 1000, 1000);
		}

		TextView vPhoneHead = (TextView) findViewById(R.id.couponViewPhoneHead);
		if (StringUtils.isEmpty(coupon.tel)) {
			View vPhoneRow = findViewById(R.id.couponViewPhoneRow);
			vPhoneRow.setVisibility(View.GONE);
			vPhoneHead.setVisibility(View.GONE);
		} else {
			TextView vPhone = (TextView) findViewById(R.id.couponViewPhone);
			Button bPhone = (Button)findViewById(R.id.couponViewLinkPhone);
			vPhone.setText(coupon.tel);
			vPhoneHead.setText(coupon.tel);
			// The raw phone value goes into a tel: URI for ACTION_DIAL, which opens the dialer
			// with the number filled in and does not place the call.
			String phoneNum = "tel:"+coupon.tel;
			Uri uPhone = Uri.parse(phoneNum);
			final Intent intent = new Intent(Intent.ACTION_DIAL,uPhone);
			bPhone.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View aV) {
					startActivity(intent);
				}
			});

		}

		if (StringUtils.isEmpty(coupon.fax)) {
			findViewById(R.id.couponViewFaxRow).setVisibility(View.GONE);
		} else {
			TextView vFax = (TextView) findViewById(R.id.couponViewFax);
			vFax.setText(coupon.fax);
		}


		if (StringUtils.isEmpty(coupon.holiday)) {
			findViewById(R.id.couponViewHolidayRow).setVisibility(View.GONE);
		} else {
			TextView vHoliday = (TextView) findViewById(R.id.couponViewHoliday);
			vHoliday.setText(coupon.holiday);
		}


		if (StringUtils.isEmpty(coupon.rate)) {
			findViewById(R.id.couponViewRateRow).setVisibility(View.GONE);
		} else {
			TextView vRate = (TextView) findViewById(R.id.couponViewRate);
			vRate.setText(coupon.rate);
		}

		if (StringUtils.isEmpty(coupon.web)) {
			findViewById(R.id.couponViewWebRow).setVisibility(View.GONE);
		} else {
			TextView vWeb = (TextView) findViewById(R.id.couponViewWeb);
			Button bWeb = (Button)findViewById(R.id.couponViewLinkWeb);
			vWeb.setText(coupon.web);
			// The web value is parsed as given, with no scheme added, and opened with ACTION_VIEW.
			Uri uWeb = Uri.parse(coupon.web);
			final Intent intent = new Intent(Intent.ACTION_VIEW,uWeb);
			bWeb.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View aV) {
					startActivity(intent);
				}
			});
		}

		if (StringUtils.isEmpty(coupon.comment)) {
			findViewById(R.id.couponViewCommentRow).setVisibility(View.GONE);
		} else {
			TextView vComment = (TextView) findViewById(R.id.couponViewComment);
			vComment.setText(coupon.comment);
		}

		TextView vCouponDiscount = (TextView) findViewById(R.id.couponViewCouponDiscount);
		TextView vCouponTitle = (TextView) findViewById(R.id.couponViewCouponTitle);
		TextView vCouponTitle2 = (TextView) findViewById(R.id.couponViewCouponTitle2);
		// Integer.parseInt throws NumberFormatException on a non-numeric type. Any number other
		// than 0, 1 or 2 matches no case, so neither the title nor the discount text is set.
		switch(Integer.parseInt(coupon.couponDisplayType)){
		case 0:
			this.applyTextView(vCouponTitle, coupon.couponTitle);
			this.applyTextView(vCouponTitle2, coupon.couponTitle2);
			break;
		case 1:
			// Amount and percent are shown as the stored string followed by a suffix resource,
			// e.g. "500" plus the amount suffix.
			vCouponDiscount.setText(coupon.couponDiscountAmount + getResources().getString(R.string.coupon_discount_amount_safix));
			vCouponDiscount.setVisibility(View.VISIBLE);
			break;
		case 2:
			vCouponDiscount.setText(coupon.couponDiscountPercent + getResources().getString(R.string.coupon_discount_percent_safix));
			vCouponDiscount.setVisibility(View.VISIBLE);
			break;
		}
		Bitmap middleImage = ImageService.getMiddleImageFile(this, coupon);
		// When no middle image is available, applyImage is not called, so the photo and progress
		// views keep their layout state.
		if(middleImage  != null ){
			applyImage(middleImage);
		}

		if (openReferedSave) {
			Button bDeleteCoupon = (Button)findViewById(R.id.couponViewButtonDelete);
			bDeleteCoupon.setVisibility(View.GONE);
		}
	}

	private void setUpNavigation(){

		Button bCouponSearch = (Button)findViewById(R.id.MenuButtonCouponSearch);
		// Returns to the class of the last search screen stored in AppBean, or to
		// CouponMapActivity when none is stored. Only the class is reused, and a fresh instance is
		// started.
		final Class<?> couponSearchActivityClass = appBean.lastCouponSearchActivity == null ? CouponMapActivity.class : appBean.lastCouponSearchActivity.getClass();
		final Intent iCouponSearch = new Intent(this, couponSearchActivityClass);
		bCouponSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View aV) {
				startActivity(iCouponSearch);
				// Every menu button finishes this screen after starting its target, so the coupon
				// view is not kept on the back stack.
				finish();
			}
		});

		Button bMyCoupon = (Button)findViewById(R.id.MenuButtonMyCoupon);
		final Intent iMyCoupon = new Intent(this, MyCouponActivity.class);
		bMyCoupon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View aV) {
				startActivity(iMyCoupon);
				finish();
			}
		});


		Button binformation = (Button)findViewById(R.id.MenuButtonInformation);
		final Intent iInformation = new Intent(this, InformationActivity.class);
		binformation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(iInformation);
				finish();
			}

		});

	    final Button bDeleteCoupon = (Button)findViewById(R.id.couponViewButtonDelete);
	    bDeleteCoupon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder= new AlertDialog.Builder(CouponViewActivity.this);
				builder.setMessage(getResources().getString(R.string.cfm_delete_coupon))
				.setTitle(getString(R.string.label_confirm))
				.setNegativeButton(getString(R.string.label_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						//do nothing
					}
				})
				.setPositiveButton(getString(R.string.label_yes), new DialogInterface.OnClickListener() {
					// Cancels the dialog first, then deletes; the negative button does nothing
					// itself.
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						deleteCoupon(coupon);
					}
				})
				.show();
			}
	    });

		final Button lButtonNavi = (Button) findViewById(R.id.shopDetailNaviButton);
		lButtonNavi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				AlertDialog.Builder lBuilder = new AlertDialog.Builder(CouponViewActivity.this);
				lBuilder.setMessage(R.string.msg_open_navigation)
					.setPositiveButton(getString(R.string.label_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface aDialog, int aId) {
							// onNaviButtonClick and cancelListener come from the superclass.
							onNaviButtonClick();
						}
					})
					.setNegativeButton(getString(R.string.label_no), cancelListener);
				lBuilder.show();
			}
		});

		final Button lButtonNaviCon = (Button) findViewById(R.id.shopDetailNaviConButton);
		lButtonNaviCon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				Uri uri;
				// When the navigation app is installed, it is sent a point of interest. Otherwise
				// a store page for it is opened with the same ACTION_VIEW intent.
				if (isNaviconInstalled()) {
					// Drops the last eight characters of each coordinate string; for example, a
					// 12-character value keeps its first 4.
					String tLat = coupon.lat.substring(0, coupon.lat.length() - 8);
					String tLng = coupon.lon.substring(0, coupon.lon.length() - 8);
					uri = Uri.parse("navicon://navicon.denso.co.jp/setPOI").buildUpon()
							.appendQueryParameter("ver", "1.4")
							.appendQueryParameter("ll", tLat + "," + tLng)
							.appendQueryParameter("appName", "ZGTlY2s0")
							.appendQueryParameter("title", coupon.name)
							.appendQueryParameter("tel", coupon.tel.replaceAll("[^0-9]", ""))
							.appendQueryParameter("callURL", "hiscoupon://coupon_map").build();
				} else {
					uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.co.denso.navicon.view");
				}
				Intent tIntent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(tIntent);
				} catch (ActivityNotFoundException exception) {
					Intent.createChooser(tIntent, null);
				}
			}
		});
	}

	private void deleteCoupon(CouponInfoDto aCoupon) {

		// The result decides the flow. On success the screen moves to the saved-coupon list and
		// closes; on failure it shows a toast and stays open.
		boolean result = appBean.deleteCoupon(aCoupon, true);

		if (result) {
			Toast.makeText(CouponViewActivity.this, getResources().getString(R.string.msg_coupon_deleted), Toast.LENGTH_LONG).show();
			Intent iMyCoupon = new Intent(CouponViewActivity.this, MyCouponActivity.class);
			startActivity(iMyCoupon);
			finish();
		}
		else {
			Toast.makeText(CouponViewActivity.this, getResources().getString(R.string.msg_coupon_release_faild), Toast.LENGTH_LONG).show();
		}
	}

	private void setUpLayout(){
    	// The inflater is used to add the shared bottom menu into this layout's container.
    	LayoutInflater inflater = (LayoutInflater)CouponViewActivity.this
    		    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    	TextView pTweetHeaderTitle = (TextView) findViewById(R.id.TweetHeaderTitle);
    	pTweetHeaderTitle.setText(R.string.label_coupon);

    	inflater.inflate(R.layout.bottom_navigation,(ViewGroup)findViewById(R.id.BottomNvigation));
    	Button bMyCoupon	=(Button)findViewById(R.id.MenuButtonMyCoupon);

    	// Marks the saved-coupon menu button as the active tab.
    	bMyCoupon.setBackgroundResource(R.drawable.bg_menu_my_coupon_on);
    }

	/**
	 * Called from onResume so the badge follows deletions or saves made on other screens.
	 */
	public void resetCouponCounter() {
    	TextView vMyCouponCount	= (TextView)findViewById(R.id.MenuButtonMyCouponCount);
    	// マイクーポンの数を表示
    	if(appBean.myCoupon.size() > 0){
    		vMyCouponCount.setText(String.valueOf(appBean.myCoupon.size()));
    		vMyCouponCount.setVisibility(View.VISIBLE);
    	}else{
    		// INVISIBLE rather than GONE keeps the badge's space in the menu layout.
    		vMyCouponCount.setVisibility(View.INVISIBLE);
    	}
    }

	private void setUpMapView(){

		MapView mapView = (MapView)findViewById(R.id.couponViewMap);
		MapController mapController = mapView.getController();

		// The coupon supplies the coordinates in the integer form GeoPoint takes; the map centres
		// on them at a fixed zoom of 17.
		GeoPoint point = new GeoPoint(this.coupon.getLatitude(), this.coupon.getLongitude());
		mapController.setCenter(point);
		mapController.setZoom(17);
		mapView.invalidate();

		int pinResource;
		// categoryId is parsed as an integer: "899" or above gets a purple pin and, for example,
		// "12" gets a red one. A non-numeric id throws NumberFormatException.
		if(Integer.parseInt(coupon.categoryId) >= 899){
			pinResource = R.drawable.marker_purple;
		}
		else{
			pinResource = R.drawable.marker_red;
		}

        Drawable pin = getResources().getDrawable(pinResource);
        MarkerItemizedOverlay pinItemizedOverlay = new MarkerItemizedOverlay(pin);

        pinItemizedOverlay.addPoint(point);

        mapView.getOverlays().add(pinItemizedOverlay);

	}

	/**
	 * Shows the view with the text when the string is non-empty, and removes it from the layout
	 * (GONE) when it is empty.
	 */
	private void applyTextView(TextView aView, String aStr) {
		if(StringUtils.isNotEmpty(aStr)) {
			aView.setText(aStr);
			aView.setVisibility(View.VISIBLE);
		} else {
			aView.setVisibility(View.GONE);
		}
	}

	/**
	 * With a bitmap, the progress bar is swapped for the image. With null, only the progress bar
	 * is hidden.
	 */
	public void applyImage(Bitmap aBitmap) {
	   	if (aBitmap != null) {
			vMiddleImage.setImageBitmap(aBitmap);
			progressBar.setVisibility(View.GONE);
			vMiddleImage.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the countdown while the screen is not visible. The next onResume reruns
		// setContent, which starts a new Timer.
		if(expireTimer != null){
			expireTimer.cancel();
		}
	}

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    /**
     * Treats the navigation app as installed only when the package manager returns its package
     * info. A NameNotFoundException means it is absent.
     */
    private boolean isNaviconInstalled() {
    	boolean installed = false;
    	try {
    		PackageInfo tInfo = getPackageManager().getPackageInfo("jp.co.denso.navicon.view", PackageManager.GET_META_DATA);
    		if (tInfo != null) {
    			installed = true;
    		}
    	} catch (PackageManager.NameNotFoundException exception) {
    		installed = false;
    	}
    	return installed;
    }
}
