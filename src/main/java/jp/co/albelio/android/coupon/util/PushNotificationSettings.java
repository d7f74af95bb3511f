/*
 * Stores the push notification choice as an int in a private preferences file, using the file name
 * as the key too: 1 for on, 0 for off, and absent for undefined.
 */
package jp.co.albelio.android.coupon.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Save notification settings.
 */
public class PushNotificationSettings {

	private static final String CONFIG_NAME = "PushNotificationSettings";
	
	public enum PushNotificationFlag
	{
		UNDEFINED,
		NOTIFICATION_ON,
		NOTIFICATION_OFF
	}
	
	/**
	 * Setting push notification.
	 * 
	 * @param nContext
	 * @param nFlag
	 */
	public static void setPushNotification(Context nContext, PushNotificationFlag nFlag){
		SharedPreferences lPref = nContext.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor lEditor = lPref.edit();
		// UNDEFINED falls to the default branch and is stored as 0, so once saved it reads back as
		// NOTIFICATION_OFF.
		switch (nFlag)
		{
		case NOTIFICATION_ON:
			lEditor.putInt(CONFIG_NAME, 1);
			break;
		case NOTIFICATION_OFF:
		default:
			lEditor.putInt(CONFIG_NAME, 0);
			break;
		}
		// commit writes the preference before returning.
		lEditor.commit();
	}
	
	/**
	 * Get push notification settings.
	 * 
	 * @param nContext
	 * @return push notification settings.
	 */
	public static PushNotificationFlag getPushNotification(Context nContext){
		SharedPreferences lPref = nContext.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
		// -1 means the setting was never saved; any other unexpected stored value also maps to
		// UNDEFINED.
		int lRet = lPref.getInt(CONFIG_NAME, -1);
		PushNotificationFlag flag;
		switch (lRet){
		case 0:
			flag = PushNotificationFlag.NOTIFICATION_OFF;
			break;
		case 1:
			flag = PushNotificationFlag.NOTIFICATION_ON;
			break;
		case -1:
		default:
			flag = PushNotificationFlag.UNDEFINED;
			break;
		}
		return flag;
	}
}
