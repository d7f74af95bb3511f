/*
 * Holds the custom C2D_MESSAGE permission name as a constant.
 */
package jp.co.albelio.android.coupon;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="jp.co.albelio.android.coupon.permission.C2D_MESSAGE";
  }
}
