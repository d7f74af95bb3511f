package jp.co.albelio.android.coupon.dto;

/**
 * カテゴリDTO (category API). checked marks a category chosen in the list.
 */
public class ApiCategoryDto {
  public String id;
  public String name;
  public boolean checked;
}
