/*
 * Downloads the area list from the URI in params[0] while an indeterminate progress dialog is
 * shown. On success, onPostExecute gives the list to the activity's applyResults, keeps it in the
 * activity's appBean and closes the dialog. Any Throwable from the service goes to handleError,
 * which cancels the task, closes the dialog if it is still showing and shows the common API error.
 */
package jp.co.albelio.android.coupon.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.activity.AreaListActivity;
import jp.co.albelio.android.coupon.dto.ApiAreaDto;
import jp.co.albelio.android.coupon.service.ApiAreaService;
import jp.co.albelio.android.coupon.util.ErrorHandler;

/**
 * 地区一覧画面_地区一覧取得API呼出し
 */
public class AreaListDownloadTask extends AsyncTask<String, Integer, List<ApiAreaDto>> {

    private AreaListActivity activity = null;
    public ProgressDialog dialog = null;

    /**
     * コンストラクタ
     */
    public AreaListDownloadTask(AreaListActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute(){
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.msg_dowiloading_data));
        dialog.setIndeterminate(true);
        dialog.show();
    }

    @Override
    protected List<ApiAreaDto> doInBackground(String ...params) {
        String uri = params[0];
        // Starts as an empty list rather than null. After handleError has called cancel(true),
        // AsyncTask hands the return value to onCancelled instead of onPostExecute.
        List<ApiAreaDto> areaList = new ArrayList<ApiAreaDto>();

        try {
            areaList =  ApiAreaService.getAreaList(uri);
        } catch (Throwable e) {
            // Throwable is caught here, so runtime exceptions and checked exceptions from the
            // service both end in handleError.
            handleError((Exception)e);
        }

        return areaList;
    }

    @Override
    protected void onPostExecute(List<ApiAreaDto> areaList){
        activity.applyResults(areaList);
        // Also stores the list in the application-wide bean, where code outside this task can read
        // it later.
        activity.appBean.setAreaList(areaList);
        dialog.dismiss();
    }

    /**
     * The order matters: cancel(true) runs first so that onPostExecute is skipped, then the dialog
     * is dismissed only if it is still showing.
     */
    public void handleError(Exception e) {
        cancel(true);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        ErrorHandler.showApiError(activity);
    }
}
