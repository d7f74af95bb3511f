package jp.co.albelio.android.coupon.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import jp.co.albelio.android.coupon.R;

public class ErrorHandler extends Activity {
	public static void showErrorMsg(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Shows the message on the main thread, so a worker thread may call this and go on.
	 */
	public static void showApiError(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				String msg = context.getString(R.string.msg_connection_faild); 
				showErrorMsg(context, msg);
			}
		});
	}
}
