/*
 * Downloads the coupon list for the coupon-list screen from the URI in params[0], showing an
 * indeterminate progress dialog meanwhile. onPostExecute passes the list to
 * CouponListActivity.applyResults and closes the dialog. Protocol, network, XML parsing, state,
 * argument, security and reflection exceptions thrown by ApiCouponService.getCouponList all go to
 * handleError. handleError cancels the task, dismisses the dialog if it is still showing and shows
 * the shared API error. destroy lets the screen stop the task early in the same way, but without
 * showing an error.
 */
package jp.co.albelio.android.coupon.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.activity.CouponListActivity;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ApiCouponService;
import jp.co.albelio.android.coupon.util.ErrorHandler;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * クーポン一覧画面_クーポン一覧取得API呼出し
 */
public class CouponListDownloadTask extends AsyncTask<String, Integer, List<CouponInfoDto>> {

    /**
     * Public fields, so the activity or other code can reach the dialog and the activity through
     * the task.
     */
    public CouponListActivity activity = null;
    public ProgressDialog dialog = null;

    /**
     * コンストラクタ
     */
    public CouponListDownloadTask(CouponListActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute(){
        // The dialog is created before the worker starts. onPostExecute, destroy and handleError
        // all dereference it, so none of them may run before execute has been called.
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.msg_dowiloading_data));
        dialog.setIndeterminate(true);
        dialog.show();
    }

    @Override
    protected List<CouponInfoDto> doInBackground(String ...params) {

        // Stays null when an exception is caught. By then the task has been cancelled, so this
        // value goes to onCancelled.
        List<CouponInfoDto> couponList = null;

        try {
            couponList = ApiCouponService.getCouponList(params[0]);

        } catch (ClientProtocolException e) {
            handleError(e);
        } catch (IllegalStateException e) {
            handleError(e);
        } catch (IllegalArgumentException e) {
            handleError(e);
        } catch (SecurityException e) {
            handleError(e);
        } catch (IOException e) {
            handleError(e);
        } catch (XmlPullParserException e) {
            handleError(e);
        } catch (IllegalAccessException e) {
            handleError(e);
        } catch (NoSuchFieldException e) {
            handleError(e);
        }

        return couponList;
    }

    @Override
    protected void onPostExecute(List<CouponInfoDto> couponList){
        // Runs only when the task was not cancelled, so the activity receives the list only from a
        // download that did not throw.
        activity.applyResults(couponList);
        dialog.dismiss();
    }

    /**
     * 強制的に終了させる
     */
    public void destroy(){
        // Dismisses only if the dialog is still showing, so calling destroy after the task has
        // finished or failed does not dismiss it twice.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        // cancel(true) interrupts the worker thread and makes AsyncTask skip onPostExecute.
        super.cancel(true);
    }

    /**
     * Cancels first so the result is not delivered, then closes the dialog and shows the API error
     * dialog for this activity.
     */
    public void handleError(Exception e) {
        cancel(true);
        if(dialog.isShowing()){
            dialog.dismiss();
        }
        ErrorHandler.showApiError(activity);
    }
}
