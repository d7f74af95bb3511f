/*
 * Tells the server to release a saved coupon by passing params[0] to registCoupon with
 * REGIST_TYPE_RELEASE. The status code it returns reaches onPostExecute, which does nothing with
 * it, so the caller gets no result.
 */
package jp.co.albelio.android.coupon.task;

import android.os.AsyncTask;

import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ApiCouponService;

/**
 * クーポン一覧画面_クーポン保存解除実行ＡＰＩ呼出し
 */
public class CouponReleaseTask extends AsyncTask<CouponInfoDto, Integer, Integer> {
    @Override
    protected Integer doInBackground(CouponInfoDto... params) {
        CouponInfoDto coupon = params[0];
        return ApiCouponService.registCoupon(coupon, ApiCouponService.REGIST_TYPE_RELEASE);
    }

    @Override
    protected void onPostExecute(Integer result) {

    }
}
