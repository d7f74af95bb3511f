/*
 * Shows the user's saved coupons as a list and opens the detail screen for a tapped coupon.
 * onCreate inflates the header and the navigation bar once. onResume reloads the saved coupons
 * each time, drops and deletes expired or unparseable ones, updates the count badge, binds the
 * list or an empty message, and then wires the click handlers. The tap handler reads from the same
 * filtered couponList given to the adapter, so list positions match.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.adapter.CouponListAdapter;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;

public class MyCouponActivity extends Activity {

	// コンポーネントクラスの宣言
	public AppBean appBean;
	/**
	 * Built from the filtered list on each resume, only when at least one coupon remains.
	 */
	private CouponListAdapter couponListAdapter;
	/**
	 * Holds the coupons that survived setUpCouponList. Item positions in the ListView index into
	 * it.
	 */
	private List<CouponInfoDto> couponList;
	private ListView listView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルを消す
		setContentView(R.layout.my_coupon);

		appBean = ((AppBean) this.getApplication());

		setUpLayout();
	}

	@Override
	public void onResume() {
		super.onResume();

		List<CouponInfoDto> savedCouponList = appBean.getSavedCoupons();
		// Pruning runs before the counter refresh, so any deletions are done before the badge
		// reads the count.
		couponList = setUpCouponList(savedCouponList);

		listView = (ListView) findViewById(R.id.MyCouponList);

		this.resetCouponCounter();
		if (couponList.size() > 0) {
			couponListAdapter = new CouponListAdapter(this, R.id.CouponList, couponList);
			listView.setAdapter(couponListAdapter);
		} else {
			// クーポンが無い場合の処理
			TextView vEmptyMsg = (TextView) findViewById(R.id.MyCouponEmptyMsg);
			// The empty-list message is only ever made visible here, never hidden again in this
			// code.
			vEmptyMsg.setVisibility(View.VISIBLE);
		}
		// A cache color hint of 0 (transparent) keeps the list background visible while scrolling.
		listView.setCacheColorHint(0);

		// Runs on every resume. New listeners replace the earlier ones, and the search target is
		// chosen again from AppBean.
		setUpNavigation();
	}

	private void setUpNavigation() {
		final Intent intent = new Intent(this, CouponViewActivity.class);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String couponId = couponList.get(position).couponId;
				// CouponViewActivity receives the coupon id under this string key.
				intent.putExtra("BUNDLE_KEY_COUPON_ID", couponId);
				startActivity(intent);
				finish();
			}
		});

		// クーポン検索
		Button bCouponSearch = (Button) findViewById(R.id.MenuButtonCouponSearch);
		Class c;
		if (appBean.lastCouponSearchActivity == null) {
			c = CouponMapActivity.class;
		} else {
			c = appBean.lastCouponSearchActivity.getClass();
		}
		final Intent iCouponSearch = new Intent(this, c);
		bCouponSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(iCouponSearch);
				finish();
			}
		});

		// 利用ガイド
		Button binformation = (Button) findViewById(R.id.MenuButtonInformation);
		final Intent iInformation = new Intent(this, InformationActivity.class);
		binformation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(iInformation);
				finish();
			}
		});
	}

	private void setUpLayout() {
		// --------- Header Area & Button Navigation Area
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Header
		inflater.inflate(R.layout.header_pline, (ViewGroup) findViewById(R.id.HeaderArea));

		inflater.inflate(R.layout.bottom_navigation,
				(ViewGroup) findViewById(R.id.BottomNvigation));
		View buttonMyCoupon = findViewById(R.id.MenuButtonMyCoupon);
		buttonMyCoupon.setBackgroundResource(R.drawable.bg_menu_my_coupon_on);
		// Set up header
		TextView vTitle = (TextView) findViewById(R.id.HeaderPlainTitle);
		vTitle.setText(R.string.label_my_coupon);
	}

	public void resetCouponCounter() {
		// クーポン総数
		TextView vMyCouponCount = (TextView) findViewById(R.id.MenuButtonMyCouponCount);
		if (appBean.myCoupon.size() > 0) {
			vMyCouponCount.setText(String.valueOf(appBean.myCoupon.size()));
			vMyCouponCount.setVisibility(View.VISIBLE);
		} else {
			vMyCouponCount.setVisibility(View.INVISIBLE);
		}
	}

	private List<CouponInfoDto> setUpCouponList(List<CouponInfoDto> savedCouponList) {
		List<CouponInfoDto> results = new ArrayList<CouponInfoDto>();
		for (CouponInfoDto coupon : savedCouponList) {
			// Clears the remaining count on each processed coupon object before it is shown.
			coupon.couponRemainCount = null;
			try {
				// Expiry dates must match this pattern. A date that fails to parse is treated like
				// an expired coupon and deleted.
				SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				Date dCouponExpire = format.parse(coupon.couponExpireDate);
				// The cutoff is now minus 86,400,000 ms (24 hours), so a coupon stays for one day
				// after it expires. For example, at 12:00 today a coupon that expired yesterday at
				// 10:00 is deleted, while one that expired today at 09:00 is kept.
				Date dCheckDate = new Date(System.currentTimeMillis() - 86400000L);
				if (dCouponExpire.before(dCheckDate)) {
					appBean.deleteCoupon(coupon, false);
				} else {
					results.add(coupon);
				}
			} catch (ParseException e) {
				appBean.deleteCoupon(coupon, false);
				e.printStackTrace();
			}
		}
		return results;
	}
}
