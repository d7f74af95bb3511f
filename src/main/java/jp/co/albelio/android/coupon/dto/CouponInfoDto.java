/*
 * Holds one shop together with one of its coupons, and moves that record between the coupon API,
 * the local coupons table and Android parcels. A static array of the public instance fields, built
 * once by reflection, drives every conversion: the cursor constructor, toCouponSaveValues,
 * writeToParcel and CREATOR all walk the same array. A public String field added to the class
 * therefore joins all four at once. Every public instance field must be a String, because each is
 * cast to or set from one. Lat and lon stay strings and become microdegrees only when asked.
 */
package jp.co.albelio.android.coupon.dto;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import jp.co.albelio.android.coupon.util.CommonUtils;
import jp.co.albelio.android.coupon.util.StringUtils;

/**
 * 店舗情報・クーポン情報DTO. Every public String field is one element of the coupon API and one
 * column of the coupons table (DbHelper).
 */
public class CouponInfoDto implements Parcelable {

  /** Bundle key of a saved instance. */
  public static final String PARAM_NAME = "CouponInfoDto";

  /** The public instance fields, read once. */
  private static final Field[] FIELDS = fields();

  // 店舗情報
  public String id;
  public String name;
  public String name2;
  public String categoryId;
  public String categoryName;
  public String lat;
  public String lon;
  public String address;
  public String access;
  public String tel;
  public String fax;
  public String businessHours;
  public String holiday;
  public String rate;
  public String web;
  public String comment;
  public String shopImageThumb;
  public String shopImageMiddle;
  public String externalLinkUrl1;
  public String externalLinkText1;
  public String externalLinkUrl2;
  public String externalLinkText2;
  public String externalLinkUrl3;
  public String externalLinkText3;
  public String externalLinkUrl4;
  public String externalLinkText4;
  public String externalLinkUrl5;
  public String externalLinkText5;

  // クーポン情報
  public String couponId;
  public String couponCode;
  public String couponTitle;
  public String couponTitle2;
  public String couponContent;
  public String couponContent2;
  public String couponDisplayType;
  public String couponDiscountAmount;
  public String couponDiscountPercent;
  public String couponDLType;
  public String couponDownloadCount;
  public String couponTimesale;
  public String couponRemainCount;
  public String couponTicketingCount;
  public String couponStartDate;
  public String couponExpireDate;
  public String couponRemainTime;
  public String couponPrepareTime;
  public String couponPamphlet;
  public String couponPrintRequest;
  public String couponMembersAppLimited;
  public String couponImageThumb;
  public String couponImageMiddle;
  public String couponImageMiddle2;
  public String couponImageMiddle3;
  public String couponImageMiddle4;
  public String couponImageCaption;
  public String couponImageCaption2;
  public String couponImageCaption3;
  public String couponImageCaption4;

  // 端末側で設定する値
  public String receivedTime;
  public String localStartDate;
  public String localExpireDate;

  /**
   * The no-argument constructor is what CREATOR uses, and what ApiParser needs to build instances
   * through Class.newInstance.
   */
  public CouponInfoDto() {
  }

  /**
   * Reads the cursor's current row; each column fills the field of the same name.
   */
  public CouponInfoDto(Cursor c) throws IllegalArgumentException, IllegalAccessException {
    // A field whose column is missing from the cursor (getColumnIndex gives -1) stays null, so a
    // query that selects only some columns still builds a partial object.
    for (Field f : FIELDS) {
      int index = c.getColumnIndex(f.getName());
      if (index >= 0) {
        // Every column is read with getString, so numeric columns arrive in their text form.
        f.set(this, c.getString(index));
      }
    }
  }

  /**
   * The values stored in the coupons table. The image fields hold the file names that
   * CouponSaveTask writes into the app's files directory.
   */
  public ContentValues toCouponSaveValues() {
    ContentValues values = new ContentValues();
    try {
      for (Field f : FIELDS) {
        // Every field is put, nulls included, so a field left unset is stored as a null column
        // value.
        values.put(f.getName(), (String) f.get(this));
      }
    } catch (IllegalAccessException e) {
      // The fields are public, so the checked exception is rethrown unchecked rather than
      // declared.
      throw new IllegalStateException(e);
    }
    // These four puts replace the values copied in the loop: the stored image columns hold what
    // StringUtils.pathToFilename returns for each path, while this object keeps the paths
    // themselves.
    values.put("couponImageThumb", StringUtils.pathToFilename(couponImageThumb));
    values.put("shopImageThumb", StringUtils.pathToFilename(shopImageThumb));
    values.put("couponImageMiddle", StringUtils.pathToFilename(couponImageMiddle));
    values.put("shopImageMiddle", StringUtils.pathToFilename(shopImageMiddle));
    return values;
  }

  /** 緯度(マイクロ度). */
  public int getLatitude() {
    // Turns the decimal-degree string into integer microdegrees through CommonUtils.StrToE6, the
    // form GeoPoint takes in PinItemizedOverlay.
    return CommonUtils.StrToE6(lat);
  }

  /** 経度(マイクロ度). */
  public int getLongitude() {
    return CommonUtils.StrToE6(lon);
  }

  private static Field[] fields() {
    List<Field> list = new ArrayList<Field>();
    // getFields returns only public fields, so the private FIELDS array is never among them; the
    // two public statics, PARAM_NAME and CREATOR, are filtered out here.
    for (Field f : CouponInfoDto.class.getFields()) {
      if (!Modifier.isStatic(f.getModifiers())) {
        list.add(f);
      }
    }
    return list.toArray(new Field[0]);
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so no content flags are set.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    try {
      for (Field f : FIELDS) {
        // A null field is written as a null string and readString gives null back, so unset fields
        // survive the round trip.
        dest.writeString((String) f.get(this));
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  public static final Parcelable.Creator<CouponInfoDto> CREATOR =
      new Parcelable.Creator<CouponInfoDto>() {
        @Override
        public CouponInfoDto createFromParcel(Parcel source) {
          CouponInfoDto dto = new CouponInfoDto();
          try {
            for (Field f : FIELDS) {
              // Strings are read back in the order writeToParcel wrote them, one per field; both
              // sides stay in step because they walk the same FIELDS array.
              f.set(dto, source.readString());
            }
          } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
          }
          return dto;
        }

        @Override
        public CouponInfoDto[] newArray(int size) {
          return new CouponInfoDto[size];
        }
      };
}
