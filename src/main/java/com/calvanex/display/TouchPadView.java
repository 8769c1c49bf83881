/*
 * Shows a plain panel with a status line and routes touches either to a relative mouse controller
 * or to a gesture controller. While input is disabled it swallows every touch. Switching mode or
 * disabling first cancels whatever gesture or drag is in progress, so no half-finished input
 * carries over.
 */
package com.calvanex.display;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public final class TouchPadView extends View {
    public interface Input extends GestureTouchController.Input {
        /**
         * Optional hook; implementations that ignore zoom need not override it.
         */
        default void zoom(float factor) {}
    }
    private final Input input;
    private final GestureTouchController gestures;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private boolean enabled; private boolean mouseMode; private float x, y;
    private RelativeMouseController mouse;
    public TouchPadView(Context context, Input input) {
        super(context); this.input = input;
        gestures = new GestureTouchController(this, input, false);
        setContentDescription("电脑触控板"); setFocusable(true);
    }
    /**
     * Cancels before clearing the flag so an ongoing gesture is ended explicitly instead of being
     * left open.
     */
    public void setInputEnabled(boolean value) { if (!value) cancel(); enabled = value; invalidate(); }
    public void setMouseController(RelativeMouseController value) { mouse = value; }
    public void setMouseMode(boolean value) { cancel(); mouseMode = value; invalidate(); }
    public void cancel() { gestures.cancel(); if (mouse != null) mouse.cancel(); }
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c); c.drawColor(0xFF18222E);
        paint.setColor(0xFF8194A8); paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 15);
        c.drawText(enabled ? (mouseMode ? "鼠标方式 · 相对移动 · 轻点/长按拖动" : "触摸方式 · 绝对定位 · 双指滚动") : "等待电脑开放输入控制", getWidth() / 2f, getHeight() / 2f, paint);
        paint.setColor(0xFF304254); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2);
        c.drawRoundRect(8, 8, getWidth() - 8, getHeight() - 8, 20, 20, paint); paint.setStyle(Paint.Style.FILL);
    }
    @SuppressWarnings("ClickableViewAccessibility")
    @Override public boolean onTouchEvent(MotionEvent e) {
        // Returns true even when disabled, so the touches are consumed and do not fall through to
        // views underneath.
        if (!enabled) return true;
        // Mouse mode without a controller set falls back to the gesture controller.
        if (mouseMode && mouse != null) return mouse.event(e);
        return gestures.event(e);
    }
    @Override public boolean performClick() { super.performClick(); return true; }
}
