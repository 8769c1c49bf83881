package com.calvanex.display;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J26, J27 and J7 through the app as the start joins it, signed in to the account stand-in, with
 * the computer stand-in beside the phone or met through the relay stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteComputerJobsTest {
    private static final String EMAIL = "remote@example.com";
    private AppDriver app;

    @Before public void start() throws Exception {
        StandIns.start();
        app = new AppDriver().start();
        app.signIn(EMAIL);
        // Signed in, the computer list offers remote use.
        assertTrue(app.waitForText("高级管理", 10));
    }

    @After public void stop() {
        StandIns.computer.grant = "allow";
        SessionOwner.removeTask(RuntimeEnvironment.getApplication());
    }

    /** Scans the code and adds the computer, then connects to the first one in the list. */
    private void connect(String code) throws Exception {
        app.tap("添加电脑");
        app.tap("扫一扫");
        app.scan(code);
        app.tap("添加电脑");
        assertTrue(app.waitForText(" · 点击连接", 5));
        app.tap("连接");
        assertTrue(app.awaitPicture());
    }

    /** A line the computer prints from now on containing text, or null after the seconds. */
    private String printed(int from, String text, double seconds) throws Exception {
        for (long end = System.nanoTime() + (long) (seconds * 1e9); System.nanoTime() < end; app.waitSeconds(0.1)) {
            List<String> lines = StandIns.computer.lines();
            for (String line : lines.subList(Math.min(from, lines.size()), lines.size())) if (line.contains(text)) return line;
        }
        return null;
    }

    /** Sets the account's relay data balance, as its administrator would. */
    private static void balance(long bytes) throws Exception {
        synchronized (StandIns.account) {
            JSONArray entries = StandIns.account.accounts.get(EMAIL).getJSONArray("entries");
            long now = 0;
            for (int i = 0; i < entries.length(); i++) now += entries.getJSONObject(i).getLong("bytes");
            entries.put(new JSONObject().put("kind", "admin_credit").put("bytes", bytes - now).put("created_at", "now"));
        }
    }

    @Test public void j26PreparingRemotePairingShowsTheComputersSecurityCode() throws Exception {
        connect(StandIns.pairingCode());
        // A grant that fails its checks is refused with its message.
        StandIns.computer.grant = "wrong";
        app.tap("打开副屏助手菜单");
        app.tap("电脑列表");
        app.tap("高级管理");
        app.tap("重新准备配对");
        assertTrue(app.waitForText("跨网准备失败：电脑的授权未通过验证", 10));
        app.tap("知道了");
        StandIns.computer.grant = "allow";
        int from = StandIns.computer.lines().size();
        app.tap("高级管理");
        app.tap("重新准备配对");
        String code = printed(from, "remote pairing security code", 5).replaceAll(".*security code (\\S+):.*", "$1");
        assertTrue(app.waitForText("请在电脑上核对以下安全码，完全一致后选择允许：\n\n" + code, 2));
        for (int i = 0; i < 100 && app.waitForText(code, 0); i++) app.waitSeconds(0.1);
        app.tap("高级管理");
        assertTrue(app.waitForText("配对维护：已完成跨网准备", 2));
        app.tap("关闭");
        // Met on the LAN again, the computer proves the key its remote pairing pinned.
        from = StandIns.computer.lines().size();
        app.tap("断开连接");
        assertTrue(app.waitForText("已完成跨网准备 · 点击连接", 5));
        app.tap("连接");
        assertNotNull(printed(from, "proved its remote key on the LAN", 20));
        assertNotNull(printed(from, "sent keyframe", 10));
    }

    @Test public void j7AMeteredRelayWarnsAsTheBalanceFallsAndEndsAtZero() throws Exception {
        balance(5_100_000);
        connect(StandIns.computer.remoteCode());
        // The phone's language is English here, and so are the notices.
        assertTrue(app.waitForText("Your relay balance has reached 5 MB or less.", 30));
        app.tap("OK");
        balance(30_000);
        assertTrue(app.waitForText("Relay data balance exhausted", 30));
        assertTrue(app.waitForText("连接结束：中继流量余额已用尽", 10));
        assertTrue(StandIns.account.accounts.get(EMAIL).getJSONArray("entries").toString().contains("relay_debit"));
    }

    @Test public void j27ARemoteComputerConnectsThroughTheRelay() throws Exception {
        connect(StandIns.computer.remoteCode());
        app.tap("打开副屏助手菜单");
        app.tap("连接信息");
        assertTrue(app.waitForText("已连接「电脑1」 · 中继连接 · 已加密", 2));
        app.tap("关闭");
        // A tap on the picture, with the menu closed, reaches the computer.
        int from = StandIns.computer.lines().size();
        if (app.texts().contains("副屏助手")) app.back();
        app.touch(0.3f, 0.5f);
        assertNotNull(printed(from, "recv {\"type\":\"touch\",\"phase\":\"ended\"", 5));
        StandIns.relay(false);
        try {
            assertTrue(app.waitForText("连接结束：电脑已断开", 10));
        } finally {
            StandIns.relay(true);
        }
    }
}
