package com.calvanex.display;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The receiving screen's window: full screen without a title, kept on, drawn into the display
 * cutout, with the system bars hidden; and the stored picture-fit choice.
 */
final class ReceiverPresentation {
    private static final String PREFS = "receiver-presentation";
    private static final String SIZING = "sizing";

    private ReceiverPresentation() {
    }

    /**
     * Runs first in onCreate, before any view exists, because a window feature can only be asked
     * for before content is set.
     */
    static void configureFullscreen(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            PlatformCalls.setLayoutInDisplayCutoutMode(attributes,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            window.setAttributes(attributes);
        }
        immersive(activity);
    }

    /**
     * Hides the status and navigation bars again; a swipe shows them for a moment. Safe to call
     * as often as focus and dialogs come and go.
     */
    static void immersive(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    static VideoSizingMode sizing(Context context) {
        return VideoSizingMode.fromRawName(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(SIZING, null));
    }

    static void saveSizing(Context context, VideoSizingMode mode) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(SIZING, mode.rawName).apply();
    }
}
