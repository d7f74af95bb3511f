package jp.co.albelio.android.coupon.util;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import jp.co.albelio.android.coupon.R;

public class ErrorHandler extends Activity {
	public static void showErrorMsg(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The thread must not already have a Looper. loop() blocks this thread until its looper quits.
	 */
	public static void showApiError(Context context) {
		Looper.prepare();
		String msg = context.getString(R.string.msg_connection_faild); 
		showErrorMsg(context, msg);
		Looper.loop();
	}
}
