/*
 * Shows the web page named by the "uri" extra in a WebView, below a header whose title is taken
 * from the title extra. A bottom bar links to coupon search, my coupons and information. onResume
 * reloads the page and refreshes the my-coupon count badge on every return to the screen. Each
 * navigation button starts its activity and finishes this one.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;

public class WebViewActivity extends Activity {
	/**
	 * Intent extra key that callers use to pass the address to load.
	 */
	public static final String EXTRA_KEY_URI = "uri";
	private AppBean appBean;

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

    	appBean = (AppBean)getApplication();

        setContentView(R.layout.web_view);
		setUpLayout();
		setUpNavigation();
	}

	/**
	 * Extras are read on every resume, so the page reloads each time the activity returns to the
	 * foreground. With no uri the WebView stays empty; with no title the header keeps
	 * label_information from setUpLayout.
	 */
	@Override // Refresh
	public void onResume() {
		super.onResume();
		// ベースレイアウト
		resetCouponCounter();
		// ページ表示
		String sUri = null;
		String sTitle = null;
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			sUri = extras.getString(EXTRA_KEY_URI);
			sTitle = extras.getString(Intent.EXTRA_TITLE);
		}
		if(sUri != null) {
			WebView vWeb = (WebView)findViewById(R.id.WebView);
			WebSettings settings = vWeb.getSettings();
			// Together with wide viewport, lets the page lay out at its own declared width and
			// then zooms out so it fits the screen.
			settings.setLoadWithOverviewMode(true);
			settings.setUseWideViewPort(true);
			vWeb.loadUrl(sUri);
		}
		if(sTitle != null) {
			TextView vTitle = (TextView)findViewById(R.id.HeaderPlainTitle);
			vTitle.setText(sTitle);
		}
	}

	private void setUpLayout() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.header_pline, (ViewGroup)findViewById(R.id.HeaderArea));
		inflater.inflate(R.layout.bottom_navigation, (ViewGroup)findViewById(R.id.BottomNvigation));
		// Marks the information tab as the current one in the bottom bar.
		findViewById(R.id.MenuButtonInformation).setBackgroundResource(R.drawable.bg_menu_information_on);
		((TextView)findViewById(R.id.HeaderPlainTitle)).setText(R.string.label_information);
	}

	public void resetCouponCounter() {
		final TextView vMyCouponCount = (TextView)findViewById(R.id.MenuButtonMyCouponCount);
		// The badge shows the count only when there is at least one coupon; INVISIBLE hides it but
		// still keeps its space in the layout.
		if (appBean.myCoupon.size() > 0) {
			vMyCouponCount.setText(String.valueOf(appBean.myCoupon.size()));
			vMyCouponCount.setVisibility(View.VISIBLE);
		} else {
			vMyCouponCount.setVisibility(View.INVISIBLE);
		}
	}

	private void setUpNavigation() {
		Button bCouponSearch = (Button)findViewById(R.id.MenuButtonCouponSearch);
		final Intent iCouponSearch;
		// Coupon search returns to the class of the last search screen, or the map when none is
		// recorded. The intent is built once in onCreate, so a later change to
		// lastCouponSearchActivity is not seen until the activity is recreated.
		if (appBean.lastCouponSearchActivity == null) {
			iCouponSearch = new Intent(this, CouponMapActivity.class);
		} else {
			iCouponSearch = new Intent(this, appBean.lastCouponSearchActivity.getClass());
		}
		bCouponSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(iCouponSearch);
	        	finish();
			}
		});

		Button bMyCoupon = (Button)findViewById(R.id.MenuButtonMyCoupon);
		final Intent iMyCoupon = new Intent(this, MyCouponActivity.class);
		bMyCoupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(iMyCoupon);
	        	finish();
			}
		});

		Button binformation = (Button)findViewById(R.id.MenuButtonInformation);
		final Intent iInformation = new Intent(this, InformationActivity.class);
		binformation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(iInformation);
	        	finish();
			}
		});
	}

}
