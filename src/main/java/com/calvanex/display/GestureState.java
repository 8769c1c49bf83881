/*
 * Turns finger input into taps, long-press drags, scrolls, pans and pinch zooms for a Sink. mode
 * holds the phase: 0 idle, 1 one finger within slop, 6 one-finger scroll or pan, 2 two fingers
 * undecided, 3 two-finger scroll, 4 zoom. In mode 5, input is ignored until a new start or until
 * the last finger lifts. PhysicalPointer maps a single mouse-like pointer straight to touch
 * phases.
 */
package com.calvanex.display;

import android.view.MotionEvent;

public final class GestureState {
  public interface Sink { void touch(String type,float x,float y); void scroll(float x,float y,float dx,float dy); default void pan(float dx,float dy) {} void zoom(float scale); }
  private final Sink sink; private final float slop;
  private final boolean zoomAllowed;
  private int mode,first,second; private float sx,sy,x,y,cx,cy,startSpan,span; private long began; private boolean down,held,viewportPan;
  public GestureState(Sink sink,float slop,boolean zoomAllowed){this.sink=sink;this.slop=slop;this.zoomAllowed=zoomAllowed;}
  public static boolean fingerTools(int[] tools){for(int tool:tools)if(tool!=MotionEvent.TOOL_TYPE_FINGER)return false;return tools.length>0;}
  public void cancel(){if(down)sink.touch("cancelled",x,y);down=false;mode=0;}
  public void start(int pointer,float px,float py,long time){start(pointer,px,py,time,false);}
  public void start(int pointer,float px,float py,long time,boolean localPan){cancel();viewportPan=localPan;held=false;first=pointer;sx=x=px;sy=y=py;began=time;mode=1;}
  /**
   * After 450 ms still in mode 1, the press counts as held. Unless the gesture pans the local
   * viewport, this also sends began at the start point, after which moves report moved instead of
   * scrolling.
   */
  public void hold(long time){if(mode==1&&time-began>=450)held=true;if(!viewportPan&&mode==1&&!down&&time-began>=450){sink.touch("began",sx,sy);down=true;}}
  /**
   * A second finger is accepted only from a one-finger phase; it cancels a held touch, and its
   * midpoint and span become the baseline for choosing scroll or zoom.
   */
  public void add(int pointer,float x1,float y1,float x2,float y2){if(mode!=1&&mode!=6){cancel();mode=5;return;}if(down)sink.touch("cancelled",x,y);down=false;second=pointer;cx=(x1+x2)/2;cy=(y1+y2)/2;startSpan=span=distance(x1,y1,x2,y2);sx=cx;sy=cy;mode=2;}
  /**
   * Two fingers become a zoom once the span differs from its start by more than twice slop, if
   * zoom is allowed; otherwise they become a scroll once the midpoint moves past slop. Zoom sends
   * the ratio to the previous span, e.g. 210/200 = 1.05.
   */
  public void move(int[] pointers,float[] xs,float[] ys){if(mode==0||mode==5)return;int a=find(pointers,first);if(a<0){cancel();mode=5;return;}if(mode==1||mode==6){if(pointers.length!=1){cancel();mode=5;return;}float previousX=x,previousY=y;x=xs[a];y=ys[a];if(mode==1&&!down&&distance(sx,sy,x,y)>slop)mode=6;if(down)sink.touch("moved",x,y);else if(mode==6)if(viewportPan)sink.pan(x-previousX,y-previousY);else sink.scroll(x,y,x-previousX,y-previousY);return;}int b=find(pointers,second);if(pointers.length!=2||b<0){cancel();mode=5;return;}float mx=(xs[a]+xs[b])/2,my=(ys[a]+ys[b])/2,d=distance(xs[a],ys[a],xs[b],ys[b]);if(mode==2){if(zoomAllowed&&Math.abs(d-startSpan)>2*slop)mode=4;else if(distance(sx,sy,mx,my)>slop)mode=3;}if(mode==4&&span>1f)sink.zoom(d/span);else if(mode==3)sink.scroll(mx,my,mx-cx,my-cy);cx=mx;cy=my;span=d;}
  /**
   * Without a time, a held press is treated as lifted at began+450, so the viewport-pan branch
   * still sees it as long and ends it without a touch.
   */
  public void lift(int pointer,float px,float py,boolean release){lift(pointer,px,py,release,held?began+450:began);}
  public void lift(int pointer,float px,float py,boolean release,long time){if(viewportPan&&time-began>=450&&mode==1){down=false;mode=release?0:5;return;}if(mode==1&&pointer==first&&release){x=px;y=py;if(!down)sink.touch("began",px,py);sink.touch("ended",x,y);down=false;mode=0;return;}if(down)sink.touch("cancelled",x,y);down=false;mode=release?0:5;}
  private static int find(int[] pointers,int value){for(int i=0;i<pointers.length;i++)if(pointers[i]==value)return i;return -1;}
  public static final class PhysicalPointer {
    private final Sink sink; private boolean pressed; private float x,y;
    public PhysicalPointer(Sink sink){this.sink=sink;}
    /**
     * ACTION_UP passes without the primary button because the button is already released by then;
     * any other event without it, or a cancel, ends the press.
     */
    public void event(int action,boolean primaryButton,float localX,float localY){if(action==MotionEvent.ACTION_CANCEL||(!primaryButton&&action!=MotionEvent.ACTION_UP)){cancel();return;}if(action==MotionEvent.ACTION_DOWN&&primaryButton){cancel();x=localX;y=localY;pressed=true;sink.touch("began",localX,localY);}else if(action==MotionEvent.ACTION_MOVE&&pressed){x=localX;y=localY;sink.touch("moved",localX,localY);}else if(action==MotionEvent.ACTION_UP&&pressed){x=localX;y=localY;sink.touch("ended",localX,localY);pressed=false;}}
    public void cancel(){if(pressed)sink.touch("cancelled",x,y);pressed=false;}
  }
  private static float distance(float x1,float y1,float x2,float y2){return (float)Math.hypot(x2-x1,y2-y1);}
}
