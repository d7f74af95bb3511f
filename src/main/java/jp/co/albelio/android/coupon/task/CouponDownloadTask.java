/*
 * Fetches a single coupon by passing params[0] to ApiCouponService.getCoupon, with a progress
 * dialog shown meanwhile. The result goes to ShopDetailActivity.applyResults. The screen can stop
 * the task early with destroy, which closes the dialog and cancels. Only IllegalState,
 * IllegalArgument and Security exceptions reach handleError, which cancels, closes the dialog and
 * shows the API error.
 */
package jp.co.albelio.android.coupon.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.activity.ShopDetailActivity;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ApiCouponService;
import jp.co.albelio.android.coupon.util.ErrorHandler;

/**
 * クーポン保存画面_クーポン取得API呼出し
 */
public class CouponDownloadTask extends AsyncTask<String, Integer, CouponInfoDto> {
    private ShopDetailActivity mActivity = null;
    private ProgressDialog mProgressDialog = null;
    public CouponDownloadTask(ShopDetailActivity nActivity){
        mActivity = nActivity;
    }

    @Override
    protected void onPreExecute(){
        // The dialog is built in a local variable and stored in the field only after show has been
        // called.
        ProgressDialog lProgressDialog = new ProgressDialog(mActivity);
        lProgressDialog.setMessage(mActivity.getString(R.string.msg_dowiloading_data));
        lProgressDialog.setIndeterminate(true);
        lProgressDialog.show();
        mProgressDialog = lProgressDialog;
    }

    @Override
    protected CouponInfoDto doInBackground(String ...params) {
        // Stays null after a caught exception. getCoupon can also return null without throwing, as
        // CouponSaveTask's null check relies on, so applyResults may receive null.
        CouponInfoDto lCoupon = null;

        try {
            lCoupon =  ApiCouponService.getCoupon(params[0]);
        } catch (IllegalStateException e) {
            handleError(e);
        } catch (IllegalArgumentException e) {
            handleError(e);
        } catch (SecurityException e) {
            handleError(e);
        }

        return lCoupon;
    }

    @Override
    protected void onPostExecute(CouponInfoDto nCoupon){
        mActivity.applyResults(nCoupon);
        mProgressDialog.dismiss();
    }

    /**
     * 強制的に終了させる
     */
    public void destroy(){
        // mProgressDialog is set only in onPreExecute, so destroy must be called only after
        // execute has started.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // cancel(true) interrupts the worker thread and makes AsyncTask skip onPostExecute, so
        // applyResults is not called after destroy.
        super.cancel(true);
    }

    /**
     * Cancels before dismissing the dialog, so onPostExecute is not run for a failed fetch.
     */
    public void handleError(Exception e){
        cancel(true);
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        ErrorHandler.showApiError(mActivity);
    }
}
