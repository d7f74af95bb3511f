/*
 * Map view that tells listeners about zoom and centre changes only once the map has settled. Every
 * invalidate and every touch event restarts a SETTLE_DELAY timer on the main-thread handler. When
 * the timer fires with no finger down, reportChange compares the current zoom and centre with the
 * last values reported and calls each listener whose value changed. lastZoom starts at -1 and
 * lastCenter at null, so the first check that runs reports both. cancelTimer drops a pending
 * check, and the next invalidate schedules one again.
 */
package jp.co.albelio.android.coupon.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * ズーム・中心の変更が落ち着いた時にリスナーへ知らせる地図Widget
 * 再描画要求（invalidate）やタッチの終了から SETTLE_DELAY ミリ秒、次の変化もタッチもなければ、
 * 前回知らせた時からのズーム・中心の変化を知らせる。最初の確認では必ず知らせる。
 */
public class EnhancedMapView extends MapView {
  /** 変化が落ち着いたとみなすまでの時間（ミリ秒） */
  public static final long SETTLE_DELAY = 300;

  /** ズーム変更リスナー */
  public interface OnZoomChangeListener {
    void onZoomChange(MapView mapView, int newZoom, int oldZoom);
  }

  /** 中心変更リスナー */
  public interface OnPanChangeListener {
    void onPanChange(MapView mapView, GeoPoint newCenter, GeoPoint oldCenter);
  }

  private OnZoomChangeListener zoomListener;
  private OnPanChangeListener panListener;
  /** 前回知らせた中心（未通知はnull） */
  private GeoPoint lastCenter;
  /** 前回知らせたズーム（未通知は-1） */
  private int lastZoom = -1;
  /** タッチ中はドラッグが終わっていないので知らせない */
  private boolean touching;
  /** 確認を行うメインスレッドのHandler（親のコンストラクタ中はまだnull） */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single Runnable instance, so removeCallbacks can find and cancel exactly the pending check.
   */
  private final Runnable check = new Runnable() {
    public void run() {
      reportChange();
    }
  };

  public EnhancedMapView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnZoomChangeListener(OnZoomChangeListener listener) {
    zoomListener = listener;
  }

  public void setOnPanChangeListener(OnPanChangeListener listener) {
    panListener = listener;
  }

  /**
   * 予定している確認を取り消す（画面が隠れる時に呼ぶ）。次の再描画要求でまた確認する。
   */
  public void cancelTimer() {
    handler.removeCallbacks(check);
  }

  @Override
  public void invalidate() {
    super.invalidate();
    scheduleCheck();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    // Every action but up or cancel counts as touching, including down and move; ACTION_POINTER_UP
    // keeps touching true until the last finger lifts.
    touching = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
    boolean handled = super.onTouchEvent(event);
    // Scheduling after the final ACTION_UP is what reports a drag: the check then runs with
    // touching false, SETTLE_DELAY ms after the lift unless another redraw pushes it back.
    scheduleCheck();
    return handled;
  }

  private void scheduleCheck() {
    // Calls that arrive before the field is set schedule nothing; later redraws schedule the
    // check.
    if (handler != null) {
      // Removing before posting keeps at most one check pending, so a stream of redraws delays the
      // check rather than queueing many.
      handler.removeCallbacks(check);
      handler.postDelayed(check, SETTLE_DELAY);
    }
  }

  private void reportChange() {
    if (touching) {
      // A check that fires during a touch reports nothing and is not posted again; the ACTION_UP
      // event schedules the next one.
      return;
    }
    int zoom = getZoomLevel();
    GeoPoint center = getMapCenter();
    // Zoom is reported before centre, and lastZoom is updated before the listener call, so a
    // redraw the listener causes compares against the new value.
    if (zoom != lastZoom) {
      int oldZoom = lastZoom;
      lastZoom = zoom;
      if (zoomListener != null) {
        zoomListener.onZoomChange(this, zoom, oldZoom);
      }
    }
    // equals(null) is false, so the first report always reaches the pan listener with oldCenter
    // null.
    if (!center.equals(lastCenter)) {
      GeoPoint oldCenter = lastCenter;
      lastCenter = center;
      if (panListener != null) {
        panListener.onPanChange(this, center, oldCenter);
      }
    }
  }
}
