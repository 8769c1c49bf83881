package com.calvanex.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;

public class MainActivity extends Activity implements ReceiverServer.Listener {
        private enum StartupEntry { CHECKING, WELCOME, ACCOUNT, OPEN_HOSTS, COMPLETE }

        private static final int MIC_PERMISSION = 52;
        private static final int SCAN_PAIRING = 51;
        private static final String ASKED_CONNECTION_NOTIFICATIONS =
                        "asked-connection-notifications";
        private static final int CONNECTION_NOTIFICATION_PERMISSION = 7101;
        private static final int STARTUP_ACCOUNT = 7102;
        private static final String STARTUP_ACCOUNT_PENDING = "startup-account-pending";
        private static final String STARTUP_WELCOME_SEEN = "startup-account-welcome-v1";
        private static final String COWORK_CONNECTING = "正在持续连接";
        private String inputMode = "touch";
        private final ViewportPolicy viewport = new ViewportPolicy();
        private ReceiverServer receiver;
        private ExternalDisplayController external;
        private AndroidUpdateChecker appUpdates;
        private Surface phoneSurface;
        private String activeSurfaceId = "";
        private boolean externalPresent;
        private boolean foreground;
        private boolean startupResumed;
        private boolean firstFrameDisplayed;
        private String lastStatus = "准备接收";
        private String displayDescription = "尚未检测到外接显示器";
        private int videoWidth = 1280;
        private int videoHeight = 720;
        private VideoSizingMode sizingMode = VideoSizingMode.STRETCH;
        private VideoContentBounds contentBounds = VideoContentBounds.FULL;
        private VideoContentBounds pendingContentBounds = VideoContentBounds.FULL;
        private int contentSamples;
        private int contentGeneration;
        private final Runnable inspectContent = this::sampleContentBounds;

        private FrameLayout root;
        private LinearLayout panelBody, waiting;
        private ScrollView menuScroll;
        private TextView menuTitle;
        private TextView status, mode, address, displayInfo, capability;
        private TextView waitingTitle, waitingDetail, waitingWakeStatus;
        private WaitingLogoView waitingLogo;
        private Button fit, keyboard, mirror, extend, waitingWake, bringWindowButton;
        private View audioSpeakerTile, audioMicrophoneTile, floating, floatingSwitch, floatingKeyboard;
        private Button audioExclusiveButton;
        private SeekBar audioVolumeSlider;
        private TextView audioSpeakerLabel, audioMicrophoneLabel, audioExclusiveLabel;
        private TextView audioStatusLabel, audioGainLabel, audioVolumeLabel;
        private final MicrophoneConsent microphoneConsent = new MicrophoneConsent();
        private final Button[] audioGainButtons = new Button[3];
        private String lastAudioError = "";
        private long lastAudioErrorAt = -30_001;
        private SurfaceView preview;
        private CursorOverlayView previewCursor;
        private Bitmap secureBitmap;
        private ImageView secureImage;
        private TouchPadView pad;
    private GestureTouchController previewGestures;
    private RelativeMouseController previewMouse;
    private RelativeMouseController padMouse;
    private FrameLayout stage;
    private LinearLayout panel;
        private boolean menuOpen;
        private boolean sideTools;
        private final Handler uiHandler = new Handler(Looper.getMainLooper());
        private final Runnable modeTimeout = () -> {
                // This runs when the computer has not confirmed a mode change within 70 seconds.
                // It clears the pending flag so the mode controls work again.
                modePending = false;
                mode.setText("显示模式：电脑未在 70 秒内确认，请检查电脑端后重试");
                updateCapabilities();
                // The mode page is redrawn only if it is the open page, so the timeout message
                // shows without a reopen.
                if (menuOpen && this.menuPage.equals("mode")) showPage("mode");
        };
        private static final int WHITE = 0xffeef5fd, MUTED = 0xffa5b5c9;
        private boolean modePending, coworkPicker, coworkJoining, hostInput;
        private long foregroundStartedAt, lastErrorDialog = -30_001;
        private String lastError = "", menuPage = "home", coworkWaitingFor, coworkActive = "";
        private int coworkEntitlementRequest;
        private long coworkUntilMillis;
        private AlertDialog coworkExitDialog;
        private final LinkedHashMap<String, String> coworkLabels = new LinkedHashMap<>();
        private final Set<String> coworkReady = new HashSet<>();
        private final Map<String, String> coworkRoutes = new LinkedHashMap<>();
        private final Runnable coworkWaitTimeout = this::expireCoworkWait;
        private final Runnable coworkExpiry = () -> setCoworkEntitlement(coworkUntilMillis);
        private int insetLeft, insetTop, insetRight, insetBottom, dialogDepth;
        private boolean keyboardTap;
        private float keyboardTapX, keyboardTapY;
        private long keyboardTapAt, keyboardTapSerial;
        private AlertDialog keyboardDialog, pairingDialog, windowListDialog, ipWaiting, startupWelcome;
        private final Map<Button, BooleanSupplier> listWakeAvailability =
                new LinkedHashMap<>();
        // Refreshes the waiting screen once a second while the activity is in the foreground.
        private final Runnable wakePresentationTick = new Runnable() {
                @Override public void run() {
                        // Rescheduling stops once the activity leaves the foreground, so the tick
                        // has to be posted again when it returns.
                        if (!foreground) return;
                        updateWaiting();
                        uiHandler.postDelayed(this, 1000);
                }
        };
        private Runnable windowListExpiry;
        private long windowListGeneration;
        private boolean windowMovePending;
        private int keyboardPreviousSoftInputMode;
        private LANIPPairing ipPairing;
        private AlertDialog relayQuotaDialog;
        private long relayQuotaFollowUntil;
        private boolean relayQuotaLoading, relayQuotaResumed;
        private StartupEntry startupEntry = StartupEntry.CHECKING;
        private boolean menuTouching, accountLabelsResumed;
        private JSONArray accountHostRows;
        private int accountHostGeneration;
        private OnBackInvokedCallback modernBackCallback;
        private final Runnable hideMenu = () -> {
                // The menu stays open while any dialog is counted open or the menu is being
                // touched.
                if (dialogDepth == 0 && !menuTouching) closeMenu();
        };
        private final Runnable relayQuotaTick = this::refreshRelayQuota;
        private final Runnable automaticUpdateCheck = () -> checkAppUpdate(false);
        private final Object cursorLock = new Object();
        private CursorOverlayView.State cursorState = CursorOverlayView.State.empty();
        private boolean cursorFollowPending, cursorFramePending;
        // Takes the latest cursor state under the lock, then draws it on the preview and the external display.
        private final Runnable cursorFrame = () -> {
                CursorOverlayView.State state;
                boolean follow;
                // Only the copy and the flag reset happen under the lock. Drawing runs outside it,
                // so cursor updates are not held up while views redraw.
                synchronized (cursorLock) {
                        state = this.cursorState;
                        follow = this.cursorFollowPending;
                        // The follow request is used once per frame. Clearing cursorFramePending
                        // lets the next cursor update schedule a new frame.
                        this.cursorFollowPending = false;
                        cursorFramePending = false;
                }
                if (previewCursor != null) {
                        // The preview follows the cursor only when a follow was requested and the
                        // cursor is visible.
                        if (follow && state.visible) followCursor(state.x, state.y);
                        previewCursor.setViewport(preview);
                        previewCursor.setState(state);
                }
                ExternalDisplayController display = this.external;
                if (display != null) display.setCursor(state);
        };

        @Override public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                ReceiverPresentation.configureFullscreen(this);
                sizingMode = ReceiverPresentation.sizing(this);
                // The stored preference defaults to "touch" and passes through
                // MouseState.preference before use.
                inputMode = MouseState.preference(
                        getPreferences(MODE_PRIVATE).getString("input-mode", "touch"));
                        // The activity is passed as both context and listener, so receiver events
                        // reach this class.
                        receiver = SessionOwner.attach(this, this);
                        external = new ExternalDisplayController(this, new ExternalDisplayController.Listener() {
                                @Override public void surface(String id, Surface surface, int width, int height, float scale) {
                                        activate(id, surface, width, height, scale);
                                }
                                @Override public void displayChanged(boolean present, String description) {
                                        externalPresent = present; displayDescription = description;
                                        updateDisplay();
                                        // When the external display goes away, output falls back
                                        // to the phone screen.
                                        if (!present) usePhone();
                                }
                                @Override public void lost(String id) {
                                        // Only the loss of the surface currently in use resets
                                        // output. Losing any other external surface is ignored.
                                        if (id.equals(activeSurfaceId)) {
                                                activeSurfaceId = "";
                                                // Output is detached from the lost surface before
                                                // the phone surface takes over.
                                                receiver.setOutputSurface(null);
                                                usePhone();
                                        }
                                }
                        });
                        // Views are built before prepareStartupEntry, whose callback may call
                        // showPage.
                        build();
                        registerModernBack();
                        prepareStartupEntry(savedInstanceState);
        }

        /**
         * The order decides the entry. A saved instance still waiting on the account screen goes
         * back to ACCOUNT. A welcome already seen goes straight to the host list. Otherwise
         * startupEntry stays CHECKING until the background lookup finishes.
         */
        private void prepareStartupEntry(Bundle saved) {
                if (saved != null && saved.getBoolean(STARTUP_ACCOUNT_PENDING)) {
                        startupEntry = StartupEntry.ACCOUNT;
                        return;
                }
                if (getPreferences(MODE_PRIVATE).getBoolean(STARTUP_WELCOME_SEEN, false)) {
                        startupEntry = StartupEntry.OPEN_HOSTS;
                        return;
                }
                // The account lookup runs on ProductAccount.WORKER, off the UI thread. Its result
                // is applied back on the UI thread.
                ProductAccount.WORKER.execute(() -> {
                        StartupEntry next = StartupEntry.WELCOME;
                        try {
                                if (ProductAccount.get(this).identity() != null) {
                                        next = StartupEntry.OPEN_HOSTS;
                                }
                        } catch (ProductAccount.Failure ignored) {
                                next = StartupEntry.OPEN_HOSTS;
                        }
                        StartupEntry result = next;
                        runOnUiThread(() -> {
                                // The lookup can finish after the activity is gone. In that case
                                // the result is dropped.
                                if (isDestroyed() || isFinishing()) return;
                                startupEntry = result;
                                presentStartupEntry();
                        });
                });
        }

        private void presentStartupEntry() {
                // Nothing is shown before onPostResume. That call re-runs this method, so an entry
                // decided earlier is presented then.
                if (!startupResumed) return;
                if (startupEntry == StartupEntry.OPEN_HOSTS) {
                        // The state moves to COMPLETE before the page opens, so the host list is
                        // opened only once.
                        startupEntry = StartupEntry.COMPLETE;
                        showPage("hosts");
                        return;
                }
                // CHECKING, ACCOUNT and COMPLETE show nothing here. The null check keeps a second
                // welcome dialog from stacking on the first.
                if (startupEntry != StartupEntry.WELCOME || startupWelcome != null) return;
                boolean chinese = Locale.getDefault().getLanguage().equals("zh");
                startupWelcome = new AlertDialog.Builder(this)
                        .setTitle(chinese ? "出门在外，也能连上家里或公司的电脑"
                                : "Connect to your home or work computer while away")
                        .setMessage(chinese
                                ? "注册即送 100 MB 跨网副屏流量和 7 天 Pro 体验。"
                                : "Sign up for 100 MB of remote display data and a 7-day Pro trial.")
                        .setPositiveButton(chinese ? "登录或注册" : "Sign in or sign up",
                                (dialog, which) -> completeStartupWelcome(true))
                        .setNegativeButton(chinese ? "取消" : "Cancel",
                                (dialog, which) -> completeStartupWelcome(false))
                        .setOnCancelListener(dialog -> completeStartupWelcome(false))
                        .create();
                startupWelcome.setCanceledOnTouchOutside(false);
                startupWelcome.show();
                // AlertDialog creates its buttons only when the dialog is shown, so these calls
                // must come after show().
                startupWelcome.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                startupWelcome.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        }

        private void completeStartupWelcome(boolean signIn) {
                // Both the buttons and the cancel listener land here. The state check turns any
                // later call into a no-op once the state has moved on.
                if (startupEntry != StartupEntry.WELCOME) return;
                // commit() writes synchronously. A failed write is only logged, and the flow
                // continues as if the welcome was seen.
                if (!getPreferences(MODE_PRIVATE).edit().putBoolean(STARTUP_WELCOME_SEEN, true).commit()) {
                        Log.w("XHDisplay", "Unable to persist startup account welcome");
                }
                if (signIn) {
                        // The state is set before the account activity starts, so
                        // onSaveInstanceState records it. If the activity is recreated meanwhile,
                        // it returns to ACCOUNT instead of showing the welcome again.
                        startupEntry = StartupEntry.ACCOUNT;
                        startActivityForResult(new Intent(this, ProductAccountActivity.class)
                                        .putExtra("startup-sign-in", true),
                                STARTUP_ACCOUNT);
                } else {
                        startupEntry = StartupEntry.OPEN_HOSTS;
                        presentStartupEntry();
                }
        }

        @Override protected void onPostResume() {
                super.onPostResume();
                startupResumed = true;
                presentStartupEntry();
        }

        @Override protected void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                // Only the pending-account state is saved. Every other state is worked out again
                // by prepareStartupEntry.
                outState.putBoolean(STARTUP_ACCOUNT_PENDING, startupEntry == StartupEntry.ACCOUNT);
        }

        private void immersive() {
                ReceiverPresentation.immersive(this);
        }

        @Override public void onWindowFocusChanged(boolean focused) {
                super.onWindowFocusChanged(focused);
                // Immersive mode is reapplied only when no dialog is counted open.
                if (focused && dialogDepth == 0) immersive();
        }

        private GradientDrawable background(int color, int radiusDp) {
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(color); shape.setCornerRadius(dp(radiusDp));
                // Every panel background gets a 1 dp translucent white outline, whatever its fill
                // color.
                shape.setStroke(dp(1), 0x25ffffff);
                return shape;
        }

        private TextView text(String value, int sp, int color) {
                TextView view = new TextView(this); view.setText(value); view.setTextSize(sp);
                view.setTextColor(color); return view;
        }

}
