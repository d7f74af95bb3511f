/*
 * Sends a shop-detail view log for the coupon in params[0] through ApiCouponService.logShopDetail.
 * The returned status reaches onPostExecute, which ignores it.
 */
package jp.co.albelio.android.coupon.task;

import android.os.AsyncTask;

import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ApiCouponService;

/**
 * クーポン保存画面_店舗詳細ログ送信
 */
public class ShopDetailLogTask extends AsyncTask<CouponInfoDto, Integer, Integer> {

    @Override
    protected Integer doInBackground(CouponInfoDto... params) {
        CouponInfoDto coupon = params[0];
        return ApiCouponService.logShopDetail(coupon);
    }

    @Override
    protected void onPostExecute(Integer result) {

    }
}
