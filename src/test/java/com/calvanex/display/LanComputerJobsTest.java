/*
 * Drives the app through its UI against the computer that StandIns.start() runs. It covers scan
 * pairing, connecting, reconnecting, forgetting, picture fit and the info screens. Each test
 * starts the app fresh and dismisses the welcome with Cancel. @After removes the app task through
 * SessionOwner, so no session carries into the next test. connect() is the shared path: pair by
 * scan, open the list, connect, wait for the first frame, then return to the computer list.
 */
package com.calvanex.display;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J8, J10, J11, J14 and J23 through the app as the start joins it, with the computer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LanComputerJobsTest {
    private AppDriver app;

    @Before public void start() throws Exception {
        StandIns.start();
        app = new AppDriver().start();
        app.welcome("Cancel");
    }

    @After public void stop() {
        SessionOwner.removeTask(RuntimeEnvironment.getApplication());
    }

    /** Add computer, Scan, confirm: the computer is in the list. */
    private void pair(String code) throws Exception {
        app.tap("添加电脑");
        app.tap("扫一扫");
        app.scan(code);
    }

    private void connect() throws Exception {
        pair(StandIns.pairingCode());
        app.tap("添加电脑");
        assertTrue(app.waitForText("测试电脑 · ", 5));
        app.tap("连接");
        // The waiting card gives way to the picture once the first frame is shown.
        assertTrue(app.awaitPicture());
        app.tap("打开副屏助手菜单");
        app.tap("电脑列表");
        assertTrue(app.waitForText("Mac · 局域网直连", 5));
    }

    @Test public void j8ScanAddsTheComputerAndAnExpiredCodeIsRefused() throws Exception {
        // A code already one millisecond expired must bring the expired-code notice. After it is
        // dismissed, a fresh code adds the computer as LAN-only and ready to connect.
        pair(StandIns.computer.pairingCode(System.currentTimeMillis() - 1));
        assertTrue(app.waitForText("配对二维码已过期", 5));
        app.tap("知道了");
        pair(StandIns.pairingCode());
        app.tap("添加电脑");
        assertTrue(app.waitForText("Mac · 仅局域网 · 点击连接", 5));
    }

    @Test public void j10ConnectShowsThePictureAndReconnectsWithTheRecordedCredential() throws Exception {
        connect();
        app.tap("断开连接");
        assertTrue(app.waitForText("Mac · 仅局域网 · 点击连接", 5));
        app.tap("连接");
        // Success is read from the computer's own output: within 20 s it must log that it was
        // reached with the recorded credential, so reconnecting needs no new scan.
        assertNotNull(StandIns.computer.awaitLine("with the recorded credential", 20_000));
    }

    @Test public void j11ManageForgetsTheComputer() throws Exception {
        connect();
        app.tap("管理");
        app.tap("忘记电脑");
        app.tap("忘记");
        assertTrue(app.waitForText("还没有配对电脑", 5));
    }

    @Test public void j14PictureFitAndJ23ConnectionInfoAndDiagnostics() throws Exception {
        connect();
        app.back();
        app.tap("画面适配");
        app.tap("保持比例");
        assertTrue(app.waitForText("✓ 保持比例", 2));
        // The chosen fit is checked on the top activity's presentation as well as by the tick
        // shown in the menu.
        assertTrue(ReceiverPresentation.sizing(app.top()) == VideoSizingMode.FIT);
        app.back();
        app.tap("连接信息");
        assertTrue(app.waitForText("已连接「测试电脑」 · 局域网", 2) && app.waitForText("显示模式：扩展 · 测试画面 320×240", 2));
        app.tap("关闭");
        app.tap("更多");
        app.tap("连接诊断");
        // The diagnostics must name the LAN TCP channel on port 9000.
        assertTrue(app.waitForText("通道=局域网 TCP 9000", 2));
    }
}
