/*
 * Each helper makes a platform call that exists only on newer API levels: notification channels
 * and channel builders from 26, the cutout mode field from 28, the typed startForeground from 29,
 * and the back dispatcher from 33. Callers such as ConnectionForegroundService check Build.VERSION
 * before calling. nothing() makes no call.
 */
package com.calvanex.display;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.view.WindowManager;
import android.window.OnBackInvokedDispatcher;

/**
 * Static helpers that each wrap one platform call on an object passed in.
 */
public final class PlatformCalls {
    public static Notification.Builder notificationBuilder(Context context, String channelId) {
        // Needs API 26; ConnectionForegroundService calls this only behind that check.
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel notificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static OnBackInvokedDispatcher onBackInvokedDispatcher(MainActivity mainActivity) {
        return mainActivity.getOnBackInvokedDispatcher();
    }

    /**
     * Does nothing.
     */
    public static void nothing() {
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }

    /**
     * This startForeground overload also takes a foreground service type.
     */
    public static void startForeground(ConnectionForegroundService connectionForegroundService, int id, Notification notification, int foregroundServiceType) {
        // Passes the foreground service type together with the notification; needs API 29.
        connectionForegroundService.startForeground(id, notification, foregroundServiceType);
    }
}
