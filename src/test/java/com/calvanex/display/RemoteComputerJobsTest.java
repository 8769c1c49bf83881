package com.calvanex.display;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J27 through the app as the start joins it, signed in to the account stand-in, with the computer
 * stand-in met through the relay stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteComputerJobsTest {
    private static final String EMAIL = "remote@example.com";
    private AppDriver app;

    @Before public void start() throws Exception {
        StandIns.start();
        app = new AppDriver().start();
        assertTrue(app.waitForText("Sign in or sign up", 5));
        app.tap("Sign in or sign up");
        app.tap("Email address");
        app.type(EMAIL);
        app.tap("Send Code");
        assertTrue(app.waitForText("Code sent.", 5));
        app.tap("Six-digit code");
        app.type(StandIns.accountCode(EMAIL));
        app.tap("Sign In / Register");
        // Signed in, the computer list offers remote use.
        assertTrue(app.waitForText("高级管理", 10));
    }

    @After public void stop() {
        SessionOwner.removeTask(RuntimeEnvironment.getApplication());
    }

    @Test public void j27ARemoteComputerConnectsThroughTheRelay() throws Exception {
        app.tap("添加电脑");
        app.tap("扫一扫");
        app.scan(StandIns.computer.remoteCode());
        app.tap("添加电脑");
        assertTrue(app.waitForText("已完成跨网准备 · 点击连接", 5));
        app.tap("连接");
        // The waiting card gives way to the picture once the first frame is shown.
        for (int i = 0; i < 300 && app.waitForText("等待电脑连接", 0); i++) app.waitSeconds(0.1);
        assertFalse(app.waitForText("等待电脑连接", 0));
        app.tap("打开副屏助手菜单");
        app.tap("连接信息");
        assertTrue(app.waitForText("已连接「电脑1」 · 中继连接 · 已加密", 2));
        app.tap("关闭");
        app.back();
        // A tap on the picture reaches the computer.
        View screen = app.top().getWindow().getDecorView();
        MotionEvent.PointerProperties[] finger = {new MotionEvent.PointerProperties()};
        finger[0].toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords()};
        at[0].x = screen.getWidth() / 3f;
        at[0].y = screen.getHeight() / 2f;
        at[0].pressure = 1;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 1, finger, at,
                    0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
            app.waitSeconds(0.05);
        }
        assertNotNull(StandIns.computer.awaitLine("recv {\"type\":\"touch\",\"phase\":\"ended\"", 5_000));
        StandIns.relay(false);
        try {
            assertTrue(app.waitForText("连接结束：电脑已断开", 10));
        } finally {
            StandIns.relay(true);
        }
    }
}
