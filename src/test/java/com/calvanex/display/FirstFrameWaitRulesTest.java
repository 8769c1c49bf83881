package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J10 rules while the first frame is awaited: how long a session waits for it, and the waiting
 * card's badge.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstFrameWaitRulesTest {
    @Test public void aWarmRemoteSessionWaitsTheOrdinaryFrameTime() {
        FirstFrameRecovery recovery = new FirstFrameRecovery();
        recovery.begin(1, true, 0, true, true);
        recovery.acknowledge(1, 0);
        assertEquals(FirstFrameRecovery.Action.RECONNECT_FRAME, recovery.poll(1, FirstFrameRecovery.FRAME_TIMEOUT_MS));
    }

    /** The gradient arc is drawn opaque over the faint track ring, not at the ring's alpha. */
    @Test public void theBadgeArcIsOpaque() {
        WaitingLogoView badge = new WaitingLogoView(RuntimeEnvironment.getApplication());
        badge.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        badge.layout(0, 0, 1000, 1000);
        Bitmap picture = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        badge.draw(new Canvas(picture));
        // On the arc's ring at 280°, where its gradient is opaque.
        double angle = Math.toRadians(280);
        int pixel = picture.getPixel((int) (500 + 430 * Math.cos(angle)), (int) (500 + 430 * Math.sin(angle)));
        assertTrue(Integer.toHexString(pixel), Color.alpha(pixel) > 0xE0);
    }
}
