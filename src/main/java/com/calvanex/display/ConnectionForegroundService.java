/*
 * Shows the ongoing connection notification and holds this process in the foreground while it is
 * up. start() and stop() are the static entry points. onStartCommand takes one of two paths: the
 * notification's disconnect action, or building the notification and calling startForeground.
 * Every outcome is reported to the shared SessionOwner: serviceAvailable once startForeground
 * returns, and serviceUnavailable on refusal or destroy. The action button sends an intent back
 * into this same service, so disconnect arrives through onStartCommand.
 */
package com.calvanex.display;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps the connection alive in the background while a computer is connected, with a
 * notification whose action disconnects. The session learns through SessionOwner whether the
 * service is up.
 */
public final class ConnectionForegroundService extends Service {
    private static final String CHANNEL = "connection";
    /**
     * A fixed id, so a second start replaces the shown notification with new detail text rather
     * than adding another one.
     */
    private static final int NOTIFICATION = 9000;
    private static final String DETAIL = "detail";
    private static final String DISCONNECT = "com.calvanex.display.action.DISCONNECT";

    /**
     * detail becomes the notification text; null falls back to the default text in notification().
     */
    static void start(Context context, String detail) {
        Intent intent = new Intent(context, ConnectionForegroundService.class).putExtra(DETAIL, detail);
        try {
            // From API 26, a service started this way must call startForeground soon afterwards,
            // which onStartCommand does on its non-disconnect path.
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (RuntimeException refused) {
            // The system may refuse a start from the background; the session then keeps its grace.
            Log.w("XHDisplay", "Connection notification not started", refused);
        }
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, ConnectionForegroundService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The disconnect action is handled before any notification is built, so tapping it never
        // re-promotes the service.
        if (intent != null && DISCONNECT.equals(intent.getAction())) {
            SessionOwner.disconnect(this);
            stopSelf();
            // START_NOT_STICKY: after the process is killed, the system does not recreate the
            // service on its own.
            return START_NOT_STICKY;
        }
        try {
            Notification notification = notification(intent == null ? null : intent.getStringExtra(DETAIL));
            if (Build.VERSION.SDK_INT >= 29) {
                // The typed overload exists only from API 29, so it goes through PlatformCalls
                // behind this check.
                PlatformCalls.startForeground(this, NOTIFICATION, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            } else {
                startForeground(NOTIFICATION, notification);
            }
            // Reached only if startForeground did not throw, so availability is reported only for
            // a service that really is in the foreground.
            SessionOwner.serviceAvailable();
        } catch (RuntimeException refused) {
            Log.w("XHDisplay", "Connection notification refused", refused);
            // stopSelf then leads to onDestroy, which reports unavailable again; SessionOwner sees
            // that call twice.
            SessionOwner.serviceUnavailable();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private Notification notification(String detail) {
        // FLAG_IMMUTABLE exists only from API 23; older releases get no flags.
        int immutable = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        // SINGLE_TOP reuses a MainActivity already at the top of the task instead of stacking a
        // new one.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), immutable);
        // The action's intent carries DISCONNECT, which the first branch of onStartCommand
        // matches.
        PendingIntent disconnect = PendingIntent.getService(this, 1, new Intent(this, ConnectionForegroundService.class)
                .setAction(DISCONNECT), immutable);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = PlatformCalls.notificationChannel(CHANNEL, "副屏连接",
                    NotificationManager.IMPORTANCE_LOW);
            // Runs on every build; creating a channel with an id that already exists keeps that
            // channel's importance.
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = PlatformCalls.notificationBuilder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        // Ongoing, so the user cannot swipe the notification away while the connection lasts.
        return builder.setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle("副屏助手正在连接电脑")
                .setContentText(detail == null ? "副屏连接中" : detail)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(0, "断开连接", disconnect).build())
                .build();
    }

    /**
     * Swiping the app away ends the session as leaving it would.
     */
    @Override public void onTaskRemoved(Intent rootIntent) {
        SessionOwner.removeTask(this);
        stopSelf();
    }

    @Override public void onDestroy() {
        // Runs for every way the service ends, including stop() and stopSelf().
        SessionOwner.serviceUnavailable();
        super.onDestroy();
    }

    /**
     * Started only; binding is not supported.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
