/*
 * Draws a row of dots, one per gallery page, centred across the view's width, with the dot of the
 * page in view darker. setCount and setCurrentPosition each store a value and invalidate, and
 * onDraw lays the dots out from the width and those two values.
 */
package jp.co.albelio.android.coupon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * ギャラリーのページ数と表示中のページを点で示すView（表示中の点は濃い色）
 */
public class PagerIndicator extends View {
  /** 点の半径 */
  private final float radius;
  /** 点の間隔（中心間） */
  private final float spacing;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private int count;
  private int currentPosition;

  public PagerIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    float density = getResources().getDisplayMetrics().density;
    // Sizes come from dp: a 4 dp radius and 16 dp between centres, e.g. at density 2.0 a radius of
    // 8 px and a spacing of 32 px.
    radius = 4 * density;
    spacing = 16 * density;
  }

  /**
   * ページ数を設定する。
   * @param count ページ数
   */
  public void setCount(int count) {
    this.count = count;
    invalidate();
  }

  /**
   * 表示中のページを設定する。
   * @param position 表示中のページ（0から）
   */
  public void setCurrentPosition(int position) {
    this.currentPosition = position;
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // wrap_content の高さは点1つ分と上下の余白
    setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
        resolveSize((int) (radius * 4), heightMeasureSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Centres the row: for width 480 px, 5 dots and spacing 32, x = (480 - 4 * 32) / 2 = 176, so
    // the last centre is at 304 and 176 px stay on each side. With count 0 nothing is drawn, and a
    // position outside 0 to count - 1 leaves every dot light.
    float x = (getWidth() - (count - 1) * spacing) / 2;
    for (int i = 0; i < count; i++) {
      paint.setColor(i == currentPosition ? 0xFF333333 : 0xFFCCCCCC);
      canvas.drawCircle(x + i * spacing, getHeight() / 2f, radius, paint);
    }
  }
}
