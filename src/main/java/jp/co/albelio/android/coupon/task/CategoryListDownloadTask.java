/*
 * Downloads the category list for the shop-filter screen from the URI in params[0]. An
 * indeterminate progress dialog is shown from onPreExecute until onPostExecute passes the list to
 * the activity and dismisses it. Network, HTTP protocol, XML parsing, illegal-state or
 * illegal-argument, security and reflection exceptions thrown by the service are each sent to
 * handleError. handleError cancels the task, closes the dialog if it is still showing and shows
 * the shared API error. Because cancel(true) makes AsyncTask skip onPostExecute, the activity gets
 * no list when the call fails.
 */
package jp.co.albelio.android.coupon.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.activity.CategoryListActivity;
import jp.co.albelio.android.coupon.dto.ApiCategoryDto;
import jp.co.albelio.android.coupon.service.ApiCategoryService;
import jp.co.albelio.android.coupon.util.ErrorHandler;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 店舗絞込画面_カテゴリ一覧取得API呼出し
 */
public class CategoryListDownloadTask extends AsyncTask<String, Integer, List<ApiCategoryDto>> {

    /**
     * Public fields, so code holding the task can reach the activity and the dialog directly.
     */
    public CategoryListActivity activity = null;
    public ProgressDialog dialog = null;

    /**
     * コンストラクタ
     */
    public CategoryListDownloadTask(CategoryListActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute(){
        // The dialog is created here, before doInBackground starts. onPostExecute and handleError
        // both use it without a null check, so it must exist before either of them runs.
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.msg_dowiloading_data));
        dialog.setIndeterminate(true);
        dialog.show();
    }

    @Override
    protected List<ApiCategoryDto> doInBackground(String ...params) {

        // Stays null when any of the caught exceptions is thrown.
        List<ApiCategoryDto> categoryList = null;

        try {
            categoryList = ApiCategoryService.getCategoryList(params[0]);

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

        // After a failure this is null, and because the task was cancelled it goes to onCancelled
        // rather than to applyResults.
        return categoryList;
    }

    @Override
    protected void onPostExecute(List<ApiCategoryDto> categoryList){
        activity.applyResults(categoryList);
        dialog.dismiss();
    }

    /**
     * Called from every catch branch in doInBackground. The isShowing check stops it from
     * dismissing a dialog that is already closed.
     */
    public void handleError(Exception e) {
        cancel(true);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        ErrorHandler.showApiError(activity);
    }
}
