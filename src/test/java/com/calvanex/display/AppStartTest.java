/*
 * Launches MainActivity the way Android does on a first run and drives its screens through the
 * view tree, with Robolectric holding the main looper. Every click is followed by an idle of that
 * looper, so the work the click posts runs before the next check. The test dismisses the welcome
 * dialog and walks the menu pages and dialogs. It then checks how back steps out of a page, the
 * menu and the app, and ends by opening a TCP connection to the receiver's port.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J1: MainActivity as Android starts it, on a first run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before public void ownPort() throws Exception { TestComputer.useFreePort(); }

    /**
     * Ends the session task the activity started, then clears the port chosen in ownPort.
     */
    @After public void closeSession() {
        SessionOwner.removeTask(RuntimeEnvironment.getApplication());
        TestComputer.clearPort();
    }

    /** The receiver listens on TCP 9000, here on the run's own port (TestComputer.useFreePort). */
    @Test public void welcomeThenComputerListMenuPagesBackAndTcp9000() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The welcome dialog can appear only after queued work runs, so it is polled rather than
        // read once.
        AlertDialog welcome = await(() -> ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(welcome.isShowing());
        welcome.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity, "电脑列表") && shows(activity, "我的电脑"));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity, "副屏助手"));
        // Each pair is a menu label to tap and a text that must then be visible; the last label
        // opens a page whose visible text differs from the label.
        String[][] pages = {{"电脑列表", "电脑列表"}, {"显示模式", "显示模式"}, {"音视频", "音视频"},
                {"画面适配", "画面适配"}, {"更多", "连接诊断"}};
        for (String[] page : pages) {
            tap(activity, page[0]);
            assertTrue(page[0], shows(activity, page[1]));
            activity.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each pair is a label and the exact dialog title it must open; every dialog is dismissed
        // so the next getLatestAlertDialog returns the new one.
        for (String[] dialog : new String[][] {{"窗口", "窗口 · 会员专享"}, {"连接信息", "连接信息"}, {"帮助", "帮助"}}) {
            tap(activity, dialog[0]);
            Dialog shown = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(dialog[1], shadowOf(shown).getTitle().toString());
            shown.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        tap(activity, "账号");
        // Robolectric records the started intent instead of launching it, so only the target class
        // name is checked.
        assertEquals(ProductAccountActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Back: a page returns to the menu home, home closes the menu, then the app goes back.
        tap(activity, "打开副屏助手菜单");
        tap(activity, "画面适配");
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(activity, "副屏助手"));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The second back closes the menu but keeps the task in front; only the third back moves
        // it to the back.
        assertTrue(!shows(activity, "副屏助手") && !shadowOf(activity).isTaskMovedToBack());
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // The receiver may bind after the activity starts, so connecting is retried; each try
        // waits at most 500 ms, and the socket is closed on return because only a non-null result
        // counts.
        assertNotNull(await(() -> {
            try (Socket computer = new Socket()) {
                computer.connect(new InetSocketAddress("127.0.0.1", ReceiverServer.port()), 500);
                return computer;
            } catch (Exception notYet) {
                return null;
            }
        }));
    }

    /**
     * Polls up to 100 times, idling the main looper before each read and sleeping 50 ms after, so
     * about 5 s before an AssertionError; null means not yet.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null) return found;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static void tap(MainActivity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        assertNotNull(label, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean shows(MainActivity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /**
     * A shown view whose text or description is the label, looking through visible parents only.
     */
    private static View find(View view, String label) {
        // A hidden view hides its whole subtree; the search is depth-first and returns the first
        // match in child order.
        if (view.getVisibility() != View.VISIBLE) return null;
        if ((view instanceof TextView && label.contentEquals(((TextView) view).getText()))
                || label.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }
}
