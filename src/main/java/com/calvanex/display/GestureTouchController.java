/*
 * Feeds a view's MotionEvents into GestureState. Finger-only events drive the gesture state
 * machine with a 450 ms hold timer, while a single mouse, stylus or eraser pointer drives
 * PhysicalPointer. The Sink built in the constructor turns positions into fractions of the view
 * size clamped to 0..1, and scroll deltas into fractions of the scaled size. Pan deltas and zoom
 * ratios pass through unchanged.
 */
package com.calvanex.display;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

final class GestureTouchController {
 interface Input { void touch(String phase,float x,float y); void scroll(float x,float y,float dx,float dy); default void pan(float dx,float dy){} void zoom(float scale); default boolean localViewportPannable(){return false;} }
 private final View view; private final Input input; private final GestureState.PhysicalPointer physical; private final GestureState state; private final Runnable hold;
 /**
  * px adds scale and translation and the sink removes them again, so a position comes out as
  * x/width; e.g. getX 480 in a 960-wide view gives 0.5 at any scale.
  */
 GestureTouchController(View view,Input input,boolean allowZoom){this.view=view;this.input=input;GestureState.Sink sink=new GestureState.Sink(){public void touch(String p,float x,float y){input.touch(p,unit((x-view.getTranslationX())/(view.getWidth()*view.getScaleX())),unit((y-view.getTranslationY())/(view.getHeight()*view.getScaleY())));}public void scroll(float x,float y,float dx,float dy){input.scroll(unit((x-view.getTranslationX())/(view.getWidth()*view.getScaleX())),unit((y-view.getTranslationY())/(view.getHeight()*view.getScaleY())),dx/Math.max(1,view.getWidth()*view.getScaleX()),dy/Math.max(1,view.getHeight()*view.getScaleY()));}public void pan(float dx,float dy){input.pan(dx,dy);}public void zoom(float s){input.zoom(s);}};state=new GestureState(sink,ViewConfiguration.get(view.getContext()).getScaledTouchSlop(),allowZoom);physical=new GestureState.PhysicalPointer(sink);hold=()->state.hold(SystemClock.uptimeMillis());}
 void cancel(){view.removeCallbacks(hold);state.cancel();physical.cancel();if(view.getParent()!=null)view.getParent().requestDisallowInterceptTouchEvent(false);}
 /**
  * While fingers are down the parent may not intercept. The hold runnable is posted 450 ms after
  * the first finger and removed when another finger lands or any finger lifts. A third finger
  * cancels everything, so moves are ignored until the next first touch.
  */
 boolean event(MotionEvent e){int action=e.getActionMasked();int[]tools=new int[e.getPointerCount()];for(int i=0;i<tools.length;i++)tools[i]=e.getToolType(i);if(GestureState.fingerTools(tools)){physical.cancel();if(action==MotionEvent.ACTION_DOWN){view.getParent().requestDisallowInterceptTouchEvent(true);state.start(e.getPointerId(0),px(e,0),py(e,0),e.getEventTime(),input.localViewportPannable());view.postDelayed(hold,450);}else if(action==MotionEvent.ACTION_POINTER_DOWN){view.removeCallbacks(hold);if(e.getPointerCount()==2)state.add(e.getPointerId(e.getActionIndex()),px(e,0),py(e,0),px(e,1),py(e,1));else cancel();}else if(action==MotionEvent.ACTION_MOVE){int[]p=new int[e.getPointerCount()];float[]xs=new float[p.length],ys=new float[p.length];for(int i=0;i<p.length;i++){p[i]=e.getPointerId(i);xs[i]=px(e,i);ys[i]=py(e,i);}state.move(p,xs,ys);}else if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP){view.removeCallbacks(hold);int actionIndex=e.getActionIndex();state.lift(e.getPointerId(actionIndex),px(e,actionIndex),py(e,actionIndex),action==MotionEvent.ACTION_UP,e.getEventTime());if(action==MotionEvent.ACTION_UP){view.getParent().requestDisallowInterceptTouchEvent(false);view.performClick();}}else if(action==MotionEvent.ACTION_CANCEL)cancel();return true;}
  // A non-finger event ends any pending finger gesture.
  view.removeCallbacks(hold);state.cancel();
  boolean physicalPrimary=false,mouseCapable=false;
  // A mouse counts as pressed only with the primary button down, and a stylus or eraser when no
  // button or the primary button is down. Any other tool, or more than one pointer, ends the
  // physical press.
  int tool=e.getToolType(0);if(tool==MotionEvent.TOOL_TYPE_MOUSE){mouseCapable=true;physicalPrimary=(e.getButtonState()&MotionEvent.BUTTON_PRIMARY)!=0;}else if(tool==MotionEvent.TOOL_TYPE_STYLUS||tool==MotionEvent.TOOL_TYPE_ERASER){mouseCapable=true;physicalPrimary=e.getButtonState()==0||(e.getButtonState()&MotionEvent.BUTTON_PRIMARY)!=0;}if(!mouseCapable||e.getPointerCount()!=1){physical.cancel();return true;}physical.event(action,physicalPrimary,px(e,0),py(e,0));return true;}
 private float px(MotionEvent e,int index){return e.getX(index)*view.getScaleX()+view.getTranslationX();}
 private float py(MotionEvent e,int index){return e.getY(index)*view.getScaleY()+view.getTranslationY();}
 private static float unit(float value){return Math.max(0,Math.min(1,value));}
}
