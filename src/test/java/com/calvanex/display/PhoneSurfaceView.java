package com.calvanex.display;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The phone's part for SurfaceViews: as on a device, a view's holder always gives its Surface,
 * invalid until the display (AppDriver) shows the view, where Robolectric's gives none.
 * robolectric.properties names this shadow for every test.
 */
@Implements(SurfaceView.class)
public class PhoneSurfaceView extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    static final class Holder extends FakeSurfaceHolder {
        volatile Surface surface = new Surface();

        @Override public Surface getSurface() { return surface; }
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() { return holder; }

    @Override
    public Holder getFakeSurfaceHolder() { return holder; }
}
