package jp.co.albelio.android.coupon.dto;

/**
 * エリアDTO (area API). level "2" is an area the map opens at lat, lon and zoom.
 */
public class ApiAreaDto {
  public String id;
  public String name;
  public String level;
  public String sectionId;
  public String lat;
  public String lon;
  public String zoom;
}
