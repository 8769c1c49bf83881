/*
 * Turns finger touches on a view into MouseState calls. A first finger starts tracking and arms a
 * 450 ms hold callback, a second finger adds a two-pointer gesture, moves pass every pointer, and
 * lifts end them. Coordinates are first mapped through the view's scale and translation and then
 * divided by its size. A non-finger tool, a third pointer or a system cancel resets the state, and
 * every path that resets or lifts also removes the pending hold so it cannot fire on stale state.
 */
package com.calvanex.display;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

final class RelativeMouseController {
   private final MouseState state;
   private final View view;
   private final Runnable hold;

   RelativeMouseController(View view, MouseState.Sink sink) {
      this.view = view;
      this.state = new MouseState(sink);
      // Kept as one instance in a field so removeCallbacks can match the exact runnable that
      // postDelayed queued.
      this.hold = () -> {
         this.state.hold(SystemClock.uptimeMillis());
      };
   }

   boolean isMultiTouch() {
      return this.state.isMultiTouch();
   }

   void setZoom(MouseState.Zoom zoom) {
      this.state.setZoom(zoom);
   }

   void configure(boolean enabled) {
      this.view.removeCallbacks(this.hold);
      this.state.configure(enabled);
   }

   void cancel() {
      this.view.removeCallbacks(this.hold);
      this.state.cancel();
   }

   boolean event(MotionEvent event) {
      int pointerCount = event.getPointerCount();
      int[] tools = new int[pointerCount];

      for(int i = 0; i < pointerCount; ++i) {
         tools[i] = event.getToolType(i);
      }

      // If any pointer is not a finger tool, the gesture is dropped, but the event is still
      // reported as consumed.
      if (!GestureState.fingerTools(tools)) {
         this.cancel();
         return true;
      } else {
         int action = event.getActionMasked();
         if (action == MotionEvent.ACTION_DOWN) {
            this.state.start(event.getPointerId(0), this.x(event, 0), this.y(event, 0), event.getEventTime());
            this.view.postDelayed(this.hold, 450L);
            // Stops the parent from taking over the touch stream mid-gesture; released again only
            // on the final ACTION_UP.
            this.view.getParent().requestDisallowInterceptTouchEvent(true);
         } else if (action == MotionEvent.ACTION_POINTER_DOWN) {
            this.view.removeCallbacks(this.hold);
            // Only exactly two pointers are supported; a third pointer cancels the whole gesture.
            if (event.getPointerCount() == 2) {
               // Passes the positions at indices 0 and 1, whichever of the two is the new pointer,
               // together with the new pointer's id.
               this.state.add(event.getPointerId(event.getActionIndex()), this.x(event, 0), this.y(event, 0), this.x(event, 1), this.y(event, 1));
            } else {
               this.cancel();
            }
         } else if (action == MotionEvent.ACTION_MOVE) {
            pointerCount = event.getPointerCount();
            int[] ids = new int[pointerCount];
            float[] xs = new float[pointerCount];
            float[] ys = new float[pointerCount];

            for(int i = 0; i < pointerCount; ++i) {
               ids[i] = event.getPointerId(i);
               xs[i] = this.x(event, i);
               ys[i] = this.y(event, i);
            }

            this.state.move(ids, xs, ys);
         } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            this.view.removeCallbacks(this.hold);
            this.state.lift(event.getPointerId(event.getActionIndex()), action == MotionEvent.ACTION_UP);
            if (action == MotionEvent.ACTION_UP) {
               this.view.getParent().requestDisallowInterceptTouchEvent(false);
            }
         } else if (action == MotionEvent.ACTION_CANCEL) {
            this.cancel();
         }

         return true;
      }
   }

   private float x(MotionEvent event, int index) {
      // Example: touch x 300, scale 1, translation 0, width 600 gives 0.5. Math.max(1, ...) avoids
      // dividing by zero while the view has no width yet.
      return (event.getX(index) * this.view.getScaleX() + this.view.getTranslationX()) / (float)Math.max(1, this.view.getWidth());
   }

   private float y(MotionEvent event, int index) {
      return (event.getY(index) * this.view.getScaleY() + this.view.getTranslationY()) / (float)Math.max(1, this.view.getHeight());
   }
}
