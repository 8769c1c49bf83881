/*
 * Shows a fullscreen presentation on the first presentation-category display and hands its video
 * surface to the Listener. start registers for display events on the main looper. Every added,
 * changed or removed display reruns refresh, which drops a presentation whose display vanished or
 * changed, builds one for a newly found display, or re-reports the current surface. The
 * presentation stacks a SurfaceView and a cursor overlay on a black stage, and rescales the
 * SurfaceView from the controller's video size and sizing mode.
 */
package com.calvanex.display;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public final class ExternalDisplayController implements DisplayManager.DisplayListener {
  public interface Listener {
    void displayChanged(boolean connected, String description);
    void surface(String id, Surface surface, int width, int height, float density);
    void lost(String id);
  }
  private final Context context; private final Listener listener; private final DisplayManager manager;
  private Screen screen; private boolean registered; private boolean cursorEnabled;
  private CursorOverlayView.State cursorState = CursorOverlayView.State.empty();
  private VideoSizingMode sizingMode = VideoSizingMode.STRETCH; private int videoWidth = 1280, videoHeight = 720;
  public ExternalDisplayController(Context context, Listener listener) { this.context = context; this.listener = listener; manager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE); }
  public void setCursorEnabled(boolean enabled) {
    cursorEnabled = enabled;
    if (screen != null && screen.cursor != null) screen.cursor.setCursorEnabled(enabled);
  }
  public void setCursor(CursorOverlayView.State state) {
    cursorState = state == null ? CursorOverlayView.State.empty() : state;
    if (screen != null && screen.cursor != null) screen.cursor.setState(cursorState);
  }
  public void start() { if (!registered) { manager.registerDisplayListener(this, new Handler(Looper.getMainLooper())); registered = true; } refresh(); }
  public void stop() { if (registered) { manager.unregisterDisplayListener(this); registered = false; } dismiss(); }
  public boolean hasDisplay() { return screen != null; }
  public void fit(int width, int height, VideoSizingMode mode) {
    videoWidth = width; videoHeight = height; sizingMode = mode == null ? VideoSizingMode.STRETCH : mode;
    if (screen != null) screen.fit();
  }
  public void fit(int w,int h,boolean stretch) { fit(w,h,stretch?VideoSizingMode.STRETCH:VideoSizingMode.FIT); }
  /**
   * screen is cleared first so that report on the old presentation, which checks screen == this,
   * stops sending its surface; its surfaceDestroyed still sends lost.
   */
  private void dismiss() { if (screen != null) { Screen old = screen; screen = null; old.dismiss(); } }
  private void refresh() {
    Display[] displays = manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION); Display found = displays.length == 0 ? null : displays[0];
    // A presentation whose display is gone or is no longer the first one is dropped, so the next
    // step builds one for the new display.
    if (screen != null && (found == null || screen.getDisplay().getDisplayId() != found.getDisplayId())) dismiss();
    if (found != null && screen == null) {
      // Success announces only the connection, and the surface follows from surfaceCreated. An
      // invalid display or a rejected window dismisses the partial presentation and reports a
      // disconnected state with a fixed description.
      try { screen = new Screen(context, found); screen.show(); listener.displayChanged(true, found.getName()); }
      catch (WindowManager.InvalidDisplayException|IllegalArgumentException ignored) { dismiss(); listener.displayChanged(false, "外接显示器暂不可用"); }
    } else if (found != null && screen != null) screen.report(); else listener.displayChanged(false, "尚未检测到外接显示器");
  }
  @Override public void onDisplayAdded(int id) { refresh(); } @Override public void onDisplayChanged(int id) { refresh(); } @Override public void onDisplayRemoved(int id) { refresh(); }
  private final class Screen extends Presentation implements SurfaceHolder.Callback {
    /**
     * The nanoTime suffix gives each presentation its own id, even on the same display, so lost
     * for an old one can be told apart.
     */
    final String id; SurfaceView view; CursorOverlayView cursor; Screen(Context c, Display d) { super(c, d); id = "external-" + d.getDisplayId() + "-" + System.nanoTime(); }
    FrameLayout stage;
    /**
     * The SurfaceView fills the stage (-1 is MATCH_PARENT), and the cursor, added after it, draws
     * on top. A layout change of the view refits it, and a layout change of the stage also
     * re-reports the surface.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); requestWindowFeature(Window.FEATURE_NO_TITLE); getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); stage = new FrameLayout(getContext()); stage.setBackgroundColor(Color.BLACK); stage.setClipChildren(true); stage.setClipToPadding(true); view = new SurfaceView(getContext()); stage.addView(view, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER)); cursor = new CursorOverlayView(getContext()); stage.addView(cursor, new FrameLayout.LayoutParams(-1, -1)); cursor.setCursorEnabled(cursorEnabled); cursor.setState(cursorState); view.addOnLayoutChangeListener((v,a,t,r,bb,ol,ot,orr,ob)->fit()); setContentView(stage); view.getHolder().addCallback(this); stage.addOnLayoutChangeListener((v,a,t,r,bb,ol,ot,orr,ob)->{fit(); report();}); }
    void fit() {
      // Scales are divided by the view size, so nothing happens until the stage and the view both
      // have non-zero size.
      if (stage == null || stage.getWidth() <= 0 || stage.getHeight() <= 0 || view.getWidth() <= 0 || view.getHeight() <= 0) return;
      VideoSizingMode.Geometry g = sizingMode.geometry(videoWidth, videoHeight, stage.getWidth(), stage.getHeight());
      view.setPivotX(view.getWidth() / 2f);
      view.setPivotY(view.getHeight() / 2f);
      // Scaling about the centre turns the full-size view into the target box; e.g. a 1440x1080
      // result in a 1920x1080 view gives scaleX 0.75 and scaleY 1.
      view.setScaleX(g.width / view.getWidth());
      view.setScaleY(g.height / view.getHeight());
      view.setTranslationX(0f);
      view.setTranslationY(0f);
      cursor.setViewport(view);
    }
    /**
     * Sends the display's real pixel size and density, not the view size, and only while this is
     * the active presentation with a valid surface.
     */
    void report() { if (screen == this && view != null && view.getHolder().getSurface().isValid()) { DisplayMetrics m = new DisplayMetrics(); getDisplay().getRealMetrics(m); listener.surface(id, view.getHolder().getSurface(), m.widthPixels, m.heightPixels, m.density); } }
    @Override public void surfaceChanged(SurfaceHolder holder,int format,int width,int height){report();} @Override public void surfaceCreated(SurfaceHolder holder){fit(); report();} @Override public void surfaceDestroyed(SurfaceHolder holder){listener.lost(id);}
  }
}
