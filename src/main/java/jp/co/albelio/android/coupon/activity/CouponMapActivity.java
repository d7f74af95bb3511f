/*
 * Shows coupon shops and branches as map pins and runs a coupon search whenever the user pans or
 * zooms to a new area. Lifecycle methods save the map centre and zoom into the shared AppBean and
 * restore them. AppBean also holds the coupon list, the last search rectangle and the selected
 * shop index. Pan and zoom events go through a guard before a CouponMapDownloadTask is started,
 * and results come back through applyResults, which refills two pin overlays. Tapping a pin opens
 * one reused dialog that onPrepareDialog fills for the chosen shop, and header buttons lead to the
 * other screens.
 */
package jp.co.albelio.android.coupon.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.List;

import jp.co.albelio.android.coupon.AppBean;
import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.config.ApplicationConfig;
import jp.co.albelio.android.coupon.dto.CouponExpireDto;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.overlay.PinItemizedOverlay;
import jp.co.albelio.android.coupon.service.ImageService;
import jp.co.albelio.android.coupon.task.CouponMapDownloadTask;
import jp.co.albelio.android.coupon.task.DialogImageDwonloadTask;
import jp.co.albelio.android.coupon.util.CouponUtils;
import jp.co.albelio.android.coupon.util.StringUtils;
import jp.co.albelio.android.coupon.view.EnhancedMapView;

/**
 * 地図モード（クーポン一覧）画面
 */
public class CouponMapActivity extends MapActivity implements LocationListener, CouponSearchActivity {
	/** 状態遷移区分（ダイアログ） */
	private final int SHOP_DIALOG = 1;
	/** 改行変換用正規表現（\r\n＞\n） */
	private static final String CR_LF = "\\r\\n";
	/** 改行文字列（\n） */
	private static final String NL = "\n";
	/** 地図Widget */
	public EnhancedMapView mapView = null;
	/** 地図コントローラ */
	private MapController mapController;
	/** 位置情報管理部品 */
	private LocationManager mLocationManager;
	/** 位置情報取得プロバイダ */
	private String bestProvider;
	/** 画面配置定義用部品 */
	private LayoutInflater inflater;
	/** 利用可能ショップオーバラーレイ */
	private PinItemizedOverlay shopOverlay;
	/** 利用可能支店オーバラーレイ */
	private PinItemizedOverlay branchOverlay;
	/** 利用可能ショップダイアログアクティブフラグ */
	protected boolean shopDialogActive = false;
	/** ソフトキーボード管理部品 */
	private InputMethodManager imManager;
	/** 共通Bean */
	public AppBean appBean;
	/** 非同期処理タスク（クーポン検索） */
	public CouponMapDownloadTask downloadTask;

	/**
	 * 初期処理
	 * 地図Widgetのセットアップ、メニュー、ダイアログのレイアウト定義、
	 * 地図状態の初期化を実施
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Intentからデータ受取
		Intent intent = getIntent();
		// Extras can be null when the screen is opened without any, which the coupon_id check
		// further down allows for.
		Bundle extras = intent.getExtras();

		// requestWindowFeature must run before setContentView; Android throws if a window feature
		// is requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.coupon_map);
		// The Application object is shared by every activity and outlives this one, so the map
		// state, coupon list and flags kept in it survive this screen being finished and reopened.
		appBean = (AppBean) getApplication();
		// 定義用部品のインスタンス化
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// 現在位置情報の取得開始
		Criteria criteria = new Criteria();
		// With enabledOnly set to true, getBestProvider returns null when no matching provider is
		// enabled; the GPS name is then used so the later location calls always get a provider
		// name.
		bestProvider = mLocationManager.getBestProvider(criteria, true);
		if (bestProvider == null) {
			bestProvider = LocationManager.GPS_PROVIDER;
		}
		// At most every 10 s or 10 m. The listener callbacks are empty; the position is read
		// through getLastKnownLocation instead. onPause removes the registration and onResume
		// makes it again.
		mLocationManager.requestLocationUpdates(bestProvider, 10000, 10, this);

		// ソフトキーボード管理部品のインスタンス化
		imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// 位置情報ソースの補助設定の確認
		checkLocationSources();
		// 地図状態が未設定の場合は初期化
		if (appBean.getMapSettings() == null) {
			// Runs only while AppBean holds no map state yet, that is, the first time the map
			// opens in the process.
			GeoPoint currentGeoPoint = getCurrentGeoPoint();
			GeoPoint point;
			int zoom;
			if (currentGeoPoint != null) {
				point = currentGeoPoint;
				// With a last known position the map starts there at zoom 14; without one it
				// starts at the fixed point below at the much wider zoom 6.
				zoom = 14;
			} else {
				point = new GeoPoint(37562000, 138000000);
				zoom = 6;
			}
			appBean.setMapSettings(point, zoom);
		}

		// Order matters: setUpLayout inflates the header and footer whose buttons setUpNavigation
		// looks up by id, and setUpMapView creates the overlays that applyResults fills, so all
		// three must run before applyResults.
		setUpLayout();
		setUpNavigation();
		setUpMapView();
		// アプリで保持しているデータが空でなければアプリBeanから結果表示
		if (appBean.getCouponList() != null) {
			// Redraws the pins from the list kept in AppBean, with no network request.
			applyResults(appBean.getCouponList());
		}

		// サブメニューが表示中の状態に遷移しないように強制する
		findViewById(R.id.headNavigationSubMenu).setVisibility(View.GONE);
		findViewById(R.id.headNavigationFreewordConteiner).setVisibility(View.GONE);

		Intent iCouponList = new Intent(this, CouponListActivity.class);

		// Intentにクーポンidがある場合、クーポン一覧画面へ遷移する
		if (extras != null) {
			// A non-empty coupon_id is forwarded to the list screen, and this activity finishes
			// right after the full setup above has already run.
			String couponId = extras.getString("coupon_id");
			if (couponId != null && !couponId.isEmpty()) {
				iCouponList.putExtra("coupon_id", extras.getString("coupon_id"));
				startActivity(iCouponList);
				finish();
			}
		}

	}

	/**
	 * フリーワード検索を実行する。
	 * クーポン一覧モード画面へ遷移し検索を行う。
	 * @param freeword フリーワード
	 */
	private void executeFreewordSearch(String freeword) {
		// The freeword search itself runs on the list screen; finish removes the map from the back
		// stack.
		Intent iCouponList = new Intent(this, CouponListActivity.class);
		iCouponList.putExtra("freeword", freeword);
		startActivity(iCouponList);
		finish();
	}

	/**
	 * 画面再描画時の処理
	 * ApplicationBeanから地図状態を取得し、地図Widgetに情報を設定する。
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Registers again because onPause removed the listener; bestProvider was fixed in
		// onCreate.
		mLocationManager.requestLocationUpdates(bestProvider, 10000, 10, this);

		appBean.lastCouponSearchActivity = this;

		// Restores the centre and zoom saved by onPause or set in onCreate, then copies the
		// visible area into AppBean's map rectangle so it matches the restored view.
		AppBean.MapSettings settings = appBean.getMapSettings();
		mapController.setCenter(settings.centerPoint);
		mapController.setZoom(settings.zoom);
		setMapRect(mapView);
		mapView.requestLayout();

		// The My Coupon list lives in AppBean and is shared with other screens, so the badge is
		// refreshed on every resume.
		resetCouponCounter();
	}

	/**
	 * 分類選択画面から状態復帰時の処理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SHOP_DIALOG is also the request code for the category list opened in setUpNavigation.
		// A RESULT_OK from that screen runs a search with the current appBean query, without the
		// rectangle check.
		if (requestCode == SHOP_DIALOG && resultCode == RESULT_OK) {
			executeCouponSearch();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 全図モード（クーポン一覧）の地図Widgetのセットアップ
	 */
	private void setUpMapView() {
		mapView = (EnhancedMapView) findViewById(R.id.coupon_map);

		mapView.setBuiltInZoomControls(true);
		mapView.setClickable(true);
		mapController = mapView.getController();

		// pinA
		Drawable pinA = this.getResources().getDrawable(R.drawable.marker_red);
		// The red marker overlay takes shops and the purple one branches; applyResults decides
		// which list each result goes to.
		shopOverlay = new PinItemizedOverlay(pinA, this);
		mapView.getOverlays().add(shopOverlay);
		// pinB
		Drawable pinB = this.getResources().getDrawable(R.drawable.marker_purple);
		branchOverlay = new PinItemizedOverlay(pinB, this);
		mapView.getOverlays().add(branchOverlay);

		// ズーム・パンＴＡＳＫの起動契機のイベント登録
		mapView.setOnZoomChangeListener(new EnhancedMapView.OnZoomChangeListener() {
			public void onZoomChange(MapView mapView, int newZoom, int oldZoom) {
				// Both pan and zoom go through the guarded overload, so each event is filtered by
				// the running-task, open-dialog and same-rectangle checks.
				executeCouponSearch(mapView);
			}
		});

		mapView.setOnPanChangeListener(new EnhancedMapView.OnPanChangeListener() {
			public void onPanChange(MapView mapView, GeoPoint newCenter, GeoPoint oldCenter) {
				executeCouponSearch(mapView);
			}
		});
	}

	/**
	 * 画面遷移メニュー設定処理
	 */
	private void setUpNavigation() {
		// クーポン一覧・クーポン地図・支店一覧 ボタン
		// 地図モードなのでクーポン地図ボタンは活性化しない＆目立つように背景色を変更
		Button bCouponMap = (Button) findViewById(R.id.MenuButtonCouponMap);
		bCouponMap.setEnabled(false);
		bCouponMap.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_header_button_m_on));

		// クーポン一覧ボタン
		Button bCouponList = (Button) findViewById(R.id.MenuButtonCouponList);
		final Intent iCouponList = new Intent(this, CouponListActivity.class);
		bCouponList.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(iCouponList);
				finish();
			}
		});

		// 現在地ボタン
		Button bLocation = (Button) findViewById(R.id.MenuButtonCurrentLocation);
		bLocation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Uses the last known fix, which can be old or missing; a missing fix gives a
				// toast instead of moving the map.
				GeoPoint currentGeoPoint = getCurrentGeoPoint();
				if (currentGeoPoint != null) {
					mapController.animateTo(currentGeoPoint);
				} else {
					// 現在地が取得できなかった場合はトーストで示す
					Toast.makeText(CouponMapActivity.this, R.string.msg_get_global_position_faild,
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// 分類ボタンの処理
		Button bCategoryList = (Button) findViewById(R.id.MenuButtonCategoryList);
		final Intent iCategoryList = new Intent(this, CategoryListActivity.class);
		final Activity activity = this;
		bCategoryList.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Records this screen in AppBean, then opens the category list for a result; the
				// answer arrives in onActivityResult under the SHOP_DIALOG request code.
				appBean.lastCouponSearchActivity = activity;
				startActivityForResult(iCategoryList, SHOP_DIALOG);
			}
		});

		// 地域ボタン
		Button bAreaList = (Button) findViewById(R.id.MenuButtonAreaList);
		final Intent iAreaList = new Intent(this, AreaListActivity.class);
		bAreaList.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(iAreaList);
			}
		});

		// フリーワード検索ボタン：ボタン毎に表示・非表示を切り替え
		Button bFreeword = (Button) findViewById(R.id.MenuButtonFreeWord);
		final View vSubButtons = findViewById(R.id.headNavigationSubButtons);
		final View vFreewordContainer = findViewById(R.id.headNavigationFreewordConteiner);
		bFreeword.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The freeword box and the sub-button row swap as a pair: whichever is GONE
				// becomes VISIBLE and the other becomes GONE.
				if (vFreewordContainer.getVisibility() == View.GONE) {
					vFreewordContainer.setVisibility(View.VISIBLE);
					vSubButtons.setVisibility(View.GONE);
				} else {
					vFreewordContainer.setVisibility(View.GONE);
					vSubButtons.setVisibility(View.VISIBLE);
				}
			}
		});

		// アクションメニューボタン
		Button bSubMenu = (Button) findViewById(R.id.MenuButtonSubMenu);
		final View vSubMenu = findViewById(R.id.headNavigationSubMenu);
		bSubMenu.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Closing the sub menu also puts the freeword box back to hidden, brings the
				// button row back and hides the keyboard, so the next opening starts from the
				// buttons.
				if (vSubMenu.getVisibility() == View.GONE) {
					vSubMenu.setVisibility(View.VISIBLE);
				} else {
					vSubMenu.setVisibility(View.GONE);
					vFreewordContainer.setVisibility(View.GONE);
					vSubButtons.setVisibility(View.VISIBLE);
					hideKeyboard();
				}
			}
		});

		// フリーワード検索ウィンドウ
		final EditText eFreeword = (EditText) findViewById(R.id.headNavigationFreeword);
		eFreeword.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				hideKeyboard();

				// The cast relies on the EditText's text being a SpannableStringBuilder. The regex
				// turns each CR LF pair into a single LF, so "a\r\nb" becomes "a\nb".
				SpannableStringBuilder sb = (SpannableStringBuilder) eFreeword.getText();
				String sFreeword = sb.toString().replaceAll(CR_LF, NL);
				executeFreewordSearch(sFreeword);
				// The search has already started and this activity is finishing; false leaves any
				// default editor handling in place.
				return false;
			}
		});

		// フリーワード検索ウィンドウキャンセルボタン
		Button bFreewordCancel = (Button) findViewById(R.id.headNavigationFreewordCancel);
		bFreewordCancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				vSubMenu.setVisibility(View.GONE);
				vFreewordContainer.setVisibility(View.GONE);
				vSubButtons.setVisibility(View.VISIBLE);
				// Focus goes back to the edit field while the keyboard is hidden and the header
				// returns to the button row.
				eFreeword.requestFocus();
				hideKeyboard();
			}
		});

		// マイクーポンボタン
		Button bMyCoupon = (Button) findViewById(R.id.MenuButtonMyCoupon);
		final Intent iMyCoupon = new Intent(this, MyCouponActivity.class);
		bMyCoupon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(iMyCoupon);
				finish();
			}
		});

		// 案内ボタン
		Button binformation = (Button) findViewById(R.id.MenuButtonInformation);
		final Intent iInformation = new Intent(this, InformationActivity.class);
		binformation.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				startActivity(iInformation);
				finish();
			}
		});
	}

	/**
	 * ソフトキーボードを非表示にする。
	 */
	private void hideKeyboard() {
		// The map view's window token is used; any view attached to this window would serve.
		imManager.hideSoftInputFromWindow(mapView.getWindowToken(), 0);
	}

	/**
	 * 画面レイアウトの設定
	 */
	private void setUpLayout() {
		// 地図表示のメニューは外部ファイルから読み込む
		View vHeadNavi = findViewById(R.id.HeadNavigation);
		// Inflating with a root attaches the shared header and footer layouts into their
		// containers, so their button ids can be found from this activity.
		inflater.inflate(R.layout.head_navigation, (ViewGroup) vHeadNavi);
		View vBottomNavi = findViewById(R.id.BottomNvigation);
		inflater.inflate(R.layout.bottom_navigation, (ViewGroup) vBottomNavi);

		// クーポン検索ボタンを目立つように背景を変更
		findViewById(R.id.MenuButtonCouponSearch).setBackgroundResource(
				R.drawable.bg_menu_coupon_search_on);
	}

	/**
	 * マイクーポン数のカウンタの更新処理
	 */
	public void resetCouponCounter() {
		// マイクーポン数カウンタ
		TextView vMyCouponCount = (TextView) findViewById(R.id.MenuButtonMyCouponCount);
		// INVISIBLE rather than GONE keeps the badge's space in the layout when the count is zero.
		if (appBean.myCoupon.size() > 0) {
			vMyCouponCount.setText(String.valueOf(appBean.myCoupon.size()));
			vMyCouponCount.setVisibility(View.VISIBLE);
		} else {
			vMyCouponCount.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Guarded search entry for map events. It searches only when no task is pending or running, no
	 * shop dialog is open, and the view differs from the last searched rectangle. For example, a
	 * pan during a RUNNING task is dropped without recording the rectangle, so a later event over
	 * the same area can still search once the task ends.
	 */
	public void executeCouponSearch(MapView mapView) {
		// 他の処理が実行中、ダイアログ表示中、検索矩形が移動していない場合は処理しない
		if ((downloadTask == null
				|| (downloadTask.getStatus() != Status.PENDING && downloadTask.getStatus() != Status.RUNNING))
				&& !shopDialogActive
				&& !appBean.equalsLastSearchRect(mapView)) {

			// The rectangle is recorded before the request starts, so repeat events over the same
			// view are ignored.
			appBean.setLastSearchRect(mapView);
			setMapRect(mapView);
			executeCouponSearch();
		}
	}

	/**
	 * クーポン検索処理を実行する。
	 */
	private void executeCouponSearch() {
		// A new task is made for every search, since an AsyncTask can be executed only once. The
		// URL is the configured API base, "?", and the query string AppBean builds.
		downloadTask = new CouponMapDownloadTask(this);
		// リクエストを生成して検索を実行する。結果の反映をするので自分自身を渡す
		String url = ApplicationConfig.getCouponApiUrl() + "?" + appBean.getCouponQueryString();
		downloadTask.execute(url);
	}

	/**
	 * 指定地図から検索矩形を設定する。
	 * @param mapView 指定地図Widget
	 */
	public void setMapRect(MapView mapView) {
		appBean.getMapRect().setRect(mapView);
	}

	/**
	 * 指定インデックスの利用可能ショップのダイアログを開く。
	 * @param selectedShopIndex 選択されたショップのインデックス
	 */
	public void showShopDialog(int selectedShopIndex) {
		// The index is kept in AppBean; the dialog's prepare step and its Detail button read it
		// back from there.
		appBean.selectedShopIndex = selectedShopIndex;
		// The managed dialog is built once by onCreateDialog, and onPrepareDialog runs before
		// every show.
		showDialog(SHOP_DIALOG);
	}

	/**
	 * 指定ショップIDの利用可能ショップのダイアログを開く。
	 * @param shopId ショップＩＤ
	 */
	public void showShopDialog(String shopId) {
		// 対象ショップのインデックスを取得
		int i = 0;
		// Linear scan in list order; the first matching id wins, and when nothing matches no
		// dialog opens.
		for (CouponInfoDto shop : appBean.getCouponList()) {
			if (shop.id.equals(shopId)) {
				// 最初に見つかったショップのインデックスを取得
				showShopDialog(i);
				return;
			}
			i++;
		}
	}

	/**
	 * パラメータ別のダイアログの生成処理
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		// This intent carries no extras.
		final Intent intent = new Intent(this, ShopDetailActivity.class);
		switch (id) {
		case SHOP_DIALOG:
			// ダイアログ用View
			View dView = inflater.inflate(R.layout.shop_dialog, null);
			dialog = new AlertDialog.Builder(this)
					.setPositiveButton(R.string.label_detail, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// 詳細画面へ遷移
							CouponInfoDto coupon = appBean.getCouponList().get(appBean.selectedShopIndex);
							shopDialogActive = false;
							// A pamphlet flag of "1" opens externalLinkUrl1 in a viewer and keeps
							// the map; otherwise the detail log flag is cleared, the detail screen
							// opens and the map finishes.
							if ("1".equals(coupon.couponPamphlet)) {
								Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(coupon.externalLinkUrl1));
								startActivity(viewIntent);
							} else {
								appBean.shopDetailLogRequested = false;
								startActivity(intent);
								finish();
							}
						}
					})
					.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Cancel, Detail and the back key each clear the flag, so map searches
							// can resume.
							shopDialogActive = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							shopDialogActive = false;
						}
					})
					.setView(dView)
					.create();
			break;

		}
		// Any id other than SHOP_DIALOG gets null.
		return dialog;
	}

	/**
	 * 	パラメータ別のダイアログの準備処理
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case SHOP_DIALOG:
			// The same dialog instance is reused for every shop, so each view is set again here.
			CouponInfoDto coupon = appBean.getCouponList().get(appBean.selectedShopIndex);
			String dispName;
			// An empty name falls back to name2, and an empty coupon title falls back to
			// couponTitle2 below.
			if (StringUtils.isNotEmpty(coupon.name)) {
				dispName = coupon.name;
			} else {
				dispName = coupon.name2;
			}
			String dispCouponTitle;
			if (StringUtils.isNotEmpty(coupon.couponTitle)) {
				dispCouponTitle = coupon.couponTitle;
			} else {
				dispCouponTitle = coupon.couponTitle2;
			}
			dialog.setTitle(dispName);
			// ショップ名
			TextView txName = (TextView) dialog.findViewById(R.id.shopDialogShopName);
			// カテゴリラベル
			TextView txCategory = (TextView) dialog.findViewById(R.id.shopDialogCategoryName);
			// 有効期限
			TextView txExpire = (TextView) dialog.findViewById(R.id.shopDialogExpireDate);
			// 有効期限ラベル
			TextView txExpireLabel = (TextView) dialog.findViewById(R.id.shopDialogExpireLabel);
			//残り枚数ラベル
			TextView txRemainCountLabel = (TextView) dialog.findViewById(R.id.shopDialogLabelRemainCount);
			//残り枚数
			TextView txRemainCount = (TextView) dialog.findViewById(R.id.shopDialogRemainCount);
			// クーポンタイトル
			TextView txCouponTitle = (TextView) dialog.findViewById(R.id.shopDialogCouponTitle);
			// クーポン割引
			TextView txCouponDiscount = (TextView) dialog.findViewById(R.id.shopDialogCouponDiscount);
			// 写真
			ImageView smallImage = (ImageView) dialog.findViewById(R.id.shopDialogMainPhoto);
			ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.shopDialogProgress);

			// The spinner is hidden and the image shown; a download task started below gets both
			// views.
			progress.setVisibility(View.GONE);
			smallImage.setVisibility(View.VISIBLE);
			// ショップ名の設定
			txName.setText(dispName);
			txCategory.setText(coupon.categoryName);
			txCategory.setBackgroundColor(CouponUtils.getCategoryColor(coupon.categoryId));

			// クーポンIDがある場合
			if (coupon.couponId != null && !coupon.couponId.isEmpty()) {
				CouponExpireDto dto = CouponUtils.getCouponExpireString(this, coupon);
				txExpire.setText(dto.value);
				txExpireLabel.setText(dto.label);
				// クーポン内容：タイトル・割引額・割引率
				switch (Integer.parseInt(coupon.couponDisplayType)) {
				case 0:
					txCouponTitle.setText(dispCouponTitle);
					txCouponTitle.setVisibility(View.VISIBLE);
					txCouponDiscount.setVisibility(View.GONE);
					break;
				case 1:
					txCouponDiscount.setText(coupon.couponDiscountAmount
							+ getString(R.string.coupon_discount_amount_safix));
					txCouponDiscount.setVisibility(View.VISIBLE);
					txCouponTitle.setVisibility(View.GONE);
					break;
				case 2:
					txCouponDiscount.setText(coupon.couponDiscountPercent
							+ getString(R.string.coupon_discount_percent_safix));
					txCouponDiscount.setVisibility(View.VISIBLE);
					txCouponTitle.setVisibility(View.GONE);
					break;
				default:
					break;
				}

				// ダウンロード種別が「0」の場合、1行目を非表示にする
				if ("0".equals(coupon.couponDLType)) {
					// INVISIBLE hides row 01 but keeps its height, so the rows below do not move
					// up.
					dialog.findViewById(R.id.shopDialogRightRow01).setVisibility(View.INVISIBLE);
				} else {
					dialog.findViewById(R.id.shopDialogRightRow01).setVisibility(View.VISIBLE);
				}

				dialog.findViewById(R.id.shopDialogRightRow02).setVisibility(View.GONE);
				dialog.findViewById(R.id.shopDialogRightRow04).setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.shopDialogRightRow05).setVisibility(View.GONE);

				// 残り枚数 or ダウンロード数の表示
				if ("1".equals(coupon.couponTimesale)) {
					// 枚数限定クーポンは、残り枚数
					txRemainCountLabel.setText(R.string.label_remain_count);
					txRemainCount.setText(coupon.couponRemainCount);
				} else {
					// その他のクーポンはダウンロード数
					txRemainCountLabel.setText(R.string.label_shop_list_download_count);
					txRemainCount.setText(coupon.couponDownloadCount);
				}

				// クーポンIDがない場合
			} else {
				// The dialog is reused, so an empty value clears the previous shop's text.
				if (coupon.tel != null && !coupon.tel.isEmpty()) {
					TextView vPhone = (TextView) dialog.findViewById(R.id.shopDialogPhone);
					vPhone.setText(coupon.tel);
				} else {
					((TextView) dialog.findViewById(R.id.shopDialogPhone)).setText("");
				}
				if (coupon.businessHours != null && !coupon.businessHours.isEmpty()) {
					TextView vBusinessHour = (TextView) dialog.findViewById(R.id.shopDialogBusinessHour);
					vBusinessHour.setText(coupon.businessHours);
				} else {
					((TextView) dialog.findViewById(R.id.shopDialogBusinessHour)).setText("");
				}
				dialog.findViewById(R.id.shopDialogRightRow01).setVisibility(View.GONE);
				dialog.findViewById(R.id.shopDialogRightRow02).setVisibility(View.VISIBLE);
				dialog.findViewById(R.id.shopDialogRightRow04).setVisibility(View.GONE);
				dialog.findViewById(R.id.shopDialogRightRow05).setVisibility(View.VISIBLE);
			}

			// 写真は、まずダウンロード試行し、失敗した場合NO_IMAGE表示
			Bitmap noImage = BitmapFactory.decodeResource(getResources(), R.drawable.no_image_s);
			// 支店の場合の画像
			if (coupon.categoryId.equals("999")) {
				Bitmap branchImage = BitmapFactory.decodeResource(getResources(), R.drawable.small_image_branch);
				smallImage.setImageBitmap(branchImage);
			}
			// 以下一般のクーポン
			else if (StringUtils.isEmpty(coupon.couponImageThumb) && StringUtils.isEmpty(coupon.shopImageThumb)) {
				smallImage.setImageBitmap(noImage);
			} else {
				// キャッシュがある場合はイメージを表示
				Bitmap cachedImage = ImageService.getSmallImageCache(coupon);
				if (cachedImage != null) {
					smallImage.setImageBitmap(cachedImage);
					// Leaves the switch, so no download task is started; shopDialogActive is still
					// set below.
					break;
				}
				// ダウンロード処理を実行する。
				DialogImageDwonloadTask task = new DialogImageDwonloadTask(smallImage, progress, noImage);
				// The task gets the image view, spinner and fallback image for when the download
				// finishes or fails.
				task.execute(coupon);
			}
			break;
		}

		// Set on every prepare, so the flag is true whenever the shop dialog is shown. The Cancel
		// and Detail buttons and the back key clear it. While it is true, pan and
		// zoom events start no search.
		shopDialogActive = true;
	}

	/**
	 * 現在地取得処理
	 * @return 現在地座標（取得できない場合はnull）
	 */
	private GeoPoint getCurrentGeoPoint() {
		GeoPoint currentPoint = null;
		// The last fix of the chosen provider, or null if it has none.
		Location location = mLocationManager.getLastKnownLocation(bestProvider);
		if (location != null) {
			// Degrees become integer microdegrees, as GeoPoint takes them: a latitude of 35.681236
			// gives 35681236, and the cast drops any remaining fraction.
			currentPoint = new GeoPoint((int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));
		}
		return currentPoint;
	}

	/**
	 * トースト表示処理
	 * @param msg 表示メッセージ
	 */
	private void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * ルート表示は行わない
	 */
	protected boolean isRouteDisplayed() {
		// Required by MapActivity; this map never shows a route.
		return false;
	}

	/**
	 * 座標検索の結果をオーバーレイに設定しマップを再描画する。
	 * @param couponList 取得した利用可能ショップリスト
	 */
	@Override
	public void applyResults(List<CouponInfoDto> couponList) {
		// A null list leaves the pins and the stored list as they are. Otherwise the list replaces
		// AppBean's, and the shop dialog's indices refer to this list.
		if (couponList != null) {
			appBean.setCouponList(couponList);
			shopOverlay.clearPoint();
			branchOverlay.clearPoint();
			for (CouponInfoDto shop : couponList) {
				// 支店、ショップで別々のオーバレイに追加
				if (Integer.parseInt(shop.categoryId) >= 899) {
					branchOverlay.addShop(shop);
				} else {
					shopOverlay.addShop(shop);
				}
			}
			// Populate runs once after all pins are added, and invalidate redraws the map with
			// them.
			shopOverlay.populateOverlay();
			branchOverlay.populateOverlay();
			mapView.invalidate();
		}
	}

	@Override
	protected void onPause() {
		// 位置情報の更新停止（バックグランドなので）
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
		// Only a pending or running task is cancelled, and its progress dialog is dismissed.
		if (downloadTask != null
				&& (downloadTask.getStatus() == Status.RUNNING
					|| downloadTask.getStatus() == Status.PENDING)) {
			// 画面遷移の場合ダイアログが残るので、処理をキャンセルしダイアログ廃棄
			downloadTask.cancel(true);
			downloadTask.dialog.dismiss();
		}

		// The map view's timer is stopped before the centre and zoom are saved for onResume.
		mapView.cancelTimer();
		// 地図状態を保持し、次に開く時に復元する
		appBean.setMapSettings(mapView);
		super.onPause();
	}

	/**
	 * 位置情報ソース選択処理
	 * 端末の設定でGPSとネットワークのどちらも有効でない場合、位置情報設定ダイアログを表示する。
	 */
	private void checkLocationSources() {
		// 1回のみ確認する
		if (!appBean.locationSourceChecked) {
			if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// The back key cannot close this dialog: Settings opens the location source
				// settings and finishes the map, and Cancel only closes it.
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.title_location_setting))
						.setMessage(getString(R.string.body_location_setting))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.label_settings), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// 位置情報設定画面を起動
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent);
								finish();
							}
						})
						.setNegativeButton(getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).show();
			}
			appBean.locationSourceChecked = true;
		}
	}

	/**
	 * The location callbacks do nothing; the position is read on demand through
	 * getLastKnownLocation.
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
