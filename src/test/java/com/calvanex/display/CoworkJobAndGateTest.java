package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J25 through the app: two computer stand-ins at their own addresses in the run's LAN, both paired,
 * the phone on that LAN's Wi-Fi and signed in to the account stand-in, which grants the cowork
 * entitlement only when a test sets it.
 */
@RunWith(RobolectricTestRunner.class)
public class CoworkJobAndGateTest {
    private static final String EMAIL = "cowork@example.com";
    private AppDriver app;
    private LanNamespace lan;
    private LanNamespace.Computer first, second;
    private File state;

    @Before public void start() throws Exception {
        StandIns.start();
        lan = LanNamespace.get();
        app = new AppDriver().start();
        lan.joinPhone();
        first = lan.start(1, "work", "name=工作电脑", "os=macos");
        state = File.createTempFile("home-computer", ".properties");
        state.delete();
        second = lan.start(2, "home", "name=家用电脑", "os=macos", "state=" + state);
        app.signIn(EMAIL);
        assertTrue(app.waitForText("高级管理", 10));
    }

    @After public void stop() {
        // The account stand-in lives on for the next tests: the entitlement goes with this one.
        synchronized (StandIns.account) {
            org.json.JSONObject account = StandIns.account.accounts.get(EMAIL);
            if (account != null) account.remove("dual_cowork_until_ms");
        }
        first.stop();
        second.stop();
        state.delete();
        SessionOwner.removeTask(RuntimeEnvironment.getApplication());
    }

    /** Only a test grants the entitlement: the account's cowork end, this many ms from now. */
    private static void grantCowork(long millis) throws Exception {
        synchronized (StandIns.account) {
            StandIns.account.accounts.get(EMAIL).put("dual_cowork_until_ms", System.currentTimeMillis() + millis);
        }
    }

    /** Scans the computer's code, then Connect on its row: its picture shows. */
    private void pairAndConnect(LanNamespace.Computer computer, String name) throws Exception {
        if (!app.waitForText("添加电脑", 0)) {
            app.tap("打开副屏助手菜单");
            app.tap("电脑列表");
        }
        app.tap("添加电脑");
        app.tap("扫一扫");
        app.scan(computer.pairingCode());
        app.tap("添加电脑");
        assertTrue(app.waitForText(name + " · ", 5));
        rowButton(name, "连接").performClick();
        app.pump();
        assertTrue(app.awaitPicture());
    }

    /** Both computers paired and used, the first one connected: a pair may start. */
    private void bothPairedFirstConnected() throws Exception {
        pairAndConnect(second, "家用电脑");
        pairAndConnect(first, "工作电脑");
    }

    private Button rowButton(String name, String label) {
        for (View root : app.windows()) {
            View title = find(root, name + " · ");
            if (title == null) continue;
            View found = button((View) title.getParent(), label);
            if (found != null) return (Button) found;
        }
        throw new AssertionError("no row " + name + " with " + label);
    }

    private static View find(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }

    private static View button(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private boolean switchShown() {
        return app.texts().contains("切换电脑");
    }

    /** The cowork record the phone publishes over mDNS (Robolectric's NsdManager), or null. */
    private static NsdServiceInfo coworkRecord() {
        NsdManager manager = RuntimeEnvironment.getApplication().getSystemService(NsdManager.class);
        NsdServiceInfo key = new NsdServiceInfo();
        key.setServiceName("Android " + Build.MODEL + " Cowork");
        key.setServiceType("_opensidecar._tcp.");
        NsdManager.RegistrationListener listener = shadowOf(manager).getRegistrationListener(key);
        return listener == null ? null : shadowOf(manager).getRegisteredServiceInfo(listener);
    }

    private boolean waitGone(String text, double seconds) throws Exception {
        for (long end = System.nanoTime() + (long) (seconds * 1e9); System.nanoTime() < end; app.waitSeconds(0.1)) {
            if (!app.waitForText(text, 0)) return true;
        }
        return false;
    }

    /** Switch computer, then Join for the second one. */
    private void join() throws Exception {
        tapSwitch();
        app.tap("家用电脑\n加入协同");
    }

    /** The switch, once it shows (it hides while the menu is open). */
    private void tapSwitch() throws Exception {
        for (int i = 0; i < 100 && !switchShown(); i++) app.waitSeconds(0.1);
        app.tap("切换电脑");
    }

    @Test public void j25TheSecondComputerJoinsSwitchesAndEnds() throws Exception {
        grantCowork(30L * 86_400_000L);
        bothPairedFirstConnected();
        // The second computer is away until the phone's cowork record tells it where to connect.
        String home = second.hostId();
        second.stop();
        join();
        assertTrue(app.waitForText("正在切换电脑", 2));
        NsdServiceInfo record = null;
        for (int i = 0; i < 50 && record == null; i++) {
            app.waitSeconds(0.1);
            record = coworkRecord();
        }
        assertNotNull(record);
        assertEquals(home, new String(record.getAttributes().get("connectHost"), StandardCharsets.UTF_8));
        second = lan.start(2, "home", "name=家用电脑", "os=macos", "state=" + state, "port=" + record.getPort());
        // It joins and its picture shows.
        assertNotNull(second.awaitLine(app, "authenticated receiver", 15, 0));
        assertTrue(waitGone("正在切换电脑", 15));
        tapSwitch();
        assertTrue(app.waitForText("家用电脑\n当前电脑 · 局域网", 2));
        int work = first.count();
        app.tap("工作电脑\n已连接 · 局域网");
        assertNotNull(first.awaitLine(app, "recv {\"type\":\"hello\"", 5, work));
        assertTrue(waitGone("正在切换电脑", 15));
        tapSwitch();
        app.tap("结束双机协同\n返回单机连接");
        assertNotNull(second.awaitLine(app, "disconnected", 5, 0));
        assertTrue(app.waitForText("工作电脑 · " + first.hostId().substring(0, 8) + " · 已选择", 2));
        assertFalse(switchShown());
    }

    @Test public void noEntitlementHidesTheSwitchAndItsExpiryEndsThePair() throws Exception {
        bothPairedFirstConnected();
        app.waitSeconds(1);
        assertFalse(switchShown());
        // Granted for a little while: the phone learns it when it comes back to the front.
        grantCowork(25_000);
        app.tap("打开副屏助手菜单");
        app.tap("账号");
        app.back();
        int work = first.count(), home = second.count();
        join();
        assertNotNull(second.awaitLine(app, "authenticated receiver", 15, home));
        assertTrue(waitGone("正在切换电脑", 15));
        // At its end the pair ends and the first computer has the screen again.
        assertNotNull(second.awaitLine(app, "disconnected", 30, home));
        assertNotNull(first.awaitLine(app, "recv {\"type\":\"hello\"", 5, work));
        assertFalse(switchShown());
    }

    @Test public void aJoinNeedsTheAccountServerAndWaitsForTheComputer15SecondsAtMost() throws Exception {
        grantCowork(30L * 86_400_000L);
        bothPairedFirstConnected();
        second.stop();
        // The account server unreachable: the entitlement can't be checked, so nothing joins.
        int closed;
        try (java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closed = probe.getLocalPort();
        }
        System.setProperty("display.account.url", "http://127.0.0.1:" + closed + "/");
        try {
            join();
            assertTrue(waitGone("正在切换电脑", 10));
            assertEquals("暂时无法确认协同权益，请重试", ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("display.account.url", StandIns.account.url());
        }
        // The computer stays away: after 15 s the phone stops waiting and keeps the first one.
        join();
        assertTrue(app.waitForText("正在切换电脑", 2));
        long started = System.nanoTime();
        assertTrue(waitGone("正在切换电脑", 20));
        assertTrue((System.nanoTime() - started) / 1e9 > 13);
        assertEquals("可继续使用当前电脑，在切换窗口查看另一台的连接进度", ShadowToast.getTextOfLatestToast());
        tapSwitch();
        assertTrue(app.waitForText("家用电脑\n正在持续连接", 2));
    }
}
