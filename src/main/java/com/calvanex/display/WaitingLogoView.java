/*
 * Draws a circular waiting indicator: a soft radial glow, a faint track circle, a sweep-gradient
 * arc that turns while running, and a white badge with the launcher foreground clipped inside it.
 * onSizeChanged builds the badge path and both shaders from the smaller side, and onDraw reuses
 * them on each frame. setRunning records the start time that onDraw turns into the arc's angle,
 * and onDraw keeps requesting animation frames while running.
 */
package com.calvanex.display;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

final class WaitingLogoView extends View {
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Path badge = new Path();
  private final Drawable logo;
  /**
   * Glow and ring are rebuilt in onSizeChanged only when the smaller side is positive, and both
   * are centred on the view.
   */
  private Shader glow;
  private Shader ring;
  /**
   * Uptime in milliseconds when running last switched on; the arc's rotation is measured from it.
   */
  private long started;
  private boolean running;

  WaitingLogoView(Context context) {
    super(context);
    // getIdentifier returns 0 when no such mipmap exists, which leaves logo null and skips the
    // badge image in onDraw.
    int id = getResources().getIdentifier("ic_launcher_foreground", "mipmap", context.getPackageName());
    logo = id == 0 ? null : getResources().getDrawable(id, context.getTheme());
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  void setRunning(boolean requested) {
    // Before API 26 animators are treated as enabled; when the system has animations turned off,
    // the arc stays still even if running was requested.
    boolean enabled = Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();
    boolean next = requested && enabled;
    // Asking for the current state again does nothing, so a running arc keeps its start time and
    // does not jump back to zero.
    if (running == next) {
      return;
    }
    running = next;
    if (running) {
      started = SystemClock.uptimeMillis();
      postInvalidateOnAnimation();
    } else {
      // With running false, the redraw paints the arc at phase 0.
      invalidate();
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Clearing running stops onDraw from scheduling more frames; a later setRunning(true) restarts
    // it with a fresh start time.
    running = false;
    super.onDetachedFromWindow();
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    float side = Math.min(width, height);
    float x = width / 2f;
    float y = height / 2f;
    badge.reset();
    badge.addCircle(x, y, side * 0.290f, Path.Direction.CW);
    // A zero-sized view keeps the earlier shaders rather than building gradients with zero radius.
    if (side > 0) {
      glow = new RadialGradient(
          x,
          y,
          side * 0.490f,
          new int[]{0x405B9DFF, 0x105B9DFF, 0x005B9DFF},
          new float[]{0f, 0.630f, 1f},
          Shader.TileMode.CLAMP);
      ring = new SweepGradient(
          x,
          y,
          new int[]{0x005DA7FF, 0x205DA7FF, 0xFFB5D5FF, 0xFF689FFF},
          new float[]{0f, 0.300f, 0.780f, 1f});
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float side = Math.min(getWidth(), getHeight());
    float x = getWidth() / 2f;
    float y = getHeight() / 2f;
    if (side <= 0) {
      return;
    }
    float radius = side * 0.430f;
    paint.setStyle(Paint.Style.FILL);
    paint.setAlpha(255);
    paint.setShader(glow);
    canvas.drawCircle(x, y, side * 0.490f, paint);
    paint.setShader(null);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(2, side * 0.009f));
    paint.setColor(0x386F9BCC);
    canvas.drawCircle(x, y, radius, paint);
    // One full turn of the arc every 2.2 seconds.
    float phase = running ? (SystemClock.uptimeMillis() - started) % 2200L / 2200f : 0f;
    paint.setAlpha(255);
    paint.setShader(ring);
    paint.setStrokeWidth(Math.max(2, side * 0.014f));
    paint.setStrokeCap(Paint.Cap.ROUND);
    // The rotation is undone after the arc so the badge and logo are drawn upright.
    int save = canvas.save();
    canvas.rotate(phase * 360f, x, y);
    canvas.drawArc(x - radius, y - radius, x + radius, y + radius, 0, 285f, false, paint);
    canvas.restoreToCount(save);
    paint.setShader(null);
    paint.setStrokeCap(Paint.Cap.BUTT);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xFFF8FBFF);
    float badgeRadius = side * 0.290f;
    canvas.drawCircle(x, y, badgeRadius, paint);
    if (logo != null) {
      int clip = canvas.save();
      canvas.clipPath(badge);
      // The logo is sized to the full side and then clipped to the badge circle; side 200 gives
      // bounds 200 wide and a clip radius of 58.
      int half = (int) (side * 0.500f);
      logo.setBounds((int) x - half, (int) y - half, (int) x + half, (int) y + half);
      logo.draw(canvas);
      canvas.restoreToCount(clip);
    }
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(0x60DCECFF);
    paint.setStrokeWidth(Math.max(1f, side * 0.005f));
    canvas.drawCircle(x, y, badgeRadius, paint);
    // A hidden or stopped view schedules no further frames.
    if (running && isShown()) {
      postInvalidateOnAnimation();
    }
  }
}
