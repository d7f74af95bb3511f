/*
 * Posts the text in params[0] as a status through the activity's Twitter client, with a progress
 * dialog shown during the call. The result is true only if updateStatus returns without a
 * TwitterException. On a 401 from Twitter, the activity's deleteToken is called. onPostExecute
 * closes the dialog and hands the result to tweetCallback.
 */
package jp.co.albelio.android.coupon.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.activity.TweetShopActivity;
import jp.co.albelio.android.coupon.service.TwitterService;

import twitter4j.TwitterException;

/**
 * ツイーター画面_ツイート実行
 */
public class TweetTask extends AsyncTask<String, Integer, Boolean>{

    private TweetShopActivity activity = null;

    private ProgressDialog dialog = null;

    /**
     * コンストラクタ
     */
    public TweetTask(TweetShopActivity activity){
        this.activity = activity;
    }

    @Override
    protected void onPreExecute(){
        dialog = new ProgressDialog(activity);
        dialog.setTitle(R.string.msg_now_doing_task);
        dialog.setIndeterminate(true);
        dialog.show();
    }

    @Override
    protected Boolean doInBackground(String... arg){
        String statusStr = arg[0];
        // Stays false unless updateStatus completes, so any TwitterException reports failure.
        Boolean result = false;
        try {
            activity.getTwitter().updateStatus(statusStr);
            result = true;
        } catch (TwitterException e) {
            // Only a 401 status leads to deleting the token. Other Twitter errors leave the stored
            // token in place.
            if(e.getStatusCode() == TwitterService.SC_UNAUTHORIZED){
                activity.deleteToken();
            }
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result){
        // The dialog is closed before tweetCallback runs, for both success and failure.
        dialog.dismiss();
        activity.tweetCallback(result);
    }

}
