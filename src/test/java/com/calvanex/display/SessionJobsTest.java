/*
 * Drives the app through AppDriver against a computer whose printed lines show what it received,
 * and checks each session job by those lines and the app's text. Each test connects by scanning
 * the computer's pairing code, then waits for the picture or a secure login screen. computerSaw
 * searches only lines printed after mark, so tests move mark forward before a step whose line must
 * be new. Menu pages open through openMenuPage, and skipSeconds advances the app's clock for
 * timeouts. The shared computer's mouse and answerModes flags are reset after each test.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import computer.ComputerStandIn;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * J13, J15, J16, J17, J18, J20 and J21 in a session, through the app as the start joins it, with
 * the computer stand-in; and mouse mode offered only when the computer declares mouse input.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    private AppDriver app;
    /**
     * Index into the computer's printed lines where computerSaw starts looking; start() sets it
     * past whatever was printed before the test.
     */
    private int mark;

    @Before public void start() throws Exception {
        StandIns.start();
        app = new AppDriver().start();
        app.welcome("Cancel");
        mark = StandIns.computer.lines().size();
    }

    @After public void stop() {
        // StandIns.computer is shared between tests, so flags a test turned off are set back here.
        StandIns.computer.mouse = true;
        StandIns.computer.answerModes = true;
        SessionOwner.removeTask(RuntimeEnvironment.getApplication());
    }

    /** Scans the computer's code, connects from the list and waits for the picture. */
    private void connect(ComputerStandIn computer) throws Exception {
        app.tap("添加电脑");
        app.tap("扫一扫");
        app.scan(computer.pairingCode());
        app.tap("添加电脑");
        assertTrue(app.waitForText(computer.name + " · ", 5));
        app.tap("连接");
        // The picture shows, or the login screen of a locked Windows computer.
        for (int i = 0; i < 300 && app.waitingCard() && !secure(); i++) app.waitSeconds(0.1);
        // The loop above polls every 0.1 s for up to 300 rounds, about 30 s, until the waiting
        // card goes or the window turns secure.
        assertTrue(!app.waitingCard() || secure());
        closeMenu();
    }

    private boolean secure() {
        // FLAG_SECURE on the top window's attributes is what marks the locked computer's login
        // screen.
        return (app.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    private void closeMenu() {
        // The menu button is tapped only while "‹" is on screen, taken as the menu being open.
        // openMenuPage calls this first, so that its own tap opens the menu instead of closing it.
        if (app.texts().contains("‹")) app.tap("打开副屏助手菜单");
    }

    private void openMenuPage(String page) {
        closeMenu();
        app.tap("打开副屏助手菜单");
        app.tap(page);
    }

    /** A number field of a message line the computer printed. */
    private static float field(String line, String name) {
        // Matches the quoted name, a colon and a number with optional sign, dots and exponent, so
        // "\"x\":0.25" gives 0.25; a missing field fails with the whole line as message.
        java.util.regex.Matcher found = java.util.regex.Pattern.compile("\"" + name + "\":(-?[0-9.E-]+)").matcher(line);
        assertTrue(line, found.find());
        return Float.parseFloat(found.group(1));
    }

    /** The first line the computer printed since the mark that holds every part, within 10 s. */
    private String computerSaw(ComputerStandIn computer, String... parts) throws Exception {
        // 200 rounds of 0.05 s give the 10 s; each round rereads the lines and returns the first
        // one since mark that contains every part.
        for (int i = 0; i < 200; i++) {
            List<String> lines = computer.lines();
            for (String line : lines.subList(mark, lines.size())) {
                boolean all = true;
                for (String part : parts) all &= line.contains(part);
                if (all) return line;
            }
            app.waitSeconds(0.05);
        }
        throw new AssertionError("the computer did not print " + String.join(" … ", parts));
    }

    private String computerSaw(String... parts) throws Exception {
        return computerSaw(StandIns.computer, parts);
    }

    /** The app's clock runs ahead, a second at a time, while the computer keeps the session alive. */
    private void skipSeconds(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            // Each step advances the main looper's clock by one second. It then waits 0.05 s in
            // real time so the computer's side can answer. 71 steps pass the 70-second mode
            // timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            app.waitSeconds(0.05);
        }
    }

    @Test public void j13DisplayModeFollowsTheComputersAnswerAndTimesOutAfter70Seconds() throws Exception {
        connect(StandIns.computer);
        openMenuPage("显示模式");
        app.tap("镜像");
        computerSaw("\"state\":\"transitioning\"");
        assertTrue(app.waitForText("显示模式：镜像 · 测试画面 320×240", 5));

        // From here the computer leaves mode requests unanswered, so the app stays in its
        // requesting state until its clock runs past 70 s.
        StandIns.computer.answerModes = false;
        openMenuPage("显示模式");
        app.tap("扩展");
        computerSaw("mode request left unanswered");
        assertTrue(app.waitForText("显示模式：正在请求扩展", 2));
        skipSeconds(71);
        openMenuPage("显示模式");
        assertTrue(app.waitForText("显示模式：电脑未在 70 秒内确认，请检查电脑端后重试", 2));
    }

    @Test public void j15TouchGesturesThenMouseModeFromTheTouchPad() throws Exception {
        connect(StandIns.computer);
        app.touch(0.25f, 0.75f);
        String tap = computerSaw("\"type\":\"touch\"", "\"phase\":\"ended\"");
        // Touch coordinates arrive as fractions of the picture: the tap at 0.25, 0.75 reaches the
        // computer as x 0.25 and y 0.75.
        assertEquals(0.25f, field(tap, "x"), 0.001f);
        assertEquals(0.75f, field(tap, "y"), 0.001f);
        app.drag(0.3f, 0.3f, 0.5f, 0.5f, 0.6);
        computerSaw("\"type\":\"touch\"", "\"phase\":\"moved\"");
        app.scroll(0.5f, 0.6f, 0.5f, 0.4f);
        // Scrolling from y 0.6 up to 0.4 must reach the computer as a negative dy.
        computerSaw("\"type\":\"scroll\"", "\"dy\":-");

        openMenuPage("显示模式");
        app.tap("切换为鼠标方式");
        assertTrue(app.waitForText("✓ 鼠标方式", 2));
        closeMenu();
        app.drag(0.5f, 0.5f, 0.6f, 0.5f, 0);
        computerSaw("\"type\":\"pointer\"", "\"phase\":\"moved\"");
        // Moves mark past the drag's lines, so the next ended pointer line can only come from the
        // tap.
        mark = StandIns.computer.lines().size();
        app.touch(0.2f, 0.2f);
        // A tap clicks where the cursor has moved to, not where the finger is.
        assertEquals(0.6f, field(computerSaw("\"type\":\"pointer\"", "\"phase\":\"ended\""), "x"), 0.001f);
    }

    @Test public void mouseModeIsOfferedOnlyWhenTheComputerDeclaresMouseInput() throws Exception {
        StandIns.computer.mouse = false;
        connect(StandIns.computer);
        openMenuPage("显示模式");
        assertTrue(app.waitForText("鼠标方式不可用：电脑尚未声明兼容鼠标输入能力", 2));
        // With no mouse declared the option cannot be tapped, so app.tap throws and touch mode
        // stays checked.
        assertThrows(IllegalStateException.class, () -> app.tap("切换为鼠标方式"));
        assertTrue(app.texts().contains("✓ 触摸方式"));
    }

    @Test public void j16KeyboardSendsTextTextWithEnterAndKeys() throws Exception {
        connect(StandIns.computer);
        app.tap("打开或关闭键盘");
        app.type("hello");
        app.tap("发送");
        computerSaw("\"type\":\"text\"", "\"text\":\"hello\"", "\"enter\":false");
        app.tap("打开或关闭键盘");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral send-with-Enter button stays disabled while the reopened text field is
        // empty.
        assertFalse("Send with Enter needs text", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled());
        app.type("你好");
        app.tap("发送＋回车");
        computerSaw("\"text\":\"你好\"", "\"enter\":true");
        app.tap("打开或关闭键盘");
        app.tap("全选");
        app.tap("Esc");
        computerSaw("\"key\":\"selectAll\"");
        computerSaw("\"key\":\"escape\"");
    }

    /** The height of what the cursor overlay draws, in pixels; 0 when it draws nothing. */
    private int cursorDrawnHeight() {
        CursorOverlayView overlay = find(app.top().getWindow().getDecorView());
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        int top = -1, bottom = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) >>> 24 == 0) continue;
                if (top < 0) top = y;
                bottom = y;
            }
        }
        return top < 0 ? 0 : bottom - top + 1;
    }

    private static CursorOverlayView find(View view) {
        // Depth-first over the view tree, returning the first CursorOverlayView found, or null
        // when there is none.
        if (view instanceof CursorOverlayView) return (CursorOverlayView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CursorOverlayView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void j17TheComputersCursorImageIsDrawnOverThePictureAndHidden() throws Exception {
        connect(StandIns.computer);
        openMenuPage("显示模式");
        app.tap("切换为鼠标方式");
        closeMenu();
        app.drag(0.5f, 0.5f, 0.6f, 0.6f, 0);
        computerSaw("\"type\":\"pointer\"", "\"phase\":\"moved\"");
        app.waitSeconds(0.3);
        // The computer's image is 24/240 of the picture's height (47 px of 470); the built-in
        // arrow is 25 px.
        int drawn = cursorDrawnHeight();
        // The 40 to 55 px range admits the computer's 47 px image and rules out the built-in 25 px
        // arrow.
        assertTrue("cursor image drawn " + drawn + " px high", drawn > 40 && drawn < 55);
        // The computer hides its cursor while typing.
        app.tap("打开或关闭键盘");
        app.tap("Tab");
        computerSaw("\"type\":\"cursor\"", "\"visible\":false");
        app.back();
        app.waitSeconds(0.3);
        assertEquals(0, cursorDrawnHeight());
    }

    @Test public void j18WindowsListMovesOneAndAStaleListIsRefused() throws Exception {
        connect(StandIns.computer);
        openMenuPage("窗口");
        app.tap("移入副屏");
        assertTrue(app.waitForText("选择窗口 · 移入副屏", 5));
        app.tap("收件箱");
        computerSaw("\"type\":\"windowMove\"");
        assertTrue(app.waitForText("已将「收件箱」移入副屏", 5));

        openMenuPage("窗口");
        app.tap("移出到电脑主屏");
        assertTrue(app.waitForText("1.  收件箱  ↗", 5));
        mark = StandIns.computer.lines().size();
        // 31 s of app time after the list arrived must make the app show it as expired; mark is
        // set first, so any windowMove sent after that would be caught.
        skipSeconds(31);
        assertTrue(app.waitForText("列表已过期，请点击刷新重新获取", 2));
        assertThrows(IllegalStateException.class, () -> app.tap("收件箱"));
        app.waitSeconds(0.5);
        for (String line : StandIns.computer.lines().subList(mark, StandIns.computer.lines().size())) {
            assertFalse(line, line.contains("windowMove"));
        }
    }

    @Test public void j20WindowsLoginScreenIsShownSecurelyAndTakesTapsOnly() throws Exception {
        // A second computer declaring "windows" on the receiver's port, started and stopped within
        // this test.
        ComputerStandIn windows = new ComputerStandIn("127.0.0.1", ReceiverServer.port(), "Windows 电脑", "windows", null, null);
        windows.start();
        try {
            connect(windows);
            for (int i = 0; i < 100 && !secure(); i++) app.waitSeconds(0.1);
            assertTrue(secure());
            mark = windows.lines().size();
            app.drag(0.3f, 0.3f, 0.6f, 0.6f, 0);
            computerSaw(windows, "\"type\":\"touch\"", "\"phase\":\"began\"", "\"x\":0.3");
            computerSaw(windows, "\"type\":\"touch\"", "\"phase\":\"ended\"", "\"x\":0.6");
            // While the login screen shows, the drag reaches the computer only as began and ended,
            // never as moved.
            for (String line : windows.lines().subList(mark, windows.lines().size())) assertFalse(line, line.contains("moved"));
            // The tap signed in: the login screen ends.
            computerSaw(windows, "\"type\":\"secureLogin\"", "\"image\":\"\"");
            app.waitSeconds(0.5);
            // The line awaited above carries an empty image; half a second later the window must
            // no longer be secure.
            assertFalse(secure());
        } finally {
            windows.stop();
        }
    }

    @Test public void j21ExternalDisplayTakesThePictureAndThePhoneBecomesTheTouchPad() throws Exception {
        connect(StandIns.computer);
        app.display(true);
        // With the external display attached, the computer is told of a 1280×720 panel and the
        // phone shows the touch-pad label.
        computerSaw("\"type\":\"panel\"", "\"width\":1280", "\"height\":720");
        assertTrue(app.waitForText("电脑触控板", 2));
        app.touch(0.4f, 0.6f);
        String tap = computerSaw("\"type\":\"touch\"", "\"phase\":\"ended\"");
        assertEquals(0.4f, field(tap, "x"), 0.001f);
        assertEquals(0.6f, field(tap, "y"), 0.001f);
        mark = StandIns.computer.lines().size();
        app.display(false);
        // Removing the display sends the phone's own 320×470 panel again, and the touch-pad label
        // goes away.
        computerSaw("\"type\":\"panel\"", "\"width\":320", "\"height\":470");
        assertFalse(app.texts().contains("电脑触控板"));
    }
}
