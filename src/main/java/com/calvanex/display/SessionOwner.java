/*
 * Keeps one process-wide ReceiverServer alive across UI instances and lets the current screen
 * receive its callbacks without the server holding that screen strongly. The server is created
 * once, on the first attach, and is always given FORWARDER, which forwards each event to whatever
 * listener the weak reference `ui` currently holds. Later attaches only swap the UI target.
 * Teardown takes the server out of the static field under the class lock and closes it outside the
 * lock. The other entry points also read the field under the lock and call the server outside it,
 * so callbacks from the server never run while the lock is held.
 */
package com.calvanex.display;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class SessionOwner {
    /**
     * Guarded by the class lock; null before the first attach and again after removeTask.
     */
    private static ReceiverServer receiver;
    /**
     * Volatile because FORWARDER reads it without the lock, on whatever thread the server reports
     * from; weak so a finished screen can be collected even if no one calls detach.
     */
    private static volatile WeakReference<ReceiverServer.Listener> ui =
            new WeakReference<>(null);

    /**
     * Drops each event silently when no UI is attached, except that bitmaps are recycled at once,
     * since nobody else would free them.
     */
    private final static ReceiverServer.Listener FORWARDER = new ReceiverServer.Listener() {
        @Override public void onStatus(String status) {
            ReceiverServer.Listener target = ui.get(); if (target != null) target.onStatus(status);
        }
        @Override public void onConnected(boolean connected) {
            ReceiverServer.Listener target = ui.get(); if (target != null) target.onConnected(connected);
        }
        @Override public void onVideoSize(int width, int height) {
            ReceiverServer.Listener target = ui.get(); if (target != null) target.onVideoSize(width, height);
        }
        @Override public void onCapabilities(boolean keyboard, boolean map) {
            ReceiverServer.Listener target = ui.get(); if (target != null) target.onCapabilities(keyboard, map);
        }
        @Override public void onDisplayState(String state, String detail) {
            ReceiverServer.Listener target = ui.get(); if (target != null) target.onDisplayState(state, detail);
        }
        @Override public void onKeyboardFocus(boolean focus) {
            ReceiverServer.Listener target = ui.get(); if (target != null) target.onKeyboardFocus(focus);
        }
        @Override public void onFirstFrame() {
            ReceiverServer.Listener target = ui.get(); if (target != null) target.onFirstFrame();
        }
        @Override
        public void onSecureLoginImage(Bitmap image) {
            ReceiverServer.Listener target = ui.get();
            if (target != null) target.onSecureLoginImage(image);
            else if (image != null) image.recycle();
        }
        @Override
        public void onAudioState(AudioSessionPolicy.State state, int usage) {
            ReceiverServer.Listener target = ui.get();
            if (target != null) target.onAudioState(state, usage);
        }
        @Override
        public void onAudioError(String error) {
            ReceiverServer.Listener target = ui.get();
            if (target != null) target.onAudioError(error);
        }
        @Override
        public void onCursor(float x, float y, boolean visible, long serial) {
            ReceiverServer.Listener target = ui.get();
            if (target != null) target.onCursor(x, y, visible, serial);
        }
        @Override
        public void onCursorImage(Bitmap image, float relative, float xHot,
                                  float yHot, float size) {
            ReceiverServer.Listener target = ui.get();
            if (target != null) target.onCursorImage(image, relative, xHot, yHot, size);
            else if (image != null) image.recycle();
        }
        @Override
        public void onRemoteStateChanged() {
            ReceiverServer.Listener target = ui.get();
            if (target != null) target.onRemoteStateChanged();
        }
        @Override
        public void onWindowAction(String status) {
            ReceiverServer.Listener target = ui.get();
            if (target != null) target.onWindowAction(status);
        }
        @Override
        public void onWindowList(JSONObject state) {
            ReceiverServer.Listener target = ui.get();
            if (target != null) target.onWindowList(state);
        }
        @Override
        public void onRemotePairingPrompt(String deviceIdentity) {
            ReceiverServer.Listener target = ui.get();
            if (target != null) target.onRemotePairingPrompt(deviceIdentity);
        }
    };

    private SessionOwner() {}

    /**
     * Creates the server only if none exists, using the application context so it does not keep
     * the caller's Context alive; every call replaces the UI target, so the most recent attach
     * receives events.
     */
    public static synchronized ReceiverServer attach(Context context,
                                                     ReceiverServer.Listener listener) {
        if (receiver == null) {
            receiver = new ReceiverServer(context.getApplicationContext(), FORWARDER);
        }
        ui = new WeakReference<>(listener);
        return receiver;
    }

    /**
     * Clears only when the caller is still the registered listener, so an old screen detaching
     * late cannot cut off a newer one that attached in between.
     */
    public static synchronized void detach(ReceiverServer.Listener listener) {
        if (ui.get() == listener) ui.clear();
    }

    /**
     * Acts only if the token is still the attached listener; the check and the teardown are
     * separate lock sections, so the teardown runs with the lock released.
     */
    public static void finish(Context context, ReceiverServer.Listener token) {
        synchronized (SessionOwner.class) {
            if (ui.get() != token) return;
        }
        removeTask(context);
    }

    /**
     * Runs even without a server: in that case only the foreground service is stopped.
     */
    public static void removeTask(Context context) {
        ReceiverServer server;
        synchronized (SessionOwner.class) {
            server = receiver;
            receiver = null;
            ui.clear();
        }
        // Called outside the lock so that close, and any callbacks it triggers, cannot deadlock
        // against attach or detach.
        if (server != null) server.close();
        else ConnectionForegroundService.stop(context);
    }

    static void closeExhaustedRelay(ProductAccount product, long generation) {
        ReceiverServer current;
        synchronized (SessionOwner.class) { current = receiver; }
        if (current != null) current.closeExhaustedRelay(product, generation);
    }

    public static void disconnect(Context context) {
        ReceiverServer current;
        synchronized (SessionOwner.class) { current = receiver; }
        // Without a server there is no session to end, so only the foreground service is stopped.
        if (current != null) current.disconnectByUser();
        else ConnectionForegroundService.stop(context);
    }

    public static void serviceAvailable() {
        ReceiverServer current;
        synchronized (SessionOwner.class) { current = receiver; }
        if (current != null) current.backgroundServiceAvailable();
    }

    public static void serviceUnavailable() {
        ReceiverServer current;
        synchronized (SessionOwner.class) { current = receiver; }
        if (current != null) current.backgroundServiceUnavailable();
    }
}
