package jp.co.albelio.android.coupon.activity;

import java.util.List;

import jp.co.albelio.android.coupon.dto.CouponInfoDto;

/**
 * 共同処理インターフェース
 *
 */
public interface CouponSearchActivity {

	/**
	 * 利用可能ショップの検索結果を反映する
	 * @param couponList 利用可能ショップのリスト
	 */
	public void applyResults(List<CouponInfoDto> couponList);

}
