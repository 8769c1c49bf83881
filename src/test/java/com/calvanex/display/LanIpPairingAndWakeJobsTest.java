/*
 * Starts a Mac process inside the run's private LAN namespace and makes the phone's active network
 * Wi-Fi with this side's address. It then pairs by typing the Mac's LAN IP and connects. Mac
 * output is awaited with the awaitLine overload that takes the driver, so the app's main looper
 * keeps running during the wait. @After stops the Mac process, if one was started, before removing
 * the app task.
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
 * J9 and J12 through the app, with a Mac stand-in at its own private address in the run's LAN
 * namespace and the phone on that LAN's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class LanIpPairingAndWakeJobsTest {
    private AppDriver app;
    private LanNamespace lan;
    private LanNamespace.Computer mac;

    @Before public void start() throws Exception {
        StandIns.start();
        lan = LanNamespace.get();
        app = new AppDriver().start();
        lan.joinPhone();
        app.welcome("Cancel");
    }

    @After public void stop() {
        if (mac != null) mac.stop();
        SessionOwner.removeTask(RuntimeEnvironment.getApplication());
    }

    /** Add computer, Enter the Mac's LAN IP, Request pairing; then Connect: the picture shows. */
    private void pairByIpAndConnect() throws Exception {
        // The Mac must first report, within 20 s, that its IP pairing listener is up; requesting
        // earlier could find nothing listening.
        assertNotNull(mac.awaitLine(app, "IP pairing: listening", 20, 0));
        app.tap("添加电脑");
        app.tap("输入Mac局域网IP");
        app.type(lan.computer(1));
        app.tap("请求配对");
        assertTrue(app.waitForText("办公Mac · ", 15));
        app.tap("连接");
        assertTrue(app.awaitPicture());
    }

    @Test public void j9AMacAddedByItsLanIpConnects() throws Exception {
        mac = lan.start(1, "mac", "name=办公Mac", "os=macos");
        pairByIpAndConnect();
        assertNotNull(mac.awaitLine(app, "IP pairing: sent ipPairGrant", 1, 0));
        app.tap("打开副屏助手菜单");
        app.tap("电脑列表");
        assertTrue(app.waitForText("Mac · 局域网直连", 5));
    }

    @Test public void j12WakeSendsMagicPacketsThatWakeTheSleepingMac() throws Exception {
        mac = lan.start(1, "mac", "name=办公Mac", "os=macos", "sleep=4");
        pairByIpAndConnect();
        String asleep = mac.awaitLine(app, "asleep", 20, 0);
        assertNotNull(asleep);
        // The sleeping Mac's line names the address of its magic packet. The regex keeps the first
        // non-space token after "magic packet for ": for example, "asleep, magic packet for X now"
        // yields X.
        String address = asleep.replaceAll(".*magic packet for (\\S+).*", "$1");
        // Only lines printed from here on are searched below, so earlier wake or credential lines
        // cannot satisfy the checks.
        int before = mac.count();
        // The computer row offers its wake button too.
        app.tap("打开副屏助手菜单");
        app.tap("电脑列表");
        assertTrue(app.waitForText("兼容唤醒", 5));
        app.back();
        assertTrue(app.waitForText("兼容唤醒电脑", 10));
        app.tap("兼容唤醒电脑");
        assertTrue(app.waitForText("正在发送局域网唤醒包", 2));
        // The wake packet must carry that same address and come from the phone's address. Then the
        // woken Mac must reconnect with the recorded credential within 20 s.
        assertNotNull(mac.awaitLine(app, "wake packet for " + address + " from " + lan.phone(), 5, before));
        assertNotNull(mac.awaitLine(app, "with the recorded credential", 20, before));
    }
}
