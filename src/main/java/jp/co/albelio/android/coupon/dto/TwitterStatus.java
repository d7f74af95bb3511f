package jp.co.albelio.android.coupon.dto;

import android.content.Context;

import jp.co.albelio.android.coupon.R;
import jp.co.albelio.android.coupon.util.StringUtils;

/**
 * 共有する文: the coupon's shop, its coupon title and the app's page. For a tweet the text before
 * the page's address is shortened so that the whole fits into one tweet.
 */
public class TwitterStatus {

  /** ツイートの最大文字数. */
  private static final int MAX_LENGTH = 140;

  private final Context context;

  private final CouponInfoDto coupon;

  private final boolean forTweet;

  public TwitterStatus(Context context, CouponInfoDto coupon) {
    this(context, coupon, true);
  }

  public TwitterStatus(Context context, CouponInfoDto coupon, boolean forTweet) {
    this.context = context;
    this.coupon = coupon;
    this.forTweet = forTweet;
  }

  public String createString() {
    String body = "【" + coupon.name + "】";
    if (StringUtils.isNotEmpty(coupon.couponTitle)) {
      body += coupon.couponTitle;
    }
    String url = " " + context.getString(R.string.url_his_coupon);
    if (forTweet) {
      body = StringUtils.shortenWithSuffix(body, MAX_LENGTH - url.length() - 1, null);
    }
    return body + url;
  }
}
