package com.calvanex.display;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.view.WindowManager;
import android.window.OnBackInvokedDispatcher;

/**
 * Static helpers that each wrap one platform call on an object passed in.
 */
public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Notification.Builder m(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ OnBackInvokedDispatcher m(MainActivity mainActivity) {
        return mainActivity.getOnBackInvokedDispatcher();
    }

    /**
     * Does nothing.
     */
    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m(WindowManager.LayoutParams layoutParams, int i) {
        layoutParams.layoutInDisplayCutoutMode = i;
    }

    /**
     * This startForeground overload also takes a foreground service type.
     */
    public static /* synthetic */ void m(ConnectionForegroundService connectionForegroundService, int i, Notification notification, int i2) {
        connectionForegroundService.startForeground(i, notification, i2);
    }
}
