/*
 * Turns touch events into a virtual cursor in the unit square, which starts at the centre, and
 * reports pointer events to a Sink. The field mode drives everything: 0 idle, 1 one finger, 2 two
 * fingers undecided, 3 ignore until reset, 4 zoom, 5 scroll. The expected order is start, repeated
 * hold and move calls, optionally add, then lift. configure and setZoom both cancel first.
 */
package com.calvanex.display;

/** One-touch relative moves, tap/long-press clicks, drag and two-finger scroll/zoom. */
public final class MouseState {
  public interface Sink { void pointer(String type, float x, float y, float deltaX, float deltaY); }
  public interface Zoom { void zoom(float factor); }
  private final Sink sink;
  private boolean enabled;
  private int mode;
  private int id;
  private int other;
  private float x = .5f;
  private float y = .5f;
  private float lastX;
  private float lastY;
  private float startX;
  private float startY;
  private long began;
  private boolean moved;
  private boolean pressed;
  private float cx;
  private float cy;
  private float span;
  private float startSpan;
  private Zoom zoom;

  /**
   * Mode 3 counts as multi-touch, because a gesture that gets there stays ignored until reset.
   */
  public boolean isMultiTouch() { return mode == 2 || mode == 3 || mode == 4 || mode == 5; }
  public void setZoom(Zoom value) { cancel(); zoom = value; }

  public MouseState(Sink value) { sink = value; }

  public static String preference(String value) { return "mouse".equals(value) ? "mouse" : "touch"; }

  public void configure(boolean value) { cancel(); enabled = value; }

  public void cancel() {
    // "cancel" is sent only after a "down", so the sink never sees an unmatched cancel.
    if (pressed) sink.pointer("cancel", x, y, 0, 0); pressed = false; mode = 0;
  }

  public void start(int pointer, float cursorX, float cursorY, long timeMillis) {
    // Only the finger anchor is reset here; the cursor keeps its position, so moves are relative.
    cancel(); if (!enabled) return; id = pointer; lastX = startX = cursorX; lastY = startY = cursorY;
    began = timeMillis; moved = false; mode = 1;
  }

  public void hold(long timeMillis) {
    // A finger held still for 450 ms or more presses the button, and a later move drags while lift
    // sends "up".
    if (enabled && mode == 1 && !moved && !pressed && timeMillis - began >= 450) {
      pressed = true; sink.pointer("down", x, y, 0, 0);
    }
  }

  public void add(int secondPointer, float firstX, float firstY, float secondX, float secondY) {
    // A second finger that arrives outside one-finger mode makes the rest of the gesture ignored.
    if (mode != 1) {
      cancel(); mode = 3; return;
    }
    if (pressed) sink.pointer("cancel", x, y, 0, 0);
    pressed = false; mode = 2; other = secondPointer;
    cx = (firstX + secondX) / 2f; cy = (firstY + secondY) / 2f;
    // Fingers at (0, 0) and (0.3, 0.4) give an initial span of 0.5.
    span = startSpan = (float) Math.hypot(secondX - firstX, secondY - firstY);
  }

  public void move(int[] ids, float[] xs, float[] ys) {
    // Mode 3 persists until start or lift resets it.
    if (!enabled || mode == 0 || mode == 3) return; int primary = index(ids, id);
    if (primary < 0) { cancel(); mode = 3; return; }
    if (mode == 1) {
      if (ids.length != 1) { cancel(); mode = 3; return; }
      float dx = xs[primary] - lastX, dy = ys[primary] - lastY; lastX = xs[primary]; lastY = ys[primary];
      // Straying more than .008 from the start point rules out a tap click on lift.
      if (Math.hypot(xs[primary] - startX, ys[primary] - startY) > .008) moved = true;
      // The cursor moves by the finger delta and is clamped to [0, 1] on each axis.
      x = unit(x + dx); y = unit(y + dy);
      if (dx != 0 || dy != 0) sink.pointer("move", x, y, 0, 0);
      return;
    }
    int secondary = index(ids, other); if (ids.length != 2 || secondary < 0) { cancel(); mode = 3; return; }
    float nextX = (xs[primary] + xs[secondary]) / 2f, nextY = (ys[primary] + ys[secondary]) / 2f;
    float nextSpan = (float) Math.hypot(xs[secondary] - xs[primary], ys[secondary] - ys[primary]);
    if (mode == 2) {
      // The gesture is decided once. A span change over .016 from the start means zoom (only if a
      // Zoom is set); otherwise a centre shift over .008 means scroll; otherwise mode stays 2.
      if (zoom != null && Math.abs(nextSpan - startSpan) > .016f) mode = 4;
      else if (Math.hypot(nextX - cx, nextY - cy) > .008f) mode = 5;
    }
    // The factor is relative to the previous span, so going from .5 to .55 gives 1.1; the .001
    // floor avoids dividing by a near-zero span.
    if (mode == 4 && span > .001f) zoom.zoom(nextSpan / span);
    else if (mode == 5) sink.pointer("scroll", x, y, nextX - cx, nextY - cy);
    // In mode 2 the centre stays at its starting value, so slow drift accumulates toward the
    // threshold.
    if (mode != 2) { cx = nextX; cy = nextY; } span = nextSpan;
  }

  public void lift(int pointer, boolean physicalPointer) {
    // A lift from another pointer, outside one-finger mode, or while disabled cancels. A
    // non-physical pointer then leaves mode 3 so later moves are ignored.
    if (!enabled || mode != 1 || pointer != id || !physicalPointer) {
      cancel(); mode = physicalPointer ? 0 : 3; return;
    }
    // A press ends with "up", while an unpressed, unmoved touch becomes a down-then-up click.
    if (pressed) sink.pointer("up", x, y, 0, 0);
    else if (!moved) { sink.pointer("down", x, y, 0, 0); sink.pointer("up", x, y, 0, 0); }
    pressed = false; mode = 0;
  }

  private static int index(int[] ids, int needed) {
    for (int i = 0; i < ids.length; i++) if (ids[i] == needed) return i; return -1;
  }

  private static float unit(float value) { return Math.max(0f, Math.min(1f, value)); }
}
