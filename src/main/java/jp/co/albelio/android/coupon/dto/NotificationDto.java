package jp.co.albelio.android.coupon.dto;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * プッシュ通知DTO. Every public String field is one column of the notifications table
 * (NotificationDbOpenHelper) and one value of the push payload (GcmBroadcastReceiver).
 */
public class NotificationDto {

  public String couponId;
  public String message;
  public String language;
  public String timesale;
  public String repeatType;
  public String startDate;
  public String expireDate;
  public String startTime;
  public String expireTime;
  public String weekFlagsSu;
  public String weekFlagsMo;
  public String weekFlagsTu;
  public String weekFlagsWe;
  public String weekFlagsTh;
  public String weekFlagsFr;
  public String weekFlagsSa;
  public String lat;
  public String lon;
  public String distance;

  public NotificationDto() {
  }

  /**
   * Reads the cursor's current row; each column fills the field of the same name.
   */
  public NotificationDto(Cursor c) throws IllegalArgumentException, IllegalAccessException {
    for (Field f : NotificationDto.class.getFields()) {
      int index = c.getColumnIndex(f.getName());
      if (!Modifier.isStatic(f.getModifiers()) && index >= 0) {
        f.set(this, c.getString(index));
      }
    }
  }

  /** The values stored in the notifications table. */
  public ContentValues toCouponSaveValues() {
    ContentValues values = new ContentValues();
    try {
      for (Field f : NotificationDto.class.getFields()) {
        if (!Modifier.isStatic(f.getModifiers())) {
          values.put(f.getName(), (String) f.get(this));
        }
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    return values;
  }
}
