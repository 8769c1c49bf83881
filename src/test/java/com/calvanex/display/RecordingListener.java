/*
 * Each ReceiverServer.Listener callback adds one text line to a thread-safe queue, from whatever
 * thread it runs on. await then takes lines from that queue until one matches. Lines that do not
 * match are thrown away, so an await uses up everything that came before its match. Several
 * callbacks record only part of their arguments, such as the state but not the display, or the
 * sequence but not the position.
 */
package com.calvanex.display;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Writes down each hub callback as one line, "name value…", for the tests to wait for.
 */
final class RecordingListener implements ReceiverServer.Listener {
    /**
     * Unbounded, so callbacks never block on it.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** The first line matching the pattern within 5 s, running the main looper meanwhile. */
    String await(String pattern) throws InterruptedException {
        // There are 100 rounds, each waiting up to 50 ms, so about 5 s plus the time spent idling.
        for (int i = 0; i < 100; i++) {
            // Runs the main looper first, so callbacks posted there get to add their lines before
            // the poll.
            shadowOf(Looper.getMainLooper()).idle();
            String event = events.poll(50, TimeUnit.MILLISECONDS);
            while (event != null) {
                // String.matches needs the whole line to match, so to find "status connected" the
                // pattern has to be something like "status .*" rather than "status".
                if (event.matches(pattern)) return event;
                // A non-blocking poll takes the rest of what has already queued.
                event = events.poll();
            }
        }
        throw new AssertionError("no " + pattern);
    }

    @Override public void onStatus(String status) { events.add("status " + status); }
    @Override public void onConnected(boolean connected) { events.add("connected " + connected); }
    @Override public void onVideoSize(int width, int height) { events.add("videoSize " + width + "x" + height); }
    @Override public void onCapabilities(boolean input, boolean tools) { events.add("capabilities " + input + " " + tools); }
    @Override public void onDisplayState(String state, String display) { events.add("displayState " + state); }
    @Override public void onKeyboardFocus(boolean focused) { events.add("keyboardFocus " + focused); }
    @Override public void onFirstFrame() { events.add("firstFrame"); }
    @Override public void onSecureLoginImage(Bitmap image) { events.add("secureLogin " + (image != null)); }
    @Override public void onAudioState(AudioSessionPolicy.State state, int volume) { events.add("audioState " + state.message); }
    @Override public void onAudioError(String message) { events.add("audioError " + message); }
    @Override public void onCursor(float x, float y, boolean visible, long sequence) { events.add("cursor " + sequence); }
    @Override public void onCursorImage(Bitmap image, float w, float h, float ax, float ay) { events.add("cursorImage"); }
    @Override public void onRemoteStateChanged() { events.add("remoteState"); }
    @Override public void onWindowAction(String message) { events.add("windowAction " + message); }
    @Override public void onWindowList(JSONObject list) { events.add("windowList " + list); }
    @Override public void onRemotePairingPrompt(String code) { events.add("remotePairing " + code); }
}
