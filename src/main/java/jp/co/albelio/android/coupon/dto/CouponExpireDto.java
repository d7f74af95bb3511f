package jp.co.albelio.android.coupon.dto;

/**
 * 有効期限の表示用DTO: the label and the value shown beside it.
 */
public class CouponExpireDto {
  public String label;
  public String value;
}
