/*
 * TextView that rewrites a coupon's remaining-time text once a second. setUpTimer replaces any
 * running tick with one that posts itself again after each update, and clearTimer removes it; the
 * repeats stop only through clearTimer.
 */
package jp.co.albelio.android.coupon.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.co.albelio.android.coupon.dto.CouponInfoDto;
import jp.co.albelio.android.coupon.util.CouponUtils;

/**
 * 残り時間を毎秒更新するTextView.
 */
public class TimerView extends TextView {

  /**
   * Handler() binds to the thread that creates the view, normally the main thread, so setText runs
   * there.
   */
  private final Handler handler = new Handler();

  private Runnable tick = null;

  public TimerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Shows the coupon's expiry text again every second until clearTimer.
   */
  public void setUpTimer(final CouponInfoDto coupon) {
    // Clearing first keeps a single tick, so calling setup again does not stack updates.
    clearTimer();
    tick = new Runnable() {
      public void run() {
        setText(CouponUtils.getCouponExpireString(getContext(), coupon).value);
        handler.postDelayed(this, 1000);
      }
    };
    // The first update comes one second later; until then the view shows whatever text it had.
    handler.postDelayed(tick, 1000);
  }

  public void clearTimer() {
    if (tick != null) {
      handler.removeCallbacks(tick);
      tick = null;
    }
  }
}
