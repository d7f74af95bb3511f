/*
 * Builds the information screen: it adds a header and a bottom navigation bar, shows the app
 * version, and wires buttons to help pages, mail drafts, settings, the license screen and the
 * other main screens. onCreate sets up the layout first, then the content, then the click
 * handlers, because the handlers look up views that setUpLayout inflates. The shared AppBean
 * application object supplies the version, the saved-coupon count and the last coupon search
 * screen. onResume refreshes the coupon badge on each return, since coupons may change while this
 * screen is away.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.text.MessageFormat;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;

public class InformationActivity extends Activity {

	private AppBean appBean;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルを消す
		setContentView(R.layout.information);

		// The application object is the shared AppBean, which holds state used across screens.
		appBean = ((AppBean) this.getApplication());

		setUpLayout();
		setContent();
		setUpNavigation();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the screen, not only at creation, so the badge shows the current
		// coupon count.
		this.resetCouponCounter();
	}

	private void setUpNavigation() {
		// --- 利用方法
		final Intent iWebView = new Intent(this, WebViewActivity.class);
		Button bHowTo = (Button) findViewById(R.id.informationButtonHowto);
		bHowTo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				iWebView.putExtra("uri", getResources().getString(R.string.page_url_howto));
				iWebView.putExtra(Intent.EXTRA_TITLE, getString(R.string.info_menu_howto));
				startActivity(iWebView);
				// finish() drops this screen from the back stack, so Back from the web page does
				// not return here.
				finish();
			}
		});

		// --- 利用規約
		Button bRegulation = (Button) findViewById(R.id.informationButtonRegulation);
		bRegulation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				iWebView.putExtra("uri", getResources().getString(R.string.page_url_regulation));
				iWebView.putExtra(Intent.EXTRA_TITLE, getString(R.string.info_menu_regulation));
				startActivity(iWebView);
				finish();
			}
		});

		// --- プライバシーポリシー
		Button bPrivacy = (Button) findViewById(R.id.informationButtonPrivacy);
		bPrivacy.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				iWebView.putExtra("uri", getResources().getString(R.string.page_url_privacy));
				iWebView.putExtra(Intent.EXTRA_TITLE, getString(R.string.info_menu_privacy));
				startActivity(iWebView);
				finish();
			}
		});

		// --- ソースライセンス
		View informationOpenSourceLicense = findViewById(R.id.informationButtonOpenSouceLicense);
		informationOpenSourceLicense.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});

		// --- このアプリを推薦
		Button bShare = (Button) findViewById(R.id.informationButtonShare);
		// A bare "mailto:" with ACTION_SENDTO leaves the recipient empty and limits the chooser to
		// mail apps.
		Uri uEmpty = Uri.parse("mailto:");
		final Intent iShare = new Intent(Intent.ACTION_SENDTO, uEmpty);
		// MessageFormat fills the format string's placeholders in order with the message, the
		// coupon URL and the suffix. The body is built once, when the screen is set up.
		String shareBody = MessageFormat.format(getString(R.string.format_mail_body_share),
				getString(R.string.mail_body_share), getString(R.string.url_his_coupon),
				getString(R.string.mail_body_suffix));
		iShare.putExtra(Intent.EXTRA_SUBJECT,
				this.getResources().getString(R.string.mail_subject_share));
		iShare.putExtra(Intent.EXTRA_TEXT, shareBody);
		bShare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The mail app opens only after the user confirms with Yes. No only closes the
				// dialog.
				new AlertDialog.Builder(InformationActivity.this).setTitle(R.string.label_confirm)
						.setMessage(R.string.cfm_start_mailer)
						.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startActivity(iShare);
							}
						}).setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		});

		// --- お問い合わせ
		Button bInquery = (Button) findViewById(R.id.informationButtonInquery);
		// Here the inquiry address is put in the URI, so the draft opens with the recipient filled
		// in.
		Uri uInquery = Uri.parse("mailto:"
				+ this.getResources().getString(R.string.mail_address_inquery));
		final Intent iInquery = new Intent(Intent.ACTION_SENDTO, uInquery);
		// The format string gets only one argument, the shared mail suffix.
		String inqueryBody = MessageFormat.format(getString(R.string.format_mail_body_inquery),
				getString(R.string.mail_body_suffix));
		iInquery.putExtra(Intent.EXTRA_SUBJECT,
				this.getResources().getString(R.string.mail_subject_inquery));
		iInquery.putExtra(Intent.EXTRA_TEXT, inqueryBody);

		bInquery.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(InformationActivity.this).setTitle(R.string.label_confirm)
						.setMessage(R.string.cfm_start_mailer)
						.setPositiveButton(R.string.label_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startActivity(iInquery);
							}
						}).setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
			}
		});

		// ------------- Navigation Button
		// --- クーポン検索
		Button bCouponSearch = (Button) findViewById(R.id.MenuButtonCouponSearch);
		final Intent iCouponSearch;
		// This returns the user to the search screen they last used, taken from the class of the
		// activity stored in AppBean. If none is stored, it falls back to CouponMapActivity. The
		// class is chosen when the screen is created, not on each click.
		if (appBean.lastCouponSearchActivity == null) {
			iCouponSearch = new Intent(this, CouponMapActivity.class);
		} else {
			iCouponSearch = new Intent(this, appBean.lastCouponSearchActivity.getClass());
		}
		bCouponSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(iCouponSearch);
				finish();
			}
		});

		// --- マイクーポン
		Button bMyCoupon = (Button) findViewById(R.id.MenuButtonMyCoupon);
		final Intent iMyCoupon = new Intent(this, MyCouponActivity.class);
		bMyCoupon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(iMyCoupon);
				finish();
			}
		});

		// オープンソースライセンス
		View informationOpenSourceLicense2 = findViewById(R.id.informationButtonOpenSouceLicense);
		// setOnClickListener keeps one listener per view, so this listener replaces the one set on
		// the same view earlier in this method.
		informationOpenSourceLicense2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Unlike the navigation buttons, this one does not call finish(), so Back returns
				// to this screen. The settings button below works the same way.
				startActivity(new Intent(InformationActivity.this,
						OpenSourceLicenseActivity.class));
			}
		});

		// 設定
		View settingsButton = findViewById(R.id.informationButtonSettings);
		settingsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(InformationActivity.this, SettingsActivity.class));
			}
		});
	}

	private void setContent() {
		// --- バージョンNo
		TextView vVersionInfo = (TextView) findViewById(R.id.informationAppVersion);
		// The version from AppBean is added directly after the label text, with no separator added
		// here.
		vVersionInfo.setText(getResources().getString(R.string.label_version) + appBean.getAppVersion());

	}

	private void setUpLayout() {
		// --------- Header Area & Button Navigation Area
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Header
		inflater.inflate(R.layout.header_pline, (ViewGroup) findViewById(R.id.HeaderArea));
		// Navigation
		inflater.inflate(R.layout.bottom_navigation,
				(ViewGroup) findViewById(R.id.BottomNvigation));
		View buttonInformation = findViewById(R.id.MenuButtonInformation);
		// The highlighted background marks this screen as the active tab in the shared navigation
		// bar.
		buttonInformation.setBackgroundResource(R.drawable.bg_menu_information_on);
		// Set up header
		TextView vTitle = (TextView) findViewById(R.id.HeaderPlainTitle);
		vTitle.setText(R.string.label_information);
	}

	/**
	 * Shows the number of saved coupons on the My Coupon button. For example, 3 coupons shows "3".
	 * With none, the badge is made INVISIBLE, not GONE, so the bar's layout does not shift.
	 */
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
}
