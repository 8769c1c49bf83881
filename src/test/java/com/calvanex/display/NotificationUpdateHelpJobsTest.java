/*
 * Drives the app from its start to check the connection notification and its foreground service,
 * the diagnostics copy, the help and about texts, and the update check served by StandIns.updates.
 * Each test dismisses the welcome with Cancel. @After removes the task and resets the update
 * server to mode "newer", because the update test changes that mode.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * J22 connection notification, J23 diagnostics Copy, help and about, J24 app update check, through
 * the app as the start joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationUpdateHelpJobsTest {
    private AppDriver app;

    @Before public void start() throws Exception {
        StandIns.start();
        app = new AppDriver().start();
        app.welcome("Cancel");
    }

    @After public void stop() {
        SessionOwner.removeTask(RuntimeEnvironment.getApplication());
        StandIns.updates.mode = "newer";
    }

    /**
     * Polls up to 200 times with 0.1 s app waits between rounds, about 20 s, for any shown
     * notification that contains text. It returns false if none appears.
     */
    private boolean waitForNotification(String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (String shown : app.notifications()) if (shown.contains(text)) return true;
            app.waitSeconds(0.1);
        }
        return false;
    }

    @Test public void j22NotificationWhileConnectedDisconnectsAndEndsWithTheTask() throws Exception {
        app.tap("添加电脑");
        app.tap("扫一扫");
        app.scan(StandIns.pairingCode());
        app.tap("添加电脑");
        assertTrue(app.waitForText("测试电脑 · ", 5));
        app.tap("连接");
        assertTrue(waitForNotification("已连接「测试电脑」 · 局域网"));
        // Connecting must have asked for POST_NOTIFICATIONS with request code 7101, and the
        // notification must offer a disconnect action.
        ShadowActivity.PermissionsRequest asked = shadowOf(app.top()).getLastRequestedPermission();
        assertTrue(asked.requestCode == 7101 && asked.requestedPermissions[0].equals(Manifest.permission.POST_NOTIFICATIONS));
        assertTrue(app.notifications().contains("[断开连接]"));

        app.tapNotification("断开连接");
        assertTrue(app.waitForText("已断开连接", 5));
        // Disconnecting from the notification must clear every notification and leave no
        // ConnectionForegroundService running.
        assertTrue(app.notifications().isEmpty());
        assertNull(app.service(ConnectionForegroundService.class));

        app.tap("打开副屏助手菜单");
        app.tap("电脑列表");
        app.tap("连接");
        assertTrue(waitForNotification("已连接「测试电脑」"));
        // Removing the task while connected must also clear the notification and stop the service.
        app.removeTask();
        assertTrue(app.notifications().isEmpty());
        assertNull(app.service(ConnectionForegroundService.class));
    }

    @Test public void j23DiagnosticsCopyHelpAndAbout() throws Exception {
        app.back();
        app.tap("更多");
        app.tap("连接诊断");
        app.tap("复制");
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied report must begin with a name and version line for 1.0.0 (101) and include a
        // connection-state line.
        assertTrue(copied.startsWith("先红副屏助手 1.0.0（101）\n") && copied.contains("\n连接状态："));
        app.back();
        app.tap("帮助");
        app.tap("使用帮助");
        assertTrue(app.waitForText("关于：先红副屏助手 1.0.0（101）。", 2));
        app.tap("知道了");
        app.tap("帮助");
        app.tap("关于我们");
        assertTrue(app.waitForText("Android 1.0.0（101）", 2));
    }

    @Test public void j24AutomaticAndHelpUpdateChecks() throws Exception {
        // Back from the account page, the idle app checks 2 s after resuming.
        app.back();
        app.tap("账号");
        app.back();
        // The prompt must name release 1.0.102 (102), as the update server reports it.
        assertTrue(app.waitForText("发现 Android 更新", 6) && app.waitForText("版本 1.0.102（102）", 1));
        app.tap("下载更新");
        Intent download = shadowOf(app.top()).getNextStartedActivity();
        // Download opens an activity whose data URI is the server's base plus "1/download".
        assertEquals(StandIns.updates.base() + "1/download", download.getDataString());

        // The computer list shows again after the return; back leads to the menu's Help.
        app.back();
        app.tap("帮助");
        app.tap("检查更新");
        assertTrue(app.waitForText("发现 Android 更新", 10));
        app.tap("稍后");
        // No newer release, a catalog that is not JSON, no answer from the server.
        String[][] results = { { "current", "当前 Android 版本已是最新版本。" }, { "malformed", "暂时无法检查更新，请检查网络后重试。" },
                { "offline", "暂时无法检查更新，请检查网络后重试。" } };
        // Each mode must produce its message within 10 s, and the assertion names the mode if it
        // fails. The malformed and offline modes share the same network-error text.
        for (String[] result : results) {
            StandIns.updates.mode = result[0];
            app.tap("帮助");
            app.tap("检查更新");
            assertTrue(result[0], app.waitForText(result[1], 10));
            app.tap("关闭");
        }
    }
}
