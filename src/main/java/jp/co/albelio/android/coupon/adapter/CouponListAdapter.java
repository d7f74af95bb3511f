/*
 * Builds each coupon list row from a CouponInfoDto. getView inflates coupon_row only when no
 * recycled row is given, keeps its child views in a ViewSet stored as the view's tag, and fills
 * them either as a coupon row (couponId present) or as a shop row with phone and business hours.
 * Coupon rows choose visible sub-rows, remain count, expiry text and timer by download type and
 * timesale flag, then show a title or a discount by couponDisplayType. The thumbnail comes from a
 * bundled drawable, from ImageService, or from a ListImageDownloadTask given the row's ImageView
 * and ProgressBar.
 */
package jp.co.albelio.android.coupon.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.dto.CouponExpireDto;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ImageService;
import jp.co.albelio.android.coupon.task.ListImageDownloadTask;
import jp.co.albelio.android.coupon.util.CouponUtils;
import jp.co.albelio.android.coupon.util.StringUtils;
import jp.co.albelio.android.coupon.view.TimerView;

/**
 * クーポンリストに表示するクーポンのAdapter．
 */
public class CouponListAdapter extends ArrayAdapter<CouponInfoDto> {

	private final LayoutInflater layoutInflater;
	/**
	 * The same list handed to ArrayAdapter; getView reads items from it by position, so it must
	 * stay in step with the adapter's count.
	 */
	private final List<CouponInfoDto> couponList;
	public Context context;
	/**
	 * Prefix that decides whether a thumbnail is looked up with getSmallImageCache or
	 * getSmallImageFile.
	 */
	private static final String STR_HTTP = "http";

	/**
	 * Field initializers run after the superclass constructor has stored the context, so
	 * getContext() is usable here.
	 */
	private final String AMOUNT_SUFFIX = this.getContext().getResources().getString(R.string.coupon_discount_amount_safix);
	private final String PERCENT_SUFFIX = this.getContext().getResources().getString(R.string.coupon_discount_percent_safix);

	/**
     * コンストラクタ．
     * 
     * @param context Context
     * @param textViewResourceId int
     * @param couponList List
     */
	public CouponListAdapter(Context context, int textViewResourceId, List<CouponInfoDto> couponList) {
		super(context, textViewResourceId, couponList);
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		
		this.couponList = couponList;
	}
	
	/**
	 * Holds the child views found once at inflation; a recycled row gets them back from its tag
	 * instead of searching again.
	 */
	static class ViewSet {
		TextView vName;
		TextView vCategoryName;
		TimerView vExpireDate;
		TextView vExpireLabel;
		TextView vRemainCount;
		TextView vRemainCountLabel;
		TextView vCouponDiscount;
		TextView vCouponTitle;
		ImageView	vImage;
		ProgressBar vProgress;

		TextView vPhone;
		TextView vBusinessHour;

		ViewGroup row01;
		ViewGroup row02;
		ViewGroup row04;
		ViewGroup row05;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewSet vSet = null;

		View view = convertView;
		
		if (view == null) {
			view = layoutInflater.inflate(R.layout.coupon_row, null);
			vSet = new ViewSet();

			vSet.vName = (TextView)view.findViewById(R.id.couponListShopName);
			vSet.vCategoryName = (TextView)view.findViewById(R.id.couponListCategoryName);
			vSet.vExpireDate = (TimerView)view.findViewById(R.id.couponListExpireDate);
			vSet.vExpireLabel = (TextView)view.findViewById(R.id.couponListExpireLabel);
			vSet.vRemainCount = (TextView)view.findViewById(R.id.couponListRemainCount);
			vSet.vRemainCountLabel = (TextView)view.findViewById(R.id.couponListLabelRemainCount);
			vSet.vCouponDiscount = (TextView)view.findViewById(R.id.couponListCouponDiscount);
			vSet.vCouponTitle = (TextView)view.findViewById(R.id.couponListCouponTitle);
			vSet.vImage = (ImageView)view.findViewById(R.id.couponListMainPhoto);
			vSet.vProgress = (ProgressBar)view.findViewById(R.id.couponListProgress);

			vSet.vPhone = (TextView)view.findViewById(R.id.couponListPhone);
			vSet.vBusinessHour = (TextView)view.findViewById(R.id.couponListBusinessHour);

			vSet.row01 = (ViewGroup)view.findViewById(R.id.couponListRightRow01);
			vSet.row02 = (ViewGroup)view.findViewById(R.id.couponListRightRow02);
			vSet.row04 = (ViewGroup)view.findViewById(R.id.couponListRightRow04);
			vSet.row05 = (ViewGroup)view.findViewById(R.id.couponListRightRow05);

			// The else branch reads this tag back, so every inflated row must get its ViewSet
			// here.
			view.setTag(vSet);
		} else {
			// A reused row may still show the previous row's title, discount, phone, business hours
			// or loading state. Reset them here, because the switch below turns on at most one of
			// title or discount, and a shop row sets phone and business hours only when it has them.
			vSet = (ViewSet) view.getTag();

			vSet.vCouponDiscount.setText("");
			vSet.vCouponDiscount.setVisibility(View.GONE);
			vSet.vCouponTitle.setText("");
			vSet.vCouponTitle.setVisibility(View.GONE);
			vSet.vImage.setVisibility(View.VISIBLE);
			vSet.vProgress.setVisibility(View.GONE);
			vSet.vPhone.setText("");
			vSet.vBusinessHour.setText("");
		}

		CouponInfoDto item = couponList.get(position);

		// Falls back to name2 when name is null or empty; the coupon title below uses the same
		// rule with couponTitle2.
		String sCouponName;
		if (StringUtils.isNotEmpty(item.name)) {
			sCouponName = item.name;
		} else {
			sCouponName = item.name2;
		}

		String sCouponTitle;
		if (StringUtils.isNotEmpty(item.couponTitle)) {
			sCouponTitle = item.couponTitle;
		} else {
			sCouponTitle = item.couponTitle2;
		}

		String amount = item.couponDiscountAmount;
		String percent = item.couponDiscountPercent;
		
		vSet.vName.setText(sCouponName);
		vSet.vCategoryName.setText(item.categoryName);
		vSet.vCategoryName.setBackgroundColor(CouponUtils.getCategoryColor(item.categoryId));
		
		// Runs for every row before setUpTimer may be called below, since only started, unexpired
		// coupon rows with a download type other than "0" set a timer again.
		vSet.vExpireDate.clearTimer();
		
		// A non-empty couponId marks a coupon row; otherwise the row is shown as a shop without a
		// coupon.
		if (StringUtils.isNotEmpty(item.couponId)) {
			// クーポン関連の表示

			if ("0".equals(item.couponDLType)) {
				// Download type "0" hides row01 but keeps its space, and this branch sets no
				// remain count, expiry text or timer.
				vSet.row01.setVisibility(View.INVISIBLE);
				vSet.row02.setVisibility(View.GONE);
				vSet.row04.setVisibility(View.VISIBLE);
				vSet.row05.setVisibility(View.GONE);
			} else {
				vSet.row01.setVisibility(View.VISIBLE);
				vSet.row02.setVisibility(View.GONE);
				vSet.row04.setVisibility(View.VISIBLE);
				vSet.row05.setVisibility(View.GONE);

				//残り数表示有無設定
				if (item.couponRemainCount == null || item.couponRemainCount.isEmpty()) {
					//非表示にする
					vSet.vRemainCountLabel.setVisibility(View.GONE);
					vSet.vRemainCount.setVisibility(View.GONE);
				} else {
					//表示する
					vSet.vRemainCountLabel.setVisibility(View.VISIBLE);
					vSet.vRemainCount.setVisibility(View.VISIBLE);

					// Example: timesale "1" with remain "12" and ticketing "50" gives "12/50", 5
					// characters, drawn at 18dp. Without timesale the download count is shown
					// under the download-count label instead.
					String remainCount ="";
					if("1".equals(item.couponTimesale)){
						vSet.vRemainCountLabel.setText(R.string.label_remain_count);
						
						if ("0".equals(item.couponDLType)) {
							remainCount  = item.couponRemainCount;
						}else{
							remainCount  = item.couponRemainCount + "/" + item.couponTicketingCount;
						}
					}else{
						vSet.vRemainCountLabel.setText(R.string.label_shop_list_download_count);
						remainCount  = item.couponDownloadCount; 
					}

					vSet.vRemainCount.setText(remainCount);
					// The size shrinks with text length so long counts still fit.
					vSet.vRemainCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getRemainCountTextSize(remainCount));
				}

				// Expiry value and label both come from one CouponExpireDto built for this item.
				CouponExpireDto expire = CouponUtils.getCouponExpireString(getContext(), item);
				vSet.vExpireDate.setText(expire.value);
				vSet.vExpireLabel.setText(expire.label);

				// 開始前、終了後以外はタイマーセット
				if (!CouponUtils.isNotStarted(item) && !CouponUtils.isExpired(item)) {
					// Only a started, unexpired coupon gets a running timer; the others keep just
					// the static expiry text.
					vSet.vExpireDate.setUpTimer(item);
				}
			}

			// A couponDisplayType that is not an integer makes parseInt throw
			// NumberFormatException; values other than 0, 1 and 2 show neither title nor discount
			// here.
			switch (Integer.parseInt(item.couponDisplayType)) {
			case 0:	//クーポンタイトル
				vSet.vCouponTitle.setText(sCouponTitle);
				vSet.vCouponTitle.setVisibility(View.VISIBLE);
				break;
			case 1:	//割引額
				// The amount is joined to the suffix as is, so a null amount shows the text "null"
				// before the suffix.
				vSet.vCouponDiscount.setText(amount + AMOUNT_SUFFIX);
				vSet.vCouponDiscount.setVisibility(View.VISIBLE);
				break;
			case 2:	//割引率
				vSet.vCouponDiscount.setText(percent + PERCENT_SUFFIX);
				vSet.vCouponDiscount.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}

		} else {
			// Shop row: the coupon sub-rows are hidden and the phone and hours rows shown.
			vSet.row01.setVisibility(View.GONE);
			vSet.row02.setVisibility(View.VISIBLE);
			vSet.row04.setVisibility(View.GONE);
			vSet.row05.setVisibility(View.VISIBLE);

			// クーポン無い場合
			if (StringUtils.isNotEmpty(item.tel)) {
				// Set only when present; on a recycled row the reset above has already cleared the
				// previous text.
				vSet.vPhone.setText(item.tel);
			}
			
			if (StringUtils.isNotEmpty(item.businessHours)) {
				vSet.vBusinessHour.setText(item.businessHours);
			}
		}

		// Set on every bind, so even on a recycled row the ImageView's tag matches the item now
		// shown.
		vSet.vImage.setTag(item.id);
		
		// Category "999" always uses the bundled branch image, whatever thumbnails the item has.
		if (item.categoryId.equals("999")) {
			Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.small_image_branch);
			vSet.vImage.setImageBitmap(bitmap);
		} else if (StringUtils.isEmpty(item.couponImageThumb)
				&& StringUtils.isEmpty(item.shopImageThumb)) {
			Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.no_image_s);
			vSet.vImage.setImageBitmap(bitmap);
		} else {
			String thumb;
			// The coupon thumbnail is preferred; the shop thumbnail is used only when the coupon
			// one is empty.
			if (StringUtils.isEmpty(item.couponImageThumb)) {
				thumb = item.shopImageThumb;
			} else {
				thumb = item.couponImageThumb;
			}
			
			Bitmap bitmap;
			if (thumb.startsWith(STR_HTTP)) {
				bitmap = ImageService.getSmallImageCache(item);
			} else {
				bitmap = ImageService.getSmallImageFile(context, item);
			}
			
			// On a hit the image is shown at once and the loading indicator hidden.
			if (bitmap != null) {
				vSet.vImage.setImageBitmap(bitmap);
				vSet.vImage.setVisibility(View.VISIBLE);
				vSet.vProgress.setVisibility(View.GONE);
			}  else {
				// On a miss, loading is handed to the task with the item, and the row is returned
				// without setting a new image.
				ListImageDownloadTask task = new ListImageDownloadTask(vSet.vImage, vSet.vProgress);
				task.execute(item);
			}
		}

		return view;
	}

	/**
	 * Picks a text size in dp from the string's length: over 8 characters gives 12, 7 or 8 give
	 * 14, else 18. Example: "1234/5678" has 9 characters, so 12.
	 */
	private float getRemainCountTextSize(String remain) {
		float textSize;
		
		int remainNum = remain.length();
		
		if (remainNum > 8) {
			textSize = 12F;
		} else {
			if (remainNum > 6) {
				textSize = 14F;
			} else {
				textSize = 18F;
			}
		}
		
		return textSize;
	}

}
