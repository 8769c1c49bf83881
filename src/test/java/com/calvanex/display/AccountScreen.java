/*
 * Base class for the account tests: before each test it starts an AccountServer on port 0, so any
 * free port is used, with its output captured in printed. It points the system property
 * display.account.url at that server and stops the server after the test. Helpers open
 * ProductAccountActivity, sign in using the code read from printed, and find, wait for and tap
 * views by their text or hint. Every wait idles the paused main looper and then sleeps 10 ms, for
 * at most 1000 rounds, so results that background work posts back to the main thread get to run.
 */
package com.calvanex.display;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import account.AccountServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The account screen against the account server stand-in on loopback, shared by the account tests. */
abstract class AccountScreen {
    static final String EMAIL = "me@example.com";
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    AccountServer server;
    ProductAccountActivity activity;

    @Before
    public void start() throws Exception {
        // Autoflush is on, so each printed line reaches the buffer at once for code() and the
        // tests to read.
        server = new AccountServer(0, new PrintStream(printed, true, "UTF-8"));
        // Set in @Before, before any test opens the activity that reads it.
        System.setProperty("display.account.url", server.url());
    }

    @After
    public void stop() { server.stop(); }

    void open() throws Exception {
        // setup() takes the activity through create, start, resume and visible before the test
        // touches it.
        activity = Robolectric.buildActivity(ProductAccountActivity.class).setup().get();
        settle();
    }

    void signIn() throws Exception {
        open();
        type("Email address", EMAIL);
        tap("Send Code");
        until("Code sent.");
        type("Six-digit code", code("sign-in"));
        tap("Sign In / Register");
        // "Cloud Devices" appears only after sign-in; settle then lets the screen's loading
        // finish.
        until("Cloud Devices");
        settle();
    }

    /** The last code the stand-in printed for EMAIL. */
    String code(String purpose) throws Exception {
        Matcher line = Pattern.compile(purpose + " code for " + EMAIL + ": ([0-9]{6})")
            .matcher(printed.toString(StandardCharsets.UTF_8.name()));
        String code = null;
        while (line.find()) code = line.group(1);
        return code;
    }

    /** Runs the main looper until no task shows "Working…". */
    void settle() throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // While any view still shows "Working…", a task is still running.
            if (find(activity.getWindow().getDecorView(), "Working…") == null) return;
            Thread.sleep(10);
        }
        // After 1000 rounds of about 10 ms each, the test fails instead of hanging.
        throw new AssertionError("still working");
    }

    TextView until(String text) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView found = find(activity.getWindow().getDecorView(), text);
            if (found != null) return found;
            Thread.sleep(10);
        }
        throw new AssertionError("not shown: " + text);
    }

    /**
     * Waits until the text is shown, then clicks it or its nearest clickable ancestor.
     */
    void tap(String text) throws Exception { click(until(text)); }

    void type(String hint, String text) throws Exception { field(hint).setText(text); }

    /** Presses the positive button of the open dialog whose message contains message. */
    static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Asserts that the dialog shows the expected message before pressing, so the wrong dialog
        // is never confirmed.
        assertTrue(find(dialog.getWindow().getDecorView(), message) != null);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    static void click(View view) {
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        // Idling afterwards runs the work that the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    View described(String prefix) {
        for (View view : shown(activity.getWindow().getDecorView(), new ArrayList<>())) {
            CharSequence description = view.getContentDescription();
            if (description != null && description.toString().startsWith(prefix)) return view;
        }
        throw new AssertionError("no view described " + prefix);
    }

    EditText field(String hint) {
        for (View view : shown(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // The field is matched by its hint text, not by its current content.
            if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) return (EditText) view;
        }
        throw new AssertionError("no field " + hint);
    }

    /** The first shown text (not a typed field) containing text. */
    static TextView find(View root, String text) {
        for (View view : shown(root, new ArrayList<>())) {
            // Typed fields are skipped so that text entered by the test never counts as shown
            // text.
            if (view instanceof TextView && !(view instanceof EditText)
                    && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        }
        return null;
    }

    static List<View> shown(View view, List<View> into) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is pruned
        // whole; views are collected parent first, depth first.
        if (!view.isShown()) return into;
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }
}
