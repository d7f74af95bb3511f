/*
 * Downloads the coupon list for the map screen from the URI in params[0], using the same flow as
 * the list screen. A progress dialog is shown while the list downloads, the result goes to
 * CouponMapActivity.applyResults, and the listed exceptions go to handleError. handleError cancels
 * the task, closes the dialog and shows the API error. Unlike the other list tasks, the dialog is
 * shown only while the activity is not finishing. It is still created in every case, so the
 * dismiss calls in onPostExecute, destroy and handleError always have an object to work on.
 */
package jp.co.albelio.android.coupon.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.activity.CouponMapActivity;
import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.service.ApiCouponService;
import jp.co.albelio.android.coupon.util.ErrorHandler;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * クーポンマップ画面_クーポン一覧取得API呼出し
 */
public class CouponMapDownloadTask extends AsyncTask<String, Integer, List<CouponInfoDto>> {

    public CouponMapActivity activity = null;
    public ProgressDialog dialog = null;

    /**
     * コンストラクタ
     */
    public CouponMapDownloadTask(CouponMapActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.msg_dowiloading_data));
        dialog.setIndeterminate(true);
        // Showing a dialog on an activity that is finishing can fail because its window is going
        // away, so show is skipped in that case.
        if (!activity.isFinishing()) {
            dialog.show();
        }

    }

    @Override
	protected List<CouponInfoDto> doInBackground(String... params) {

		// Stays null if any caught exception occurs. The task is then cancelled, so this value is
		// not passed to applyResults.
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
    protected void onPostExecute(List<CouponInfoDto> couponList) {
        activity.applyResults(couponList);
        // Dismissing a dialog that was never shown (the finishing-activity case) is still a valid
        // call.
        dialog.dismiss();
    }

    /**
     * Stops the task from outside. The isShowing check covers a dialog that was never shown or was
     * already dismissed, and cancel(true) suppresses onPostExecute.
     */
    public void destroy() {
        if (dialog.isShowing()){
            dialog.dismiss();
        }
        super.cancel(true);
    }

    /**
     * Cancels first so onPostExecute is not run, closes the dialog if it is open, then shows the
     * API error.
     */
    public void handleError(Exception e) {
        cancel(true);
        if (dialog.isShowing()){
            dialog.dismiss();
        }
        ErrorHandler.showApiError(activity);
    }
}
