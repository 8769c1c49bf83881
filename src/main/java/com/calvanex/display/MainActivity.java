/*
 * Runs the receiver's main screen. It shows a remote computer's video on a phone SurfaceView or an
 * external display, forwards touch, mouse, scroll and text input to the ReceiverServer, and builds
 * a floating menu whose pages manage paired computers, display mode, picture fit, audio and
 * dual-computer cowork. The ReceiverServer drives the UI through Listener callbacks such as
 * onStatus, onConnected, onVideoSize and onCursor, and user actions call back into it. The
 * foreground flag, set in onStart and cleared in onStop, gates most work. Generation counters
 * discard stale results from worker threads, PixelCopy callbacks and dialogs.
 */
package com.calvanex.display;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements ReceiverServer.Listener {
        /**
         * Startup flow state. CHECKING holds until prepareStartupEntry decides. WELCOME means the
         * sign-up prompt may be shown. ACCOUNT means the account screen launched from that prompt
         * is open. OPEN_HOSTS means the host list opens on the next resume. COMPLETE means the
         * startup flow is done.
         */
        private enum StartupEntry { CHECKING, WELCOME, ACCOUNT, OPEN_HOSTS, COMPLETE }

        /**
         * Request codes that let onRequestPermissionsResult and onActivityResult tell the
         * microphone prompt, pairing scan, notification prompt and startup account screen apart.
         */
        private static final int MIC_PERMISSION = 52;
        private static final int SCAN_PAIRING = 51;
        /**
         * Preference key that records the notification permission was requested, so
         * enableConnectionNotification asks at most once per install.
         */
        private static final String ASKED_CONNECTION_NOTIFICATIONS =
                        "asked-connection-notifications";
        private static final int CONNECTION_NOTIFICATION_PERMISSION = 7101;
        private static final int STARTUP_ACCOUNT = 7102;
        /**
         * Saved-state key. It is true when the activity is recreated while the startup account
         * screen is open, so prepareStartupEntry goes back to ACCOUNT instead of checking again.
         */
        private static final String STARTUP_ACCOUNT_PENDING = "startup-account-pending";
        /**
         * Preference key written once the welcome dialog is answered either way. When it is
         * present, startup goes straight to the host list.
         */
        private static final String STARTUP_WELCOME_SEEN = "startup-account-welcome-v1";
        /**
         * Status text that coworkConnectionStatus returns for a cowork host that has no route yet.
         */
        private static final String COWORK_CONNECTING = "正在持续连接";
        /**
         * Either "touch" or MOUSE_MODE after passing through MouseState.preference. It decides
         * whether preview touches go to gesture handling or relative-mouse handling.
         */
        private String inputMode = "touch";
        /**
         * Local pan and zoom of the phone preview. applyViewport turns it into scale and
         * translation on the SurfaceView; the computer's own scaling is not affected.
         */
        private final ViewportPolicy viewport = new ViewportPolicy();
        private ReceiverServer receiver;
        private ExternalDisplayController external;
        private AndroidUpdateChecker appUpdates;
        /**
         * Surface of the preview SurfaceView, set by the holder callbacks and cleared when it is
         * destroyed. usePhone routes video here only while it is non-null and valid.
         */
        private Surface phoneSurface;
        /**
         * True while the ExternalDisplayController reports an external display. While it is true,
         * the phone preview is hidden and the touch pad is shown instead.
         */
        private boolean externalPresent;
        /**
         * True between onStart and onStop. Callbacks, delayed runnables and worker results check
         * it before touching the UI or the receiver.
         */
        private boolean foreground;
        /**
         * True between onPostResume and onPause, so startup dialogs and the host list open only
         * while the activity is resumed.
         */
        private boolean startupResumed;
        /**
         * Cleared on each start and each connection change. Until onFirstFrame sets it, the
         * waiting card stays visible and content-margin sampling stays off.
         */
        private boolean firstFrameDisplayed;
        private String lastStatus = "准备接收";
        private String displayDescription = "尚未检测到外接显示器";
        /**
         * Source frame size, kept current by onVideoSize. It is used to scale pad and mouse deltas
         * and to lay out the preview.
         */
        private int videoHeight = 720;
        private VideoSizingMode sizingMode = VideoSizingMode.STRETCH;
        /**
         * Detected visible area of the video inside its frame; FULL means the whole frame is
         * content. Touch coordinates and preview scaling both go through it.
         */
        private VideoContentBounds contentBounds = VideoContentBounds.FULL;
        /**
         * Candidate bounds and a count of how many consecutive samples matched them.
         * updateContentBounds adopts a candidate only once the count reaches three.
         */
        private VideoContentBounds pendingContentBounds = VideoContentBounds.FULL;
        private int contentSamples;
        /**
         * Bumped by resetContentBounds, so PixelCopy callbacks started against older video drop
         * their result.
         */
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
        /**
         * Remembers the host and connection for which the microphone permission prompt was
         * started. A later grant turns the microphone on only if those are unchanged.
         */
        private final MicrophoneConsent microphoneConsent = new MicrophoneConsent();
        /**
         * Slots indexed by gain dB divided by 6, so 0, 6 and 12 dB land in slots 0, 1 and 2.
         */
        private final Button[] audioGainButtons = new Button[3];
        private String lastAudioError = "";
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
        /**
         * Set by onCapabilities when the host offers display-mode switching. Mirror and extend
         * requests are refused while it is false.
         */
        private boolean sideTools;
        private final Handler uiHandler = new Handler(Looper.getMainLooper());
        /**
         * Fires MODE_REQUEST_TIMEOUT_MS after requestMode when no display state has arrived. It
         * unblocks further requests and rebuilds the mode page if that page is open.
         * clearModePending removes it when the host answers.
         */
        private final Runnable modeTimeout = () -> {
                modePending = false;
                mode.setText("显示模式：电脑未在 70 秒内确认，请检查电脑端后重试");
                updateCapabilities();
                if (menuOpen && this.menuPage.equals("mode")) showPage("mode");
        };
        private static final int WHITE = 0xffeef5fd, MUTED = 0xffa5b5c9;
        /**
         * modePending blocks overlapping mode requests. coworkPicker is true while the cowork page
         * owns the menu. coworkJoining is true while a join's entitlement check runs. hostInput is
         * whether the host accepts input.
         */
        private boolean modePending, coworkPicker, coworkJoining, hostInput;
        /**
         * The error-dialog timestamp starts just over 30 seconds in the past. That way the first
         * connection error passes the 30-second throttle in onStatus even right after boot: 0 -
         * (-30001) = 30001 > 30000.
         */
        private long foregroundStartedAt, lastErrorDialogAt = -30_001;
        /**
         * coworkWaitingFor is the host being switched to, or null when nothing is pending.
         * coworkActive is the id the cowork session reports as current, or empty.
         */
        private String lastError = "", menuPage = "home", coworkWaitingFor, coworkActive = "";
        /**
         * Generation of the latest entitlement check. Results from earlier checks are ignored, and
         * onPause and expireCoworkWait bump it to drop an in-flight result.
         */
        private int coworkEntitlementRequest;
        /**
         * Wall-clock expiry of the dual-computer cowork entitlement. A value of 0 or any past time
         * means the cowork switch stays hidden.
         */
        private long coworkUntilMillis;
        private AlertDialog coworkExitDialog;
        /**
         * Ordered map from host id to display label for the two cowork computers. It is non-empty
         * exactly while this screen treats a cowork session as running, and that locks ordinary
         * host actions.
         */
        private final LinkedHashMap<String, String> coworkLabels = new LinkedHashMap<>();
        /**
         * coworkReady holds the ids that currently have a route. coworkRoutes maps each of them to
         * a route label; both are replaced on every cowork state callback.
         */
        private final Set<String> coworkReady = new HashSet<>();
        private final Map<String, String> coworkRoutes = new LinkedHashMap<>();
        private final Runnable coworkWaitTimeout = this::expireCoworkWait;
        /**
         * dialogDepth counts dialogs opened through showDialog and not yet dismissed. While it is
         * non-zero the menu does not auto-hide, focus changes do not reapply immersive mode, and
         * keyboard taps are not armed.
         */
        private int insetLeft, insetTop, insetRight, insetBottom, dialogDepth;
        private boolean keyboardTap;
        private float keyboardTapX, keyboardTapY;
        /**
         * keyboardTapSerial is bumped whenever a tap, dialog or connection change should cancel
         * pending keyboard-focus queries. Each delayed query compares the serial it captured with
         * the current one.
         */
        private long keyboardTapAt, keyboardTapSerial;
        private AlertDialog keyboardDialog, pairingDialog, windowListDialog, ipWaiting, startupWelcome;
        /**
         * Wake buttons on the current host list, each with a supplier that recomputes its
         * availability. updateWaiting refreshes them every second while the host list is open.
         * showPage clears the map because it discards those buttons.
         */
        private final Map<Button, BooleanSupplier> listWakeAvailability =
                new LinkedHashMap<>();
        // Refreshes the waiting screen once a second while the activity is in the foreground.
        private final Runnable wakePresentationTick = new Runnable() {
                @Override public void run() {
                        // The tick chain stops by itself once backgrounded. onStart removes any
                        // queued tick before posting, so only one chain runs at a time.
                        if (!foreground) return;
                        updateWaiting();
                        uiHandler.postDelayed(this, 1000);
                }
        };
        /**
         * Runnable that greys out the window list after WINDOW_LIST_TTL_MS. windowListGeneration
         * is bumped on every close, so clicks on an older list do nothing.
         */
        private Runnable windowListExpiry;
        private long windowListGeneration;
        private boolean windowMovePending;
        /**
         * Window soft-input mode saved by showKeyboard and restored when the keyboard dialog is
         * dismissed.
         */
        private int keyboardPreviousSoftInputMode;
        /**
         * In-flight LAN-IP pairing. The worker thread applies its result only if this field still
         * holds the same object, so clearing it cancels the result.
         */
        private LANIPPairing ipPairing;
        private AlertDialog relayQuotaDialog;
        /**
         * elapsedRealtime deadline up to which relay quota is fetched. It is pushed 30 seconds
         * ahead whenever a metered relay is in use. relayQuotaLoading prevents overlapping
         * fetches.
         */
        private long relayQuotaFollowUntil;
        private boolean relayQuotaLoading, relayQuotaResumed;
        private StartupEntry startupEntry = StartupEntry.CHECKING;
        /**
         * menuTouching is true while a finger is down on the open menu and holds off auto-hide.
         * accountLabelsResumed is true between onResume and onPause.
         */
        private boolean menuTouching, accountLabelsResumed;
        /**
         * Device rows from the product account, used for the registered badge on host cards.
         * accountHostGeneration invalidates fetches that finish after the list has changed.
         */
        private JSONArray accountHostRows;
        private int accountHostGeneration;
        private OnBackInvokedCallback modernBackCallback;
        /**
         * Auto-hide for the menu, posted by resetHide. It checks again when it fires, because a
         * dialog or touch may have started in the meantime.
         */
        private final Runnable hideMenu = () -> {
                if (dialogDepth == 0 && !menuTouching) closeMenu();
        };
        private final Runnable relayQuotaTick = this::refreshRelayQuota;
        private final Runnable automaticUpdateCheck = () -> checkAppUpdate(false);
        /**
         * Guards cursorState, cursorFollowPending and cursorFramePending. These are written by the
         * cursor callbacks and read by cursorFrame.
         */
        private final Object cursorLock = new Object();
        private CursorOverlayView.State cursorState = CursorOverlayView.State.empty();
        /**
         * cursorFollowPending asks the next frame to pan toward the new position.
         * cursorFramePending keeps at most one frame queued until cursorFrame runs.
         */
        private boolean cursorFollowPending, cursorFramePending;
        // Takes the latest cursor state under the lock, then draws it on the preview and the external display.
        private final Runnable cursorFrame = () -> {
                CursorOverlayView.State state;
                boolean follow;
                synchronized (cursorLock) {
                        state = this.cursorState;
                        // Follow is consumed with the state, so the viewport pans once per new
                        // position. Image-only updates never set it.
                        follow = this.cursorFollowPending;
                        this.cursorFollowPending = false;
                        cursorFramePending = false;
                }
                if (previewCursor != null) {
                        if (follow && state.visible) followCursor(state.x, state.y);
                        previewCursor.setViewport(preview);
                        previewCursor.setState(state);
                }
                ExternalDisplayController display = this.external;
                if (display != null) display.setCursor(state);
        };

        /**
         * The receiver and the external display controller are created before build(). build's
         * listeners and its initial showPage and updateCapabilities calls read the receiver.
         */
        @Override public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                ReceiverPresentation.configureFullscreen(this);
                sizingMode = ReceiverPresentation.sizing(this);
                inputMode = MouseState.preference(
                        getPreferences(MODE_PRIVATE).getString(PREF_MODE, "touch"));
                        // Obtains the shared ReceiverServer with this activity as its listener.
                        // onDestroy either finishes or detaches this ownership.
                        receiver = SessionOwner.attach(this, this);
                        external = new ExternalDisplayController(this, new ExternalDisplayController.Listener() {
                                @Override public void surface(String id, Surface surface, int width, int height, float scale) {
                                        activate(id, surface, width, height, scale);
                                }
                                @Override public void displayChanged(boolean present, String description) {
                                        // When the external display goes away, output falls back
                                        // to the phone surface.
                                        externalPresent = present; displayDescription = description;
                                        updateDisplay();
                                        if (!present) usePhone();
                                }
                                @Override public void lost(String id) {
                                        // Output is dropped only if the lost surface is the one in
                                        // use. Losing a stale surface leaves the current output
                                        // alone.
                                        if (id.equals(activeSurfaceId)) {
                                                activeSurfaceId = "";
                                                receiver.setOutputSurface(null);
                                                usePhone();
                                        }
                                }
                        });
                        build();
                        registerModernBack();
                        // Runs last, so the startup dialog and host list use the fully built menu.
                        prepareStartupEntry(savedInstanceState);
        }

        /**
         * Chooses the startup state. A pending account flow from saved state wins, then a seen
         * welcome goes straight to the host list. Otherwise a worker thread checks for a signed-in
         * identity: signed in, or any account failure, goes to the hosts; no identity goes to the
         * welcome. The result is posted to the UI thread, and presentStartupEntry acts on it once
         * the activity has resumed.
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
                                // The activity may have finished while the account lookup ran on
                                // the worker.
                                if (isDestroyed() || isFinishing()) return;
                                startupEntry = result;
                                presentStartupEntry();
                        });
                });
        }

        /**
         * Acts only while resumed. It is called both from onPostResume and when the state changes,
         * so whichever happens last shows the result. OPEN_HOSTS opens the host page once and
         * moves to COMPLETE. WELCOME builds the dialog only if none exists yet.
         */
        private void presentStartupEntry() {
                if (!startupResumed) return;
                if (startupEntry == StartupEntry.OPEN_HOSTS) {
                        startupEntry = StartupEntry.COMPLETE;
                        showPage("hosts");
                        return;
                }
                if (startupEntry != StartupEntry.WELCOME || startupWelcome != null) return;
                // Chinese text is used only for a "zh" default locale; every other locale gets
                // English.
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
                // An outside tap does not dismiss the dialog. The back key cancels it, and the
                // cancel listener routes that to completeStartupWelcome(false).
                startupWelcome.setCanceledOnTouchOutside(false);
                startupWelcome.show();
                // AlertDialog buttons can only be reached after show(), so all-caps is turned off
                // here rather than on the builder.
                startupWelcome.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                startupWelcome.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);
        }

        /**
         * The WELCOME guard turns repeated callbacks, such as a button followed by a cancel, into
         * no-ops after the first. commit() is synchronous, so the seen flag is written before the
         * account screen starts; a failed write is only logged.
         */
        private void completeStartupWelcome(boolean signIn) {
                if (startupEntry != StartupEntry.WELCOME) return;
                if (!getPreferences(MODE_PRIVATE).edit().putBoolean(STARTUP_WELCOME_SEEN, true).commit()) {
                        Log.w("XHDisplay", "Unable to persist startup account welcome");
                }
                if (signIn) {
                        startupEntry = StartupEntry.ACCOUNT;
                        startActivityForResult(new Intent(this, ProductAccountActivity.class)
                                        .putExtra(ProductAccountActivity.EXTRA_STARTUP_SIGN_IN, true),
                                STARTUP_ACCOUNT);
                } else {
                        startupEntry = StartupEntry.OPEN_HOSTS;
                        presentStartupEntry();
                }
        }

        /**
         * Marks the activity resumed and shows any startup step that was waiting for it.
         */
        @Override protected void onPostResume() {
                super.onPostResume();
                startupResumed = true;
                presentStartupEntry();
        }

        @Override protected void onSaveInstanceState(Bundle outState) {
                super.onSaveInstanceState(outState);
                // Only the ACCOUNT state survives recreation. Every other state is derived again
                // from preferences and the account.
                outState.putBoolean(STARTUP_ACCOUNT_PENDING, startupEntry == StartupEntry.ACCOUNT);
        }

        private void immersive() {
                ReceiverPresentation.immersive(this);
        }

        @Override public void onWindowFocusChanged(boolean focused) {
                super.onWindowFocusChanged(focused);
                // Dialogs take focus in their own windows. When focus comes back with no dialog
                // left, immersive mode is applied again.
                if (focused && dialogDepth == 0) immersive();
        }

        /**
         * Rounded rectangle in the given color with a 1dp translucent white stroke, shared by the
         * panel, cards and floating buttons.
         */
        private GradientDrawable background(int color, int radiusDp) {
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(color); shape.setCornerRadius(dp(radiusDp));
                shape.setStroke(dp(1), 0x25ffffff);
                return shape;
        }

        private TextView text(String value, int sp, int color) {
                TextView view = new TextView(this); view.setText(value); view.setTextSize(sp);
                view.setTextColor(color); return view;
        }

    private String activeSurfaceId = "";
    private int videoWidth = 1280;

    /**
     * Builds the whole view tree in code. Z-order follows add order: the stage (preview, secure
     * image, cursor overlay), then the touch pad, the waiting card and the menu panel, then the
     * three floating buttons on top. The final calls leave the menu built but hidden and sync
     * capability and display state.
     */
    private void build() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);

        stage = new FrameLayout(this);
        stage.setBackgroundColor(Color.BLACK);
        root.addView(stage, new FrameLayout.LayoutParams(-1, -1));

        preview = new SurfaceView(this);
        // The preview fills the stage and is centered. Its scale and translation are set later by
        // applyViewport.
        stage.addView(preview, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        preview.setOnTouchListener((v, e) -> previewTouch(e));

        secureImage = new ImageView(this);
        // FIT_XY stretches the secure-login image over the whole stage, matching the normalized
        // coordinates sent on touch.
        secureImage.setScaleType(ImageView.ScaleType.FIT_XY);
        secureImage.setBackgroundColor(Color.BLACK);
        secureImage.setVisibility(View.GONE);
        stage.addView(secureImage, new FrameLayout.LayoutParams(-1, -1));
        secureImage.setOnTouchListener(
                (v, e) -> {
                    // Secure-login frames accept only down, up and cancel, sent as normalized
                    // image positions without contentBounds mapping; moves are not forwarded.
                    if (hostInput && receiver.isSecureLogin()) {
                        // Touch position normalized to 0..1 across the secure image.
                        float x = Math.max(0f, Math.min(1f, e.getX() / Math.max(1, v.getWidth())));
                        float y = Math.max(0f, Math.min(1f, e.getY() / Math.max(1, v.getHeight())));
                        int action = e.getActionMasked();
                        if (action == MotionEvent.ACTION_DOWN) receiver.touch("began", x, y);
                        else if (action == MotionEvent.ACTION_UP) receiver.touch("ended", x, y);
                        else if (action == MotionEvent.ACTION_CANCEL) receiver.touch("cancelled", x, y);
                    }
                    // Every event is consumed, so nothing reaches the preview underneath the
                    // secure image.
                    return true;
                });

        previewCursor = new CursorOverlayView(this);
        stage.addView(previewCursor, new FrameLayout.LayoutParams(-1, -1));

        // applyViewport needs the preview's measured size, so it runs again after each preview
        // layout.
        preview.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> applyViewport());
        preview.getHolder()
                .addCallback(
                        new SurfaceHolder.Callback() {
                            @Override
                            public void surfaceCreated(SurfaceHolder holder) {
                                phoneSurface = holder.getSurface();
                                // A new surface is routed through usePhone. activate swaps the
                                // output and asks for a keyframe only when the active id changes.
                                usePhone();
                            }

                            @Override
                            public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
                                phoneSurface = holder.getSurface();
                                usePhone();
                            }

                            @Override
                            public void surfaceDestroyed(SurfaceHolder holder) {
                                // Cancels gestures and forgets the surface. If the phone was the
                                // active output, the receiver is detached from it so it stops
                                // drawing into a surface that is going away.
                                cancelPreview();
                                phoneSurface = null;
                                if (activeSurfaceId.equals("phone")) {
                                    activeSurfaceId = "";
                                    receiver.setOutputSurface(null);
                                }
                            }
                        });
        stage.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> fitPreview());
        // Preview touches reach the host through contentBounds. Preview-normalized positions
        // become source-normalized ones, so taps land correctly when margins are cropped.
        previewGestures =
                new GestureTouchController(
                        preview,
                        new GestureTouchController.Input() {
                            @Override
                            public void touch(String phase, float x, float y) {
                                if (hostInput && receiver.isConnected()) {
                                    receiver.touch(phase, contentBounds.sourceX(x), contentBounds.sourceY(y));
                                }
                            }

                            @Override
                            public void scroll(float x, float y, float dx, float dy) {
                                if (hostInput && receiver.isConnected()) {
                                    // Deltas are fractions of the visible content. Dividing by the
                                    // visible fraction and multiplying by the frame size gives
                                    // source pixels. Example: dx 0.1 on content 0.5 of a 1280-wide
                                    // frame gives 0.1 * 1280 / 0.5 = 256.
                                    receiver.scroll(
                                            contentBounds.sourceX(x),
                                            contentBounds.sourceY(y),
                                            dx * videoWidth / contentBounds.widthFraction(),
                                            dy * videoHeight / contentBounds.heightFraction());
                                }
                            }

                            @Override
                            public boolean localViewportPannable() {
                                // Lets the gesture controller pan locally instead of scrolling the
                                // host only while the viewport has room to pan.
                                return viewport.canPan();
                            }

                            @Override
                            public void pan(float dx, float dy) {
                                viewport.pan(dx, dy);
                                applyViewport();
                            }

                            @Override
                            public void zoom(float factor) {
                                zoomPreview(factor);
                            }
                        },
                        true);

        // The touch pad is shown while an external display is present. Its coordinates map to the
        // whole frame, so they are sent without contentBounds.
        pad =
                new TouchPadView(
                        this,
                        new TouchPadView.Input() {
                            @Override
                            public void touch(String phase, float x, float y) {
                                if (hostInput && receiver.isConnected()) receiver.touch(phase, x, y);
                            }

                            @Override
                            public void scroll(float x, float y, float dx, float dy) {
                                if (hostInput && receiver.isConnected()) {
                                    receiver.scroll(x, y, dx * videoWidth, dy * videoHeight);
                                }
                            }
                        });
        // The listener only watches for keyboard taps and returns false, so TouchPadView still
        // handles the event.
        pad.setOnTouchListener(
                (v, e) -> {
                    observeKeyboardTap(e);
                    return false;
                });
        root.addView(pad, new FrameLayout.LayoutParams(-1, -1));
        pad.setVisibility(View.GONE);

        // Relative mouse deltas are scaled to video pixels before they are sent to the host.
        MouseState.Sink mouseOutput = (action, x, y, dx, dy) ->
                receiver.pointer(action, x, y, dx * videoWidth, dy * videoHeight);
        // Pointer actions other than scroll and cancel also pan the preview toward the pointer
        // when following applies.
        previewMouse = new RelativeMouseController(preview, (action, x, y, dx, dy) -> {
            mouseOutput.pointer(action, x, y, dx, dy);
            if (!action.equals("scroll") && !action.equals("cancel")) followCursor(x, y);
        });
        // A pinch in mouse mode zooms the local preview, as in touch mode.
        previewMouse.setZoom(factor -> zoomPreview(factor));
        // The pad uses the raw mouse sink, so no viewport following happens on the
        // external-display path.
        padMouse = new RelativeMouseController(pad, mouseOutput);
        pad.setMouseController(padMouse);

        status = text("正在启动接收服务…", 16, WHITE);
        address = text("TCP 9000", 14, MUTED);
        displayInfo = text("", 14, MUTED);
        capability = text("", 13, MUTED);
        mode = text("显示模式：等待电脑状态", 14, WHITE);
        mirror = new Button(this);
        extend = new Button(this);
        keyboard = new Button(this);

        fit = new Button(this);

        waiting = new LinearLayout(this);
        waiting.setOrientation(LinearLayout.VERTICAL);
        waiting.setGravity(Gravity.CENTER);
        waiting.setPadding(dp(12), dp(12), dp(12), dp(12));
        waiting.setBackgroundColor(Color.TRANSPARENT);
        waitingLogo = new WaitingLogoView(this);
        waiting.addView(waitingLogo, new LinearLayout.LayoutParams(dp(132), dp(132)));

        waitingTitle = text("等待电脑连接", 21, WHITE);
        waitingTitle.setGravity(Gravity.CENTER);
        waitingTitle.setMaxLines(2);
        waitingTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        waiting.addView(waitingTitle);
        waitingDetail = text("扫码添加电脑 · 自动选择连接方式", 13, MUTED);
        waitingDetail.setGravity(Gravity.CENTER);
        waitingDetail.setMaxLines(3);
        waitingDetail.setPadding(0, dp(12), 0, 0);
        waiting.addView(waitingDetail);
        waitingWake = new Button(this);
        waitingWake.setText("兼容唤醒电脑");
        waitingWake.setAllCaps(false);
        waitingWake.setTextColor(WHITE);
        waitingWake.setBackgroundTintList(ColorStateList.valueOf(0xff1675e8));
        waiting.addView(waitingWake, new LinearLayout.LayoutParams(-1, dp(54)));
        waitingWakeStatus = text("", 12, MUTED);
        waitingWakeStatus.setGravity(Gravity.CENTER);
        waitingWakeStatus.setMaxLines(4);
        waiting.addView(waitingWakeStatus);
        // Sends a wake only while the receiver still reports that the connection needs attention
        // and that the selected host can be woken; otherwise it just refreshes the card. Any
        // exception shows the hint to pair on the same network and save a wake configuration.
        waitingWake.setOnClickListener(v -> {
            try {
                if (receiver.wakeNeedsAttention(SystemClock.elapsedRealtime()) && receiver.canWakeSelectedHost()) {
                    receiver.wakeSelectedHost();
                }
                updateWaiting();
            } catch (Exception error) {
                remoteError("请先在同一 Wi-Fi 完成这台电脑的局域网配对和连接，保存有效唤醒配置。");
            }
        });
        FrameLayout.LayoutParams waitingParams =
                new FrameLayout.LayoutParams(dp(300), -2, Gravity.CENTER);
        waitingParams.setMargins(dp(24), dp(20), dp(24), dp(20));
        root.addView(waiting, waitingParams);

        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Clickable, so taps on empty panel space do not fall through to the preview.
        panel.setClickable(true);
        panel.setPadding(dp(12), dp(8), dp(12), dp(12));
        panel.setBackground(background(0xe6212c3b, 24));
        panel.setElevation(dp(12));
        panel.setVisibility(View.GONE);
        root.addView(panel);

        LinearLayout menuBar = new LinearLayout(this);
        menuBar.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(menuBar, new LinearLayout.LayoutParams(-1, dp(48)));
        TextView back = text("‹", 32, WHITE);
        back.setGravity(Gravity.CENTER);
        menuBar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        back.setContentDescription("返回或收起菜单");
        back.setOnClickListener(
                v -> {
                    // On home or the cowork page the arrow closes the menu; on other pages it
                    // returns to home.
                    if (menuPage.equals("home") || menuPage.equals("cowork")) closeMenu();
                    else showPage("home");
                });
        menuTitle = text("副屏助手", 18, WHITE);
        menuBar.addView(menuTitle, new LinearLayout.LayoutParams(0, -2, 1));
        menuScroll = new ScrollView(this);
        menuScroll.setFillViewport(false);
        panel.addView(menuScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        panelBody = new LinearLayout(this);
        panelBody.setOrientation(LinearLayout.VERTICAL);
        menuScroll.addView(panelBody);

        floating = new Icon(this, "menu");
        floating.setContentDescription("打开副屏助手菜单");
        floating.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        floating.setFocusable(true);
        floating.setBackground(background(0xcc253b51, 28));
        floating.setElevation(dp(10));
        // The gravity here is replaced by layoutTools, which positions the buttons from insets.
        root.addView(floating, new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        floating.setOnClickListener(
                v -> {
                    if (menuOpen) closeMenu();
                    else showPage("home");
                });

        floatingKeyboard = new Icon(this, "keyboard");
        floatingKeyboard.setContentDescription("打开或关闭键盘");
        floatingKeyboard.setBackground(background(0xcc253b51, 28));
        floatingKeyboard.setElevation(dp(10));
        root.addView(floatingKeyboard, new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        floatingKeyboard.setOnClickListener(
                v -> {
                    // The keyboard button toggles the dialog. Dismissing it runs the showDialog
                    // cleanup that clears keyboardDialog.
                    if (keyboardDialog != null) {
                        keyboardDialog.dismiss();
                    } else {
                        showKeyboard();
                    }
                });

        floatingSwitch = new Icon(this, "display");
        floatingSwitch.setContentDescription("切换电脑");
        floatingSwitch.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        floatingSwitch.setFocusable(true);
        floatingSwitch.setBackground(background(0xcc253b51, 28));
        floatingSwitch.setElevation(dp(10));
        floatingSwitch.setVisibility(View.GONE);
        root.addView(floatingSwitch, new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.RIGHT | Gravity.TOP));
        floatingSwitch.setOnClickListener(
                v -> {
                    // Entitlement and receiver support are checked again on click, because the
                    // button's visibility may be stale.
                    if (!mayOpenCoworkPicker()) return;
                    openCoworkChooser();
                });

        root.setOnApplyWindowInsetsListener(
                (v, insets) -> {
                    // Stable insets, widened by the display cutout where one exists.
                    insetLeft = insets.getStableInsetLeft();
                    insetTop = insets.getStableInsetTop();
                    insetRight = insets.getStableInsetRight();
                    insetBottom = insets.getStableInsetBottom();
                    // Display cutout insets exist from API 28. Each side keeps the larger of the
                    // stable inset and the cutout's safe inset.
                    if (Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                        insetLeft = Math.max(insetLeft, insets.getDisplayCutout().getSafeInsetLeft());
                        insetTop = Math.max(insetTop, insets.getDisplayCutout().getSafeInsetTop());
                        insetRight = Math.max(insetRight, insets.getDisplayCutout().getSafeInsetRight());
                        insetBottom = Math.max(insetBottom, insets.getDisplayCutout().getSafeInsetBottom());
                    }
                    layoutTools();
                    return insets;
                });
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> layoutTools());
        // Asks for insets right away, so the tool positions are computed before the first user
        // interaction.
        root.requestApplyInsets();
        // Builds the home page once to set menu fields and then hides it, so startup begins with
        // the menu closed.
        showPage("home");closeMenu();
        updateCapabilities();
        updateDisplay();
    }

    /**
     * Places the waiting card, floating buttons and menu panel from the current root size and
     * insets. It runs from layout and inset listeners, so each block calls setLayoutParams only
     * when a value changed; this avoids asking for layout again on every pass.
     */
    private void layoutTools() {
        // Nothing can be placed before the root's first layout.
        if (root.getWidth() == 0) return;
        if (waiting != null) {
            FrameLayout.LayoutParams waitingParams = (FrameLayout.LayoutParams) waiting.getLayoutParams();
            // Card width is the free width minus 48dp, clamped to 180–320dp. Example: a 360dp-wide
            // screen with no insets gives 360 - 48 = 312dp.
            int waitingWidth = Math.min(dp(320), Math.max(dp(180), root.getWidth() - insetLeft - insetRight - dp(48)));
            if (waitingParams.width != waitingWidth) {
                waitingParams.width = waitingWidth;
                waiting.setLayoutParams(waitingParams);
            }
        }

        FrameLayout.LayoutParams button = (FrameLayout.LayoutParams) floating.getLayoutParams();
        int right = dp(12) + insetRight;
        if (button.rightMargin != right) {
            button.rightMargin = right;
            floating.setLayoutParams(button);
        }

        FrameLayout.LayoutParams keyboardButton =
                (FrameLayout.LayoutParams) floatingKeyboard.getLayoutParams();
        // Below the keyboard button, 60dp is reserved for itself, or 120dp when the cowork switch
        // is also shown under it.
        int bottomReserve = floatingSwitch.getVisibility() == View.VISIBLE ? dp(60 + 60) : dp(60);
        // The keyboard button sits 34dp below the vertical center, moved up to keep the reserve
        // and never above the top inset plus 8dp. Example: root 800px at density 1 with no insets
        // gives min(800 - 60, 400 + 34) = 434.
        int keyboardTop =
                Math.max(
                        dp(8) + insetTop,
                        Math.min(root.getHeight() - insetBottom - bottomReserve, root.getHeight() / 2 + dp(34)));
        if (keyboardButton.rightMargin != right
                || keyboardButton.topMargin != keyboardTop
                || keyboardButton.gravity != (Gravity.RIGHT | Gravity.TOP)) {
            keyboardButton.rightMargin = right;
            keyboardButton.topMargin = keyboardTop;
            keyboardButton.gravity = Gravity.RIGHT | Gravity.TOP;
            floatingKeyboard.setLayoutParams(keyboardButton);
        }

        FrameLayout.LayoutParams switchButton =
                (FrameLayout.LayoutParams) floatingSwitch.getLayoutParams();
        // The cowork switch sits one 60dp slot below the keyboard button.
        int switchTop = keyboardTop + dp(60);
        if (switchButton.rightMargin != right || switchButton.topMargin != switchTop) {
            switchButton.rightMargin = right;
            switchButton.topMargin = switchTop;
            floatingSwitch.setLayoutParams(switchButton);
        }

        // The panel is 180–330dp wide and at most 350dp tall, centered vertically in the space
        // inside the insets, and 76dp from the right to clear the floating buttons. Example: 400dp
        // of height with no insets gives maxMenuHeight 376, height 350 and top 12 + (376 - 350) /
        // 2 = 25dp.
        int maxMenuHeight = Math.max(dp(120), root.getHeight() - insetTop - insetBottom - dp(24));
        int panelWidth = Math.min(dp(330), Math.max(dp(180), root.getWidth() - insetLeft - insetRight - dp(88)));
        int panelHeight = Math.min(dp(350), maxMenuHeight);
        int panelRight = dp(76) + insetRight;
        int panelTop = insetTop + dp(12) + ((maxMenuHeight - panelHeight) / 2);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        if (params.width != panelWidth
                || params.height != panelHeight
                || params.gravity != (Gravity.RIGHT | Gravity.TOP)
                || params.rightMargin != panelRight
                || params.topMargin != panelTop
                || params.leftMargin != 0
                || params.bottomMargin != 0) {
            // Fresh params also reset any left and bottom margins to zero, which the change check
            // requires.
            FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(panelWidth, panelHeight, Gravity.RIGHT | Gravity.TOP);
            panelParams.rightMargin = panelRight;
            panelParams.topMargin = panelTop;
            panel.setLayoutParams(panelParams);
        }
    }

    /**
     * Restarts the 6-second auto-hide after a menu interaction. Nothing is scheduled while
     * backgrounded, closed, inside a dialog or during a touch.
     */
    private void resetHide() {
        uiHandler.removeCallbacks(hideMenu);
        if (foreground && menuOpen && dialogDepth == 0 && !menuTouching) {
            uiHandler.postDelayed(hideMenu, 6000);
        }
    }

    /**
     * Closing ends the cowork picker and drops account labels, hides the panel and shows the
     * keyboard button again. updateCoworkButton may bring back the switch, which is hidden only
     * while the menu is open.
     */
    private void closeMenu() {
        coworkPicker = false;
        clearAccountHostLabels();
        menuOpen = false;
        panel.setVisibility(View.GONE);
        if (floatingKeyboard != null) {
            floatingKeyboard.setVisibility(View.VISIBLE);
        }
        updateCoworkButton();
        uiHandler.removeCallbacks(hideMenu);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (menuOpen) {
            // While a finger is down the open menu must not auto-hide.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                menuTouching = true;
                uiHandler.removeCallbacks(hideMenu);
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP
                    || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                menuTouching = false;
                resetHide();
            }
        }
        // Events are always passed on; this override only tracks menu touches.
        return super.dispatchTouchEvent(e);
    }

    /**
     * Rebuilds the panel for the named page and opens the menu. Pages other than hosts drop the
     * cowork picker flag and account labels, and the cowork page sets the flag again. The mode
     * page lists mirror and extend and the input choices; the fit page lists each sizing mode with
     * the current one ticked. Any unknown name builds the home grid.
     */
    private void showPage(String page){
        if(!page.equals("hosts")){coworkPicker=false;clearAccountHostLabels();}
        // Wake buttons from the previous page are about to be removed, so their availability
        // suppliers go too.
        listWakeAvailability.clear();menuPage=page;menuOpen=true;updateCoworkButton();
        if(floatingKeyboard!=null) floatingKeyboard.setVisibility(View.GONE);
        panel.setVisibility(View.VISIBLE);panelBody.removeAllViews();menuScroll.scrollTo(0,0);
        menuTitle.setText(page.equals("mode")?"显示模式":page.equals("fit")?"画面适配":page.equals("hosts")?"电脑列表":page.equals("cowork")?"切换电脑":page.equals("audio")?"音视频":"副屏助手");
        // Account badges for the host list are fetched only while resumed; otherwise the list is
        // built without them.
        if(page.equals("hosts")){if(accountLabelsResumed)refreshAccountHostLabels();buildHostList();}
        else if(page.equals("cowork")){coworkPicker=true;buildCoworkChooser();}
        else if(page.equals("audio")) buildAudioPage();
        else if(page.equals("more")){LinearLayout actions=new LinearLayout(this);panelBody.addView(actions);button(actions,"连接诊断",this::diagnostics);}
        else if(page.equals("mode")){TextView head=text(mode.getText().toString(),13,MUTED);head.setPadding(dp(8),dp(8),dp(8),dp(12));panelBody.addView(head);LinearLayout choices=new LinearLayout(this);panelBody.addView(choices);mirror=button(choices,"镜像",()->requestMode("mirror"));extend=button(choices,"扩展",()->requestMode("extend"));TextView hint=text("当前："+(inputMode.equals(MOUSE_MODE)?"鼠标方式":"触摸方式")+"\n"+(receiver.hasMouseInput()?"触摸轻点定位、单指滑动滚动、长按拖动；鼠标相对移动、轻点左键、长按拖动、双指滚动":"鼠标方式不可用：电脑尚未声明兼容鼠标输入能力；请连接或更新电脑助手"),13,MUTED);panelBody.addView(hint);LinearLayout methods=new LinearLayout(this);panelBody.addView(methods);inputChoice(methods,"touch","触摸方式",true);inputChoice(methods,MOUSE_MODE,"鼠标方式",receiver.hasMouseInput());updateCapabilities();}
        else if(page.equals("fit")){TextView current=text("当前："+sizingMode.label+"\n"+sizingMode.description+"\n\n触摸操作：放大或裁切时，单指移视野；双指同向滑动滚动电脑；双指捏合缩放。",13,MUTED);current.setPadding(dp(8),dp(8),dp(8),dp(16));panelBody.addView(current);for(VideoSizingMode option:VideoSizingMode.values()){LinearLayout row=new LinearLayout(this);panelBody.addView(row);Button choice=button(row,(option==sizingMode?"✓ ":"")+option.label,()->setFit(option));choice.setSelected(option==sizingMode);choice.setBackgroundTintList(ColorStateList.valueOf(option==sizingMode?0xff1675e8:0xff30465e));}}
        else{
            // Home page: 3x3 grid of menu tiles
            String[] titles={"电脑列表","显示模式","窗口","音视频","画面适配","连接信息","帮助","更多","账号"};
            // Three rows of three tiles, indexed i * 3 + j. An index past the titles is filled
            // with an empty spacer to keep the row's weights even.
            for(int i=0;i<3;i++){LinearLayout row=new LinearLayout(this);panelBody.addView(row,new LinearLayout.LayoutParams(-1,dp(112)));for(int j=0;j<3;j++){int index=i*3+j;if(index>=titles.length){row.addView(new View(this),new LinearLayout.LayoutParams(0,-1,1f));continue;}
                // Maps each title to an icon kind. Titles with no mapping fall back to the help
                // glyph drawn by Icon.
                String title=titles[index];String icon=title.equals("账号")?"account":title.equals("音视频")?"speaker":(title.equals("电脑列表")||title.equals("显示模式")||title.equals("窗口"))?"display":title.equals("画面适配")?"fit":title.equals("键盘")?"keyboard":title.equals("连接信息")?"info":title.equals("诊断")?"diagnostics":"help";
                LinearLayout cell=new LinearLayout(this);cell.setOrientation(LinearLayout.VERTICAL);cell.setGravity(Gravity.CENTER);cell.setBackground(background(0x243f536d,16));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-1,1f);lp.setMargins(dp(3),dp(3),dp(3),dp(3));row.addView(cell,lp);
                cell.addView(new Icon(this,icon),new LinearLayout.LayoutParams(dp(38),dp(38)));TextView label=text(title,13,WHITE);label.setGravity(Gravity.CENTER);label.setMaxLines(2);cell.addView(label,new LinearLayout.LayoutParams(-1,dp(40)));
                cell.setContentDescription(title);boolean enabled=!title.equals("键盘")||(receiver.isConnected()&&hostInput);cell.setEnabled(enabled);cell.setAlpha(enabled?1f:0.4f);
                // Each tile restarts the auto-hide before acting. A title matching no case runs
                // diagnostics.
                cell.setOnClickListener(v->{resetHide();switch(title){case "电脑列表":showPage("hosts");break;case "显示模式":showPage("mode");break;case "窗口":windowActions();break;case "音视频":showPage("audio");break;case "画面适配":showPage("fit");break;case "连接信息":connectionInfo();break;case "帮助":help();break;case "更多":showPage("more");break;case "账号":openProductAccount();break;case "键盘":showKeyboard();break;default:diagnostics();}});}}
        }
        // Every page ends with a banner slot tagged with the page name.
        panelBody.addView(new HiddenBannerSlot(this,"android.menu."+menuPage));
        // Opening or rebuilding a page counts as interaction for auto-hide.
        resetHide();
    }

    private void openProductAccount(){
        // The menu is closed first, so it is not left open behind the account screen.
        closeMenu();
        startActivity(new Intent(this,ProductAccountActivity.class));
    }

    /**
     * Builds the audio controls and keeps them in fields, so onAudioState can update them in place
     * through updateAudioPage while this page is open.
     */
    private void buildAudioPage(){
        AudioSessionPolicy.State state = receiver.audioState();
        audioStatusLabel = text(state.message,13,MUTED);
        audioStatusLabel.setPadding(dp(4),dp(6),dp(4),dp(12));
        panelBody.addView(audioStatusLabel);
        LinearLayout tiles = new LinearLayout(this);
        panelBody.addView(tiles,new LinearLayout.LayoutParams(-1,dp(112)));
        audioSpeakerTile = audioTile(tiles,"speaker",true);
        audioMicrophoneTile = audioTile(tiles,"microphone",false);
        audioVolumeLabel = text("播放音量 "+receiver.audioVolume()+"%",14,WHITE);
        audioVolumeLabel.setPadding(dp(4),dp(16),0,dp(4));
        panelBody.addView(audioVolumeLabel);
        audioVolumeSlider = new SeekBar(this);
        audioVolumeSlider.setMax(100);
        audioVolumeSlider.setProgress(receiver.audioVolume());
        audioVolumeSlider.setContentDescription("手机播放音量");
        panelBody.addView(audioVolumeSlider,new LinearLayout.LayoutParams(-1,dp(42)));
        audioVolumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // Only user drags reach the receiver. updateAudioPage's programmatic setProgress is
            // not sent back as a change.
            public void onProgressChanged(SeekBar bar,int value,boolean fromUser){if(fromUser){receiver.setAudioVolume(value);audioVolumeLabel.setText("播放音量 "+value+"%");}}
            // Keep the menu open while the slider is being dragged
            public void onStartTrackingTouch(SeekBar bar){menuTouching=true;uiHandler.removeCallbacks(hideMenu);}
            public void onStopTrackingTouch(SeekBar bar){menuTouching=false;resetHide();}
        });
        audioGainLabel = text("",14,WHITE);
        audioGainLabel.setPadding(dp(4),dp(12),0,dp(8));
        panelBody.addView(audioGainLabel);
        LinearLayout gains = new LinearLayout(this);
        panelBody.addView(gains);
        int[] dbValues = {0,6,12};
        // db / 6 selects slots 0, 1 and 2, and each button captures its own dB value for the
        // receiver call.
        for(int db:dbValues){audioGainButtons[db/6]=button(gains,db==0?"正常":db==6?"增强":"强增强",()->receiver.setAudioGainDb(db));}
        LinearLayout modes = new LinearLayout(this);
        panelBody.addView(modes);
        // A failure to toggle exclusive playback is shown through the throttled audio error
        // dialog.
        audioExclusiveButton = button(modes,"仅手机播放",()->{try{receiver.toggleExclusivePlayback();}catch(Exception e){onAudioError(e.getMessage());}});
        audioExclusiveLabel = text("",12,MUTED);
        audioExclusiveLabel.setPadding(dp(4),dp(8),dp(4),dp(10));
        panelBody.addView(audioExclusiveLabel);
        LinearLayout controls = new LinearLayout(this);
        panelBody.addView(controls);
        button(controls,"重试音频",()->receiver.retryAudio());
        // Cancels any pending microphone consent before turning both speaker and microphone off,
        // so a late permission grant does not reopen the microphone.
        button(controls,"全部关闭",()->{microphoneConsent.cancel();receiver.setAudioEnabled(false,false);});
        TextView help=text("麦克风仅在助手前台且连接已配对电脑时采集。电脑通话软件请选择 OpenDisplay iPad Mic（Mac）或 CABLE Output（Windows）。同时开麦时，请用手机音量键调节通话音量。",12,MUTED);
        help.setPadding(dp(4),dp(12),dp(4),dp(6));panelBody.addView(help);
        // Fills in the labels and selection state right away instead of waiting for the next audio
        // callback.
        updateAudioPage(state,receiver.audioVolume());
    }

    private View audioTile(LinearLayout row,String kind,boolean speaker){
        LinearLayout tile = new LinearLayout(this);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setPadding(dp(6),dp(8),dp(6),dp(6));
        tile.setClickable(true);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-1,1f);params.setMargins(dp(3),0,dp(3),0);
        row.addView(tile,params);
        tile.addView(new Icon(this,kind),new LinearLayout.LayoutParams(dp(36),dp(36)));
        TextView label = text("",14,WHITE);
        label.setGravity(Gravity.CENTER);label.setMaxLines(2);
        tile.addView(label,new LinearLayout.LayoutParams(-1,dp(48)));
        if(speaker){
            audioSpeakerLabel=label;
            // Toggles from the receiver's wanted state rather than the actual state, so a speaker
            // still starting can be turned off.
            tile.setOnClickListener(v->{try{receiver.setSpeakerEnabled(!receiver.audioState().wantedSpeaker);}catch(Exception e){onAudioError(e.getMessage());}resetHide();});
        }else{
            audioMicrophoneLabel=label;
            tile.setOnClickListener(v->{toggleMicrophone();resetHide();});
        }
        return tile;
    }

    /**
     * Turns the microphone off when it is wanted and permitted. Otherwise it requests RECORD_AUDIO
     * if that is missing and leaves the enabling to onRequestPermissionsResult, or enables it
     * directly when the permission is already held.
     */
    private void toggleMicrophone(){
        AudioSessionPolicy.State state=receiver.audioState();
        if(state.wantedMicrophone&&state.permission){
            microphoneConsent.cancel();
            try{receiver.setMicrophoneEnabled(false);}catch(Exception e){onAudioError(e.getMessage());}
            return;
        }
        if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){
            // Remember which host/connection asked, so the grant only applies to it
            microphoneConsent.begin(state.host,receiver.audioConsentConnection());
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},MIC_PERMISSION);
            return;
        }
        try{receiver.setMicrophoneEnabled(true);}catch(Exception e){onAudioError(e.getMessage());}
    }

    /**
     * Starts the background connection notification after the first frame. On API 33+ without
     * POST_NOTIFICATIONS, it asks at most once per install and then waits for the permission
     * result to start it.
     */
    private void enableConnectionNotification(){
        if(!foreground||!receiver.canStartConnectionNotification())return;
        if(android.os.Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                !=PackageManager.PERMISSION_GRANTED){
            if(!getPreferences(MODE_PRIVATE).getBoolean(ASKED_CONNECTION_NOTIFICATIONS,false)){
                // 只询问一次
                getPreferences(MODE_PRIVATE).edit().putBoolean(ASKED_CONNECTION_NOTIFICATIONS,true).apply();
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}
                        ,CONNECTION_NOTIFICATION_PERMISSION);
            }
            return;
        }
        receiver.startConnectionNotification();
    }

    /**
     * The notification branch starts the notification on a grant only if still in the foreground,
     * and shows a hint on a denial; an empty result, such as an interrupted prompt, does neither.
     * The microphone branch refreshes the receiver's permission state first, then checks the
     * consent against the current host and connection before turning the microphone on.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[]permissions,int[] results){
        super.onRequestPermissionsResult(requestCode,permissions,results);
        if(requestCode==CONNECTION_NOTIFICATION_PERMISSION){
            if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED){
                if(foreground) receiver.startConnectionNotification();
            }
            else if(foreground&&results.length>0)
                Toast.makeText(this,
                        "如需长时间后台连接，可在系统设置中允许副屏通知。",
                        Toast.LENGTH_LONG).show();
            return;
        }
        if(requestCode!=MIC_PERMISSION)return;
        receiver.refreshAudioPermission();
        boolean granted=results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED;
        boolean valid=microphoneConsent.complete(receiver.audioHost(),
                receiver.audioConsentConnection(),foreground,granted);
        if(!granted){onAudioError("没有麦克风权限，手机喇叭仍可使用。需要时可在系统设置中允许麦克风，再重新开启。");return;}
        if(valid){
            try{receiver.setMicrophoneEnabled(true);}catch(Exception e){onAudioError(e.getMessage());}
        }else Toast.makeText(this,"连接已变化，请在音视频中重新开启麦克风",Toast.LENGTH_LONG).show();
    }

    @Override public void onAudioState(AudioSessionPolicy.State state,int volume){
        if(!foreground)return;
        // While the microphone is active, the volume keys control the voice-call stream, matching
        // the in-app hint about call volume.
        setVolumeControlStream(state.microphone?AudioManager.STREAM_VOICE_CALL:AudioManager.STREAM_MUSIC);
        // The audio page is updated only while it is open; its views are rebuilt from scratch the
        // next time it opens.
        if(!menuOpen||!menuPage.equals("audio"))return;
        updateAudioPage(state,volume);
    }

    /**
     * The same audio error is shown at most once per 30 seconds. Cowork waits give up after 15
     * seconds. Entitlement expiry is checked at least once a day.
     */
    private static final long AUDIO_ERROR_MIN_INTERVAL_MS = 30_000;
    private static final long COWORK_WAIT_TIMEOUT_MS = 15_000;
    private static final long COWORK_REFRESH_CEILING_MS = 86_400_000L;
    /**
     * Applies the stored expiry again. Once the time has passed, setCoworkEntitlement takes its
     * teardown branch.
     */
    private final Runnable coworkExpiry = () -> setCoworkEntitlement(this.coworkUntilMillis);
    /**
     * Starts one interval in the past, so the throttle never blocks the first error.
     */
    private long lastAudioErrorAt = -30001L;

    /**
     * Reflects audio state in the tiles, gain buttons, exclusive-playback control, status and
     * volume. Tiles stay enabled while their feature is wanted, so it can still be turned off
     * after the host drops support. The exclusive control is enabled only when available and
     * either the speaker is wanted or exclusive playback is already wanted or active.
     */
    private void updateAudioPage(AudioSessionPolicy.State state, int volumePercent) {
        // Returns when the audio page has never been built, so callbacks before then do nothing.
        if (audioSpeakerTile == null || audioMicrophoneTile == null) return;
        boolean speakerEnabled = state.wantedSpeaker || (state.available && state.speakerSupported);
        boolean microphoneEnabled = state.wantedMicrophone
                || (state.available && state.microphoneSupported && state.microphoneReady);
        audioSpeakerTile.setEnabled(speakerEnabled);
        audioMicrophoneTile.setEnabled(microphoneEnabled);
        audioSpeakerTile.setAlpha(speakerEnabled ? 1f : .45f);
        audioMicrophoneTile.setAlpha(microphoneEnabled ? 1f : .45f);
        audioSpeakerTile.setBackground(background(state.wantedSpeaker ? 0xFF1675E8 : 0x243F536D, 16));
        audioMicrophoneTile.setBackground(background(state.wantedMicrophone ? 0xFF1675E8 : 0x243F536D, 16));
        String speakerStatus = state.speaker ? "\u2713 \u5df2\u5f00\u542f"
                : state.wantedSpeaker ? (state.paused ? "\u5df2\u6682\u505c" : "\u6b63\u5728\u5f00\u542f")
                : "\u70b9\u51fb\u5f00\u542f";
        audioSpeakerLabel.setText("\u624b\u673a\u5587\u53ed\n" + speakerStatus);
        String microphoneStatus;
        if (state.microphone) {
            microphoneStatus = "\u2713 \u5df2\u5f00\u542f";
        } else if (state.wantedMicrophone) {
            if (!state.permission) microphoneStatus = "\u9700\u8981\u6388\u6743";
            else if (!state.paused) microphoneStatus = "\u6b63\u5728\u5f00\u542f";
            else microphoneStatus = "\u5df2\u6682\u505c";
        } else {
            microphoneStatus = !state.microphoneReady && state.available
                    ? "\u7535\u8111\u9a71\u52a8\u5f85\u914d\u7f6e" : "\u70b9\u51fb\u5f00\u542f";
        }
        audioMicrophoneLabel.setText("\u624b\u673a\u9ea6\u514b\u98ce\n" + microphoneStatus);
        audioSpeakerTile.setContentDescription(audioSpeakerLabel.getText());
        audioMicrophoneTile.setContentDescription(audioMicrophoneLabel.getText());
        if (audioGainLabel != null) audioGainLabel.setText("\u97f3\u91cf\u589e\u5f3a");
        // Each gain level adds 6 dB
        for (int level = 0; level < audioGainButtons.length; level++) {
            Button button = audioGainButtons[level];
            if (button == null) continue;
            // A button is selected when the receiver's gain equals its slot times 6 dB.
            boolean selected = receiver.audioGainDb() == level * 6;
            String name = level == 0 ? "\u6b63\u5e38" : level == 1 ? "\u589e\u5f3a" : "\u5f3a\u589e\u5f3a";
            button.setText((selected ? "\u2713 " : "") + name);
            button.setSelected(selected);
            button.setContentDescription(name + (selected ? "\uff0c\u5df2\u9009\u62e9" : "\uff0c\u672a\u9009\u62e9"));
            button.setBackgroundTintList(ColorStateList.valueOf(selected ? 0xFF1675E8 : 0xFF30465E));
        }
        if (audioExclusiveButton != null) {
            boolean exclusiveEnabled = receiver.exclusiveAvailable()
                    && (state.wantedSpeaker || receiver.exclusiveWanted() || receiver.exclusiveActual());
            audioExclusiveButton.setEnabled(exclusiveEnabled);
            audioExclusiveButton.setAlpha(exclusiveEnabled ? 1f : .45f);
            audioExclusiveButton.setText("\u4ec5\u624b\u673a\u64ad\u653e\n"
                    + (receiver.exclusiveActual() ? "\u2713 \u7535\u8111\u5df2\u9759\u97f3"
                    : receiver.exclusiveWanted() ? "\u7b49\u5f85\u7535\u8111\u786e\u8ba4"
                    : "\u5f00\u542f\u540e\u7535\u8111\u9759\u97f3"));
            audioExclusiveLabel.setText(receiver.exclusiveActual()
                    ? "\u7535\u8111\u4fdd\u6301\u9759\u97f3\uff1b\u5207\u540e\u53f0\u3001\u65ad\u7ebf\u6216\u5173\u95ed\u624b\u673a\u5587\u53ed\u4e5f\u4e0d\u6062\u590d\u3002\u5173\u95ed\u201c\u4ec5\u624b\u673a\u64ad\u653e\u201d\u6216\u9000\u51fa\u7535\u8111\u52a9\u624b\u540e\u6062\u590d\u3002"
                    : receiver.exclusiveMessage().replace("iPad", "\u624b\u673a"));
        }
        audioStatusLabel.setText(!state.connected
                ? "\u8fde\u63a5\u7535\u8111\u540e\u53ef\u5f00\u542f\u58f0\u97f3\u548c\u9ea6\u514b\u98ce"
                : !state.available ? "\u6b63\u5728\u786e\u8ba4\u7535\u8111\u97f3\u9891\u80fd\u529b" : state.message);
        audioVolumeLabel.setText("\u64ad\u653e\u97f3\u91cf " + volumePercent + "%");
        // setProgress runs only on a real change, so it does not disturb a drag in progress.
        if (audioVolumeSlider.getProgress() != volumePercent) audioVolumeSlider.setProgress(volumePercent);
    }

    /**
     * Ignores empty messages and repeats of the last message within 30 seconds; a different
     * message shows at once. Only shown in the foreground.
     */
    @Override public void onAudioError(String message) {
        if (!foreground || message == null || message.isEmpty()) return;
        long now = SystemClock.elapsedRealtime();
        if (message.equals(lastAudioError) && now - lastAudioErrorAt < AUDIO_ERROR_MIN_INTERVAL_MS) return;
        lastAudioError = message;
        lastAudioErrorAt = now;
        showDialog("android.dialog.01", new AlertDialog.Builder(this)
                .setTitle("\u97f3\u9891\u63d0\u793a")
                .setMessage(message)
                .setPositiveButton("\u77e5\u9053\u4e86", null));
    }

    /**
     * True when the receiver is running or connected and the host is the selected computer, or the
     * remote id linked to the selected local host. Connect buttons are disabled for it, and
     * connectComputer skips it.
     */
    private boolean connectionBusyFor(String hostId) {
        if (!receiver.isRunning() && !receiver.isConnected()) return false;
        String selected = receiver.selectedHostId();
        return receiver.isComputerSelected(hostId)
                || (selected != null && hostId.equals(receiver.linkedRemoteIdForLocal(selected)));
    }

    /**
     * Finds the host whose id matches the receiver's active cowork host; returns null when none
     * does.
     */
    private JSONObject activeCoworkComputer(Collection<JSONObject> hosts) {
        String activeHost = receiver.activeCoworkHostId();
        for (JSONObject host : hosts) if (host.optString("host").equals(activeHost)) return host;
        return null;
    }

    /**
     * Needs both an unexpired entitlement on the wall clock and receiver support for cowork.
     */
    private boolean mayOpenCoworkPicker() {
        return coworkUntilMillis > System.currentTimeMillis() && receiver.canUseCowork();
    }

    private void updateCoworkButton() {
        if (floatingSwitch == null) return;
        // Hidden while the menu is open. The layout pass follows because the keyboard button's
        // reserve depends on this visibility.
        boolean show = !menuOpen && mayOpenCoworkPicker();
        floatingSwitch.setVisibility(show ? View.VISIBLE : View.GONE);
        layoutTools();
    }

    /**
     * Stores the expiry and schedules coworkExpiry for that moment, capped at one day; each firing
     * reschedules from the remaining time. Example: 3 days left gives a check after 1 day, then
     * again after 1 day. At or past expiry it tears down any session and closes a cowork picker.
     */
    private void setCoworkEntitlement(long untilMillis) {
        coworkUntilMillis = untilMillis;
        uiHandler.removeCallbacks(coworkExpiry);
        long wait = untilMillis - System.currentTimeMillis();
        if (wait > 0) uiHandler.postDelayed(coworkExpiry, Math.min(wait, COWORK_REFRESH_CEILING_MS));
        updateCoworkButton();
        if (wait <= 0 && !coworkLabels.isEmpty()) stopCoworkUI();
        if (wait <= 0 && coworkPicker && menuOpen
                && ("hosts".equals(menuPage) || "cowork".equals(menuPage))) closeMenu();
    }

    /**
     * Each call takes a new generation, and only the latest result reaches onDone, and only in the
     * foreground. A signed-out account maps to 0 (no entitlement), and any other failure maps to
     * -1 (unknown). Callers can therefore tell "none" from "could not check".
     */
    private void checkCoworkEntitlement(LongConsumer onDone) {
        int generation = ++coworkEntitlementRequest;
        ProductAccount.WORKER.execute(() -> {
            final long untilMillis;
            try {
                untilMillis = ProductAccount.get(this).dualCoworkUntilMillis();
            } catch (ProductAccount.Failure e) {
                long signedOut = e.problem == ProductAccount.Problem.SIGNED_OUT ? 0 : -1;
                runOnUiThread(() -> {
                    if (generation == coworkEntitlementRequest && foreground) onDone.accept(signedOut);
                });
                return;
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (generation == coworkEntitlementRequest && foreground) onDone.accept(-1);
                });
                return;
            }
            runOnUiThread(() -> {
                if (generation == coworkEntitlementRequest && foreground) onDone.accept(untilMillis);
            });
        });
    }

    private void refreshCoworkEntitlement() {
        checkCoworkEntitlement(until -> {
            // An unknown result (-1) keeps the current entitlement instead of hiding the switch.
            if (until >= 0) setCoworkEntitlement(until);
        });
    }

    /**
     * Cancels in-progress preview, pad and keyboard input, so nothing meant for the old computer
     * goes on during the switch. The waiting card shows until the target's frame arrives or the
     * 15-second timeout fires.
     */
    private void showCoworkWait(String hostId) {
        cancelPreview();
        pad.cancel();
        receiver.cancelKeyboardFocus();
        coworkWaitingFor = hostId;
        uiHandler.removeCallbacks(coworkWaitTimeout);
        uiHandler.postDelayed(coworkWaitTimeout, COWORK_WAIT_TIMEOUT_MS);
        updateWaiting();
        Log.i("XHCowork", "waiting-logo=shown");
    }

    private void clearCoworkWait() {
        // No-op when nothing is pending, so repeated calls do not redraw the waiting card.
        if (coworkWaitingFor == null) return;
        coworkWaitingFor = null;
        uiHandler.removeCallbacks(coworkWaitTimeout);
        updateWaiting();
    }

    private void expireCoworkWait() {
        // If the target became active before the timeout, nothing expires.
        if (coworkWaitingFor == null || coworkWaitingFor.equals(coworkActive)) return;
        // Bumping the generation drops the still-running entitlement result, so a late answer
        // cannot start the join.
        if (coworkJoining) {
            coworkJoining = false;
            coworkEntitlementRequest++;
        }
        clearCoworkWait();
        Toast.makeText(this, coworkLabels.isEmpty() ? "\u8fd9\u6b21\u672a\u80fd\u52a0\u5165\u534f\u540c\uff0c\u8bf7\u91cd\u8bd5"
                        : "\u53ef\u7ee7\u7eed\u4f7f\u7528\u5f53\u524d\u7535\u8111\uff0c\u5728\u5207\u6362\u7a97\u53e3\u67e5\u770b\u53e6\u4e00\u53f0\u7684\u8fde\u63a5\u8fdb\u5ea6",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts a join from the cowork picker. It shows the wait screen and closes the menu, then
     * checks the entitlement again. Only a valid entitlement with cowork still allowed goes on to
     * openCoworkComputer; otherwise the wait is cleared with a toast.
     */
    private void joinCoworkComputer(String hostId) {
        if (coworkJoining || !coworkPicker || !mayOpenCoworkPicker()) return;
        coworkJoining = true;
        showCoworkWait(hostId);
        closeMenu();
        checkCoworkEntitlement(until -> {
            coworkJoining = false;
            // Ignored if the wait was cleared or moved to another host while the check ran.
            if (!hostId.equals(coworkWaitingFor)) return;
            if (until < 0) {
                clearCoworkWait();
                Toast.makeText(this, "\u6682\u65f6\u65e0\u6cd5\u786e\u8ba4\u534f\u540c\u6743\u76ca\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
            } else {
                setCoworkEntitlement(until);
                if (!mayOpenCoworkPicker()) {
                    clearCoworkWait();
                    Toast.makeText(this, "\u9700\u8981\u6709\u6548\u7684\u53cc\u673a\u534f\u540c\u8ba2\u9605\u548c\u5df2\u8fde\u63a5\u7684\u7535\u8111",
                            Toast.LENGTH_SHORT).show();
                } else {
                    openCoworkComputer(hostId);
                }
            }
        });
    }

    /**
     * Starts a two-computer session from the current active host to hostId. It does nothing,
     * except clearing the wait, when there is no active host, when the target is already active,
     * or when the target is not in the cowork list. Labels are built from just this pair, and the
     * listener keeps ready hosts and routes current on the UI thread.
     */
    private void openCoworkComputer(String hostId) {
        List<JSONObject> hosts = receiver.coworkHosts();
        JSONObject activeHost = activeCoworkComputer(hosts);
        if (activeHost == null || hostId.equals(receiver.activeCoworkHostId())) {
            clearCoworkWait();
            return;
        }
        for (JSONObject targetHost : hosts) {
            if (!hostId.equals(targetHost.optString("host"))) continue;
            String activeId = activeHost.optString("host");
            coworkLabels.clear();
            List<JSONObject> pairHosts = Arrays.asList(activeHost, targetHost);
            coworkLabels.put(activeId, coworkLabel(activeHost, pairHosts));
            coworkLabels.put(hostId, coworkLabel(targetHost, pairHosts));
            coworkActive = activeId;
            coworkReady.clear();
            coworkRoutes.clear();
            receiver.startCowork(activeId, hostId, new ReceiverServer.CoworkListener() {
                @Override public void state(String active, java.util.Map<String, String> routes) {
                    runOnUiThread(() -> {
                        // A host that was ready but has lost its route cannot be switched to, so
                        // the wait for it ends.
                        if (coworkWaitingFor != null && coworkReady.contains(coworkWaitingFor)
                                && !routes.containsKey(coworkWaitingFor)) clearCoworkWait();
                        coworkActive = active;
                        coworkReady.clear();
                        coworkReady.addAll(routes.keySet());
                        coworkRoutes.clear();
                        coworkRoutes.putAll(routes);
                        updateCoworkButton();
                        if (menuOpen && "cowork".equals(menuPage)) openCoworkChooser();
                        else if (menuOpen && "hosts".equals(menuPage)) {
                            // Rebuilds the host list but keeps its scroll position. The scroll is
                            // posted so it runs after the new rows are laid out.
                            int menuScrollY = menuScroll.getScrollY();
                            listWakeAvailability.clear();
                            panelBody.removeAllViews();
                            buildHostList();
                            menuScroll.post(() -> menuScroll.scrollTo(0, menuScrollY));
                        }
                    });
                }

                @Override public void failed(String message) {
                    runOnUiThread(() -> {
                        // Any session failure tears down the cowork state on this screen and shows
                        // the receiver's message.
                        stopCoworkUI();
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                    });
                }
            });
            return;
        }
        clearCoworkWait();
    }

    /**
     * Name followed by a short id, used where a name alone could be ambiguous.
     */
    private static String computerListLabel(JSONObject host) {
        return host.optString("name") + " \u00b7 "
                + ComputerListPolicy.shortId(host.optString("host"));
    }

    /**
     * Adds the short id only when another candidate has the same name but a different id. Example:
     * two hosts named "Office" each get "Office · " plus their own short id; a unique name stays
     * as is.
     */
    private static String coworkLabel(JSONObject host, List<JSONObject> candidates) {
        String name = host.optString("name");
        String id = host.optString("host");
        for (JSONObject candidate : candidates) {
            if (!id.equals(candidate.optString("host"))
                    && name.equals(candidate.optString("name"))) return computerListLabel(host);
        }
        return name;
    }

    private void stopCoworkUI() {
        clearCoworkWait();
        receiver.stopCowork();
        coworkLabels.clear();
        coworkReady.clear();
        coworkRoutes.clear();
        coworkActive = "";
        updateCoworkButton();
    }

    /**
     * Builds a two-line row with a smaller muted subtitle. The span starts at title.length() + 1
     * to skip the newline. Background and opacity are chosen by matching the subtitle text.
     * Non-clickable rows are disabled and not focusable.
     */
    private void coworkRow(String title, String subtitle, boolean clickable, Runnable action) {
        SpannableString display = new SpannableString(title + "\n" + subtitle);
        int subtitleStart = title.length() + 1;
        display.setSpan(new RelativeSizeSpan(0.82f), subtitleStart, display.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        display.setSpan(new ForegroundColorSpan(MUTED), subtitleStart, display.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView row = text("", 16, WHITE);
        row.setText(display);
        row.setPadding(dp(16), dp(13), dp(16), dp(13));
        row.setMinHeight(dp(64));
        row.setBackground(background(subtitle.startsWith("\u5f53\u524d\u7535\u8111") ? 0xFF284963 : 0xFF253B51, 12));
        row.setAlpha(subtitle.equals("\u6b63\u5728\u6301\u7eed\u8fde\u63a5") ? .65f : 1f);
        row.setContentDescription(title + "\uff0c" + subtitle);
        if (clickable) row.setOnClickListener(v -> action.run());
        row.setEnabled(clickable);
        row.setFocusable(clickable);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, dp(6), 0, dp(6));
        panelBody.addView(row, params);
    }

    private void openCoworkChooser() {
        if (mayOpenCoworkPicker()) showPage("cowork");
    }

    /**
     * While a session runs, it lists each cowork host, clickable only if not active and already
     * routed, plus a row to end cowork. Otherwise it lists the active host as a plain row, then
     * every other cowork host as a join row, or an empty-state note.
     */
    private void buildCoworkChooser() {
        if (!coworkLabels.isEmpty()) {
            for (Map.Entry<String, String> entry : coworkLabels.entrySet()) {
                String hostId = entry.getKey();
                boolean active = hostId.equals(coworkActive);
                boolean connected = coworkReady.contains(hostId);
                coworkRow(entry.getValue(), coworkConnectionStatus(hostId), !active && connected, () -> {
                    showCoworkWait(hostId);
                    closeMenu();
                    receiver.switchCowork(hostId);
                });
            }
            coworkRow("\u7ed3\u675f\u53cc\u673a\u534f\u540c", "\u8fd4\u56de\u5355\u673a\u8fde\u63a5", true, () -> {
                stopCoworkUI();
                showPage("hosts");
            });
            resetHide();
            return;
        }
        List<JSONObject> hosts = receiver.coworkHosts();
        JSONObject active = activeCoworkComputer(hosts);
        if (active != null) coworkRow(coworkLabel(active, hosts), "\u5f53\u524d\u7535\u8111", false, () -> {});
        boolean added = false;
        for (JSONObject host : hosts) {
            String hostId = host.optString("host");
            if (hostId.equals(receiver.activeCoworkHostId())) continue;
            added = true;
            coworkRow(coworkLabel(host, hosts), "\u52a0\u5165\u534f\u540c", true, () -> joinCoworkComputer(hostId));
        }
        if (!added) panelBody.addView(text("\u6682\u65e0\u5176\u4ed6\u53ef\u52a0\u5165\u7684\u5df2\u914d\u5bf9\u7535\u8111", 14, MUTED));
        resetHide();
    }

    /**
     * Ordinary host actions are locked while a join is being checked or a cowork session is shown.
     */
    private boolean ordinaryHostActionsLocked() {
        return coworkJoining || !coworkLabels.isEmpty();
    }

    // Host list buttons are disabled and ignore clicks while cowork is joining or active.
    private Button hostListAction(LinearLayout row, String text, Runnable action) {
        Button button = button(row, text, () -> {
            if (!ordinaryHostActionsLocked()) action.run();
        });
        // Disabled in the locked state, and the click is checked again in case the lock started
        // after the button was built.
        button.setEnabled(!ordinaryHostActionsLocked());
        return button;
    }

    /**
     * A local host qualifies when live, pending or linked to a remote id. A remote host qualifies
     * only when remote use is allowed and it is both authorized and holds a credential. Unknown
     * ids are never eligible.
     */
    private boolean eligibleHost(String hostId, boolean local) {
        if (local) {
            for (JSONObject host : receiver.localHosts()) {
                if (hostId.equals(host.optString("host"))) {
                    return host.optBoolean("live")
                            || host.optBoolean("pending")
                            || receiver.remoteIdForLocal(hostId) != null;
                }
            }
        } else if (receiver.remoteAllowed()) {
            for (RemoteHostStore.Host host : receiver.remoteHosts()) {
                if (hostId.equals(host.id)) return host.authorized && host.hasCredential;
            }
        }
        return false;
    }

    /**
     * Connects unless a connection for this host is already running. The menu closes only when a
     * connect was issued. Failures show a rescan hint for local hosts and a re-pair hint for
     * remote ones.
     */
    private void connectComputer(String hostId, boolean local) {
        try {
            if (!connectionBusyFor(hostId)) {
                if (local) receiver.connectLocalHost(hostId);
                else receiver.connectHost(hostId);
                closeMenu();
                if (!local) updateCapabilities();
            }
        } catch (Exception error) {
            remoteError(local ? "请重新扫描电脑的配对二维码。" : "无法连接这台电脑，请重新配对后再试。");
        }
    }

    /**
     * Outside cowork, a tap checks eligibility again and connects. Inside cowork, it offers to end
     * the session. The button is enabled only for eligible, non-busy hosts, and in the locked
     * state only when the receiver offers an exit session.
     */
    private void hostConnectButton(LinearLayout row, String hostId, boolean local,
                                   String name, boolean eligible) {
        button(row, "连接", () -> {
            if (!ordinaryHostActionsLocked()) {
                if (eligibleHost(hostId, local)) connectComputer(hostId, local);
                return;
            }
            confirmCoworkExit(hostId, local, name);
        }).setEnabled(eligible && !connectionBusyFor(hostId)
                && (!ordinaryHostActionsLocked()
                || receiver.coworkExitSession() != null));
    }

    /**
     * Offers to end cowork and connect to one ordinary host. It refuses when not resumed, when the
     * host list is not showing, while joining, when a dialog is already up, or when the host is
     * part of the session. The session and link are captured under the receiver's monitor, and the
     * confirm button checks all of them again, including that neither changed, before connecting.
     */
    private void confirmCoworkExit(String hostId, boolean local, String name) {
        if (!foreground || !accountLabelsResumed) return;
        if (!menuOpen || !"hosts".equals(menuPage)
                || coworkJoining || (coworkExitDialog != null
                && coworkExitDialog.isShowing())) return;
        final Object session;
        final String linked;
        synchronized (receiver) {
            session = receiver.coworkExitSession();
            linked = local ? receiver.linkedRemoteIdForLocal(hostId) : null;
            if (session == null || coworkIdForRow(hostId, linked) != null
                    || !eligibleHost(hostId, local)) return;
        }
        coworkExitDialog = showDialog("android.dialog.cowork-exit", new AlertDialog.Builder(this)
                .setTitle("结束双机协同？")
                .setMessage("确认后会断开当前协同的两台电脑，只连接「"
                        + name + "」。")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出协同并连接", (dialog, which) -> {
                    if (dialog != coworkExitDialog || !foreground
                            || !accountLabelsResumed || !menuOpen
                            || !"hosts".equals(menuPage) || coworkJoining) return;
                    synchronized (receiver) {
                        String currentLinked = local
                                ? receiver.linkedRemoteIdForLocal(hostId) : null;
                        // Abort if the cowork session or the row's link changed since the dialog opened.
                        if (session != receiver.coworkExitSession()
                                || !Objects.equals(linked, currentLinked)
                                || coworkIdForRow(hostId, currentLinked) != null
                                || !eligibleHost(hostId, local)) return;
                        connectComputer(hostId, local);
                        // The cowork UI is torn down only if connecting actually ended the exit
                        // session.
                        if (receiver.coworkExitSession() == null) stopCoworkUI();
                    }
                }));
    }

    /**
     * Returns the cowork id a list row belongs to: the row's own id, its linked remote id, or a
     * cowork id whose linked remote equals either. Returns null when the row is not part of the
     * session.
     */
    private String coworkIdForRow(String hostId, String linkedId) {
        if (coworkLabels.containsKey(hostId)) return hostId;
        if (coworkLabels.containsKey(linkedId)) return linkedId;
        for (String id : coworkLabels.keySet()) {
            String linked = receiver.linkedRemoteIdForLocal(id);
            if (id.equals(linkedId) || (linked != null
                    && (linked.equals(linkedId) || linked.equals(hostId)))) return id;
        }
        return null;
    }

    /**
     * A null id means the row is outside the session. An id with no route is still connecting.
     * Otherwise the text is the role, current or connected, followed by the route label.
     */
    private String coworkConnectionStatus(String hostId) {
        if (hostId == null) return "未加入协同";
        String route = coworkRoutes.get(hostId);
        if (route == null) return COWORK_CONNECTING;
        return (hostId.equals(coworkActive)
                ? "当前电脑" : "已连接")
                + " · " + route;
    }

    /**
     * Lists local and remote computers as cards with connect, wake and manage actions, then the
     * add and advanced buttons. During cowork, member rows show only their cowork status and no
     * actions, and other rows keep locked buttons.
     */
    private void buildHostList() {
        panelBody.addView(text("我的电脑", 16, WHITE));
        boolean coworkLocked = ordinaryHostActionsLocked();

        if (receiver.selectedHostId() != null) {
            LinearLayout primary = new LinearLayout(this);
            panelBody.addView(primary);
            hostListAction(primary, "断开连接", () -> {
                receiver.disconnectByUser();
                showPage("hosts");
            });
        }

        panelBody.addView(text(coworkLocked
                ? "协同进行中，请在切换电脑窗口操作。"
                : "扫码添加电脑，点击后自动选择连接方式。局域网免费；连续7天未使用需重新扫码。", 13, MUTED));

        // Remote hosts are listed only when remote use is allowed; linkedRemote collects ids
        // already shown through a local row, so they are not listed twice.
        List<RemoteHostStore.Host> publicHosts =
                receiver.remoteAllowed() ? receiver.remoteHosts() : Collections.emptyList();
        Set<String> linkedRemote = new HashSet<>();
        // Local entries that link to the same remote id collapse into one row.
        LinkedHashMap<String, JSONObject> lanHosts = new LinkedHashMap<>();
        for (JSONObject item : receiver.localHosts()) {
            String local = item.optString("host");
            String remote = receiver.linkedRemoteIdForLocal(local);
            String key = remote == null ? "lan:" + local : "remote:" + remote;
            JSONObject old = lanHosts.get(key);
            if (old == null) {
                lanHosts.put(key, item);
                continue;
            }
            boolean newReady = item.optBoolean("live")
                    || item.optBoolean("pending");
            boolean oldReady = old.optBoolean("live")
                    || old.optBoolean("pending");
            // When two local entries share a key, ComputerListPolicy.prefer decides from
            // readiness, last successful use and id which one stays.
            if (ComputerListPolicy.prefer(
                    newReady, item.optLong("lastSuccessfulUse"),
                    local, oldReady,
                    old.optLong("lastSuccessfulUse"), old.optString("host"))) {
                lanHosts.put(key, item);
            }
        }
        int count = 0;
        for (JSONObject item : lanHosts.values()) {
            String host = item.optString("host");
            String remoteId = receiver.linkedRemoteIdForLocal(host);
            RemoteHostStore.Host credential = null;
            if (remoteId != null) {
                linkedRemote.add(remoteId);
                for (RemoteHostStore.Host remoteHost : publicHosts) {
                    if (remoteId.equals(remoteHost.id)) { credential = remoteHost; break; }
                }
            }
            String coworkId = coworkIdForRow(host, remoteId);
            // During cowork, the "selected" mark follows the active cowork host instead of the
            // receiver's selection.
            boolean selected = coworkLocked
                    ? coworkId != null && coworkId.equals(coworkActive)
                    : receiver.isComputerSelected(host);
            // The OS comes from the linked remote credential when there is one, otherwise from the
            // local entry.
            String name = computerOS(credential == null
                    ? item.optString("os") : credential.os);
            boolean linked = receiver.remoteIdForLocal(host) != null;
            boolean ready = item.optBoolean("live")
                    || item.optBoolean("pending") || linked;
            String detail = computerListLabel(item);
            String status = coworkLocked
                    ? coworkConnectionStatus(coworkId)
                    : selected ? selectedComputerStatus()
                    : !ready ? "请重新扫码"
                    : linked ? "已完成跨网准备 · 点击连接"
                    : "仅局域网 · 点击连接";
            LinearLayout card = computerCard(detail, name, selected, status);
            // Pending entries get no account-registered badge.
            if (!item.optBoolean("pending")) accountHostBadge(card, host);
            // Cowork members are counted but get no action buttons.
            if (coworkLocked && coworkId != null) { count++; continue; }

            LinearLayout primary = new LinearLayout(this);
            card.addView(primary);
            hostConnectButton(primary, host, true, computerListLabel(item), ready);
            Button wake = hostListAction(primary, "兼容唤醒", () -> {
                try {
                    if (!receiver.canOfferWakeLocalHost(host)) { updateWaiting(); return; }
                    receiver.wakeLocalHost(host);
                    closeMenu();
                    Toast.makeText(this, "正在尝试局域网唤醒…", Toast.LENGTH_SHORT).show();
                } catch (Exception error) {
                    remoteError("请先在同一局域网连接一次这台电脑，保存有效唤醒配置。");
                }
            });
            // Initial wake state. The supplier recorded below lets updateWaiting refresh it each
            // second while the list is open.
            setListWakeState(wake, !coworkLocked && receiver.canOfferWakeLocalHost(host));
            listWakeAvailability.put(wake, () ->
                    !ordinaryHostActionsLocked()
                            && receiver.canOfferWakeLocalHost(host));
            hostListAction(primary, "管理", () -> manageLocalHost(host, item.optString("name")));
            count++;
        }

        for (RemoteHostStore.Host host : publicHosts) {
            // Remote hosts already shown through a linked local row are skipped.
            if (linkedRemote.contains(host.id)) continue;
            String coworkId = coworkIdForRow(host.id, null);
            boolean selected = coworkLocked
                    ? coworkId != null && coworkId.equals(coworkActive)
                    : receiver.isComputerSelected(host.id);
            boolean ready = host.authorized && host.hasCredential;
            LinearLayout item = computerCard(host.name + " · "
                            + ComputerListPolicy.shortId(host.id),
                    computerOS(host.os), selected,
                    coworkLocked
                            ? coworkConnectionStatus(coworkId)
                            : selected ? selectedComputerStatus()
                            : ready ? "已完成跨网准备 · 点击连接"
                            : "尚未完成跨网准备 · 请扫描电脑二维码");
            if (ready) accountHostBadge(item, host.id);
            if (coworkLocked && coworkId != null) { count++; continue; }
            LinearLayout primary = new LinearLayout(this);
            item.addView(primary);
            hostConnectButton(primary, host.id, false,
                    host.name + " · " + ComputerListPolicy.shortId(host.id), ready);
            Button wake = hostListAction(primary, "兼容唤醒", () -> {
                try {
                    if (!receiver.canOfferWakeRemoteHost(host.id)) {
                        updateWaiting();
                        return;
                    }
                    receiver.wakeRemoteHost(host.id);
                    closeMenu();
                    Toast.makeText(this, "正在尝试局域网唤醒…", Toast.LENGTH_SHORT).show();
                } catch (Exception error) {
                    remoteError("请先在同一局域网连接一次这台电脑，保存有效唤醒配置。");
                }
            });
            setListWakeState(wake, !coworkLocked && receiver.canOfferWakeRemoteHost(host.id));
            listWakeAvailability.put(wake, () ->
                    !ordinaryHostActionsLocked()
                            && receiver.canOfferWakeRemoteHost(host.id));
            // Adds a note when this remote host cannot be woken from here.
            if (!coworkLocked && !receiver.canWakeRemoteHost(host.id)) {
                item.addView(text("局域网唤醒仅限电脑所在的 Wi-Fi/以太网，并需保存有效唤醒配置。", 12, MUTED));
            }
            hostListAction(primary, "管理", () -> manageHost(host));
            count++;
        }
        // count covers both local and remote rows, including cowork members, so the empty note
        // appears only when no row was added.
        if (count == 0) {
            panelBody.addView(text("还没有配对电脑，请扫描自己电脑显示的配对二维码。", 14, MUTED));
        }

        LinearLayout pairing = new LinearLayout(this);
        panelBody.addView(pairing);
        Button more = hostListAction(pairing, "添加电脑", this::addComputer);
        // The layout params exist only after button() adds the view, so the height is changed in
        // place here.
        more.getLayoutParams().height = dp(64);
        more.setPadding(dp(4), dp(4), dp(4), dp(4));
        pairing.setGravity(Gravity.CENTER_VERTICAL);
        if (receiver.remoteAllowed()) {
            Button advanced = hostListAction(pairing, "高级管理", this::advancedComputerManagement);
            advanced.getLayoutParams().height = dp(64);
            advanced.setPadding(dp(4), dp(4), dp(4), dp(4));
        }
    }
    /**
     * Maps the stored OS value to a display name; anything else, including empty, becomes the
     * generic computer label.
     */
    private String computerOS(String value) {
        if ("windows".equals(value)) return "Windows";
        if ("macos".equals(value)) return "Mac";
        return "电脑";
    }
    /**
     * Adds a card to panelBody with a title, marked when selected, and an "OS · status" line.
     * Callers append their own buttons to it.
     */
    private LinearLayout computerCard(String name, String os, boolean selected, String status) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(8), dp(10), dp(8), dp(8));
        card.setBackground(background(0x243f536d, 14));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.bottomMargin = dp(8);
        panelBody.addView(card, layout);
        TextView title = text(name + (selected ? " · 已选择" : ""), 15, WHITE);
        title.setMaxLines(2);
        card.addView(title);
        TextView description = text(os + " · " + status, 12, MUTED);
        description.setPadding(0, dp(4), 0, dp(6));
        card.addView(description);
        return card;
    }
    /**
     * Forgetting needs two confirmations. On success the host list is rebuilt, and a failure shows
     * an error instead.
     */
    private void manageLocalHost(String host, String name) {
        showDialog("android.dialog.02", new AlertDialog.Builder(this)
            .setTitle(name).setMessage("配对已保存在这台手机。忘记后需要重新扫码添加。")
            .setNegativeButton("关闭", null)
            .setPositiveButton("忘记电脑", (dialog, which) -> showDialog("android.dialog.03", new AlertDialog.Builder(this)
                    .setTitle("忘记这台电脑？").setMessage("将删除这台手机保存的配对信息，之后需要重新配对。")
                    .setNegativeButton("取消", null).setPositiveButton("忘记", (d, w) -> {
                        try { receiver.forgetLocalHost(host); showPage("hosts"); }
                        catch (Exception error) { remoteError("未能删除配对信息。"); }
                    }))));
    }
    private void advancedComputerManagement() {
        String body = "配对维护：" + receiver.remoteStatus();
        showDialog("android.dialog.04", new AlertDialog.Builder(this).setTitle("高级管理").setMessage(body)
            .setNegativeButton("关闭", null)
            .setPositiveButton("重新准备配对", (dialog, which) -> {
                receiver.prepareRemoteCurrent();
                showPage("hosts");
            }));
    }


    private void manageHost(RemoteHostStore.Host host) {
        if (!receiver.remoteAllowed()) return;
        showDialog("android.dialog.05", new AlertDialog.Builder(this)
                .setTitle(host.name)
                .setMessage(host.hasCredential
                        ? "配对已保存在这台手机，外出后可从电脑列表直接连接。"
                        : "请在电脑旁连接并完成跨网准备，或扫描电脑的配对二维码。")
                .setNegativeButton("关闭", null)
                .setPositiveButton("忘记电脑", (dialog, which) -> showDialog("android.dialog.06", new AlertDialog.Builder(this)
                        .setTitle("忘记这台电脑？")
                        .setMessage("将删除这台手机保存的配对信息，之后需要重新配对。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("忘记", (confirm, second) -> {
                            // Rebuilds the list only if the menu is still open, since the dialogs
                            // may outlast it.
                            try { receiver.forgetHost(host.id); if (menuOpen) showPage("hosts"); }
                            catch (Exception failure) { remoteError("未能删除配对信息，请重试。"); }
                        }))));
    }

    private void remoteError(String message) {
        showDialog("android.dialog.07", new AlertDialog.Builder(this)
                .setTitle("电脑连接")
                .setMessage(message)
                .setPositiveButton("知道了", null));
    }

    private void scanPairing() {
        // Scanning adds hosts, so it is blocked while cowork is locked.
        if (ordinaryHostActionsLocked()) return;
        closeMenu();
        startActivityForResult(new Intent(this, PairingScannerActivity.class), SCAN_PAIRING);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Any result from the startup account screen, signed in or not, moves startup on to the
        // host list.
        if (request == STARTUP_ACCOUNT && startupEntry == StartupEntry.ACCOUNT) {
            startupEntry = StartupEntry.OPEN_HOSTS;
            presentStartupEntry();
        }
        if (request == SCAN_PAIRING && result == RESULT_OK && data != null) {
            confirmPairing(data.getStringExtra("pairingCode"));
        }
    }

    /**
     * Handles a scanned code by prefix. "XHPAIR1." is a unified pairing, parsed with the current
     * time. "XHLAN1." is a local pairing, validated before the confirmation. Anything else is
     * treated as a remote relay invitation, but only when remote use is allowed. Each kind is
     * stored only after the user confirms.
     */
    private void confirmPairing(String value) {
        if (value != null && value.startsWith("XHPAIR1.")) {
            try {
                UnifiedPairing pairing = UnifiedPairing.parse(value, System.currentTimeMillis());
                // Secure-login pairings get a longer message about the encrypted login screen.
                String detail = pairing.secureLogin
                        ? "确认二维码来自自己的电脑。首次添加会建立信任；以后在列表点击这台电脑，自动选择可用连接方式。连续7天未使用需要重新扫码。\n\n同时配对这台Windows的加密登录画面，可在手机手动输入Windows密码。助手不保存Windows密码。"
                        : "确认二维码来自自己的电脑。首次添加会建立信任；以后在列表点击这台电脑，自动选择可用连接方式。连续7天未使用需要重新扫码。";
                showDialog("android.dialog.08", new AlertDialog.Builder(this)
                        .setTitle("添加电脑").setMessage(detail)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("添加电脑", (dialog, which) -> {
                            try { receiver.importUnifiedPairing(pairing); showPage("hosts"); }
                            catch (Exception failure) { remoteError("无法保存配对，请重新扫码。"); }
                        }));
            } catch (Exception failure) { remoteError(LANPairing.qrErrorMessage(failure)); }
            return;
        }
        if (value != null && value.startsWith("XHLAN1.")) {
            try { LANPairing.qr(value, System.currentTimeMillis()); }
            catch (Exception failure) { remoteError(LANPairing.qrErrorMessage(failure)); return; }
            showDialog("android.dialog.09", new AlertDialog.Builder(this)
                    .setTitle("添加电脑")
                    .setMessage("确认二维码来自自己的电脑。配对后仅连接这台电脑；连续7天未使用需要重新扫码。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("添加电脑", (dialog, which) -> {
                        try { receiver.importLocalPairing(value); showPage("hosts"); }
                        catch (Exception failure) { remoteError("无法保存配对，请重新扫码。"); }
                    }));
            return;
        }
        // Without remote permission an unrecognized code is ignored silently.
        if (!receiver.remoteAllowed()) return;
        try {
            RelayInvitation invitation = RelayInvitation.parse(value);
            // The invitation is parsed only to validate it and is destroyed at once; the raw value
            // is what gets imported on confirmation.
            invitation.destroy();
        } catch (Exception | LinkageError invalid) {
            remoteError("这不是有效的电脑跨网配对二维码，请扫描电脑助手中的配对二维码。");
            return;
        }
        showDialog("android.dialog.10", new AlertDialog.Builder(this)
                .setTitle("添加电脑")
                .setMessage("请确认二维码来自你自己的电脑。保存后，外出时从电脑列表选择它即可连接。")
                .setNegativeButton("取消", null)
                .setPositiveButton("添加电脑", (dialog, which) -> {
                    try { receiver.importPairing(value); showPage("hosts"); }
                    catch (Exception failure) { remoteError("配对未能保存，请回到电脑旁重新准备。"); }
                }));
    }

    @Override public void onRemoteStateChanged() {
        // Rebuilds whatever page is open so it shows the new remote state.
        if (menuOpen) showPage(menuPage);
        // The safety-code dialog closes once the receiver no longer has a pairing pending.
        if (pairingDialog != null && pairingDialog.isShowing() && !receiver.pairingPending()) pairingDialog.dismiss();
    }

    @Override public void onRemotePairingPrompt(String code) {
        // Any earlier prompt is dismissed, so only the latest safety code is on screen.
        if (!foreground || !receiver.remoteAllowed()) return;
        if (pairingDialog != null && pairingDialog.isShowing()) pairingDialog.dismiss();
        pairingDialog = showDialog("android.dialog.11", new AlertDialog.Builder(this)
                .setTitle("准备跨网连接")
                .setMessage("请在电脑上核对以下安全码，完全一致后选择允许：\n\n" + code + "\n\n完成一次后，外出无需再次扫码。")
                .setPositiveButton("知道了", null));
    }

    private void registerModernBack() {
        // API 33+ uses the back-invocation dispatcher; older versions reach handleBack through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            modernBackCallback = this::handleBack;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, modernBackCallback);
        }
    }

    // Back closes the menu (or returns to its home page); otherwise the task goes to the background.
    private void handleBack() {
        if (menuOpen) {
            if (menuPage.equals("home")) {
                closeMenu();
                return;
            }
            showPage("home");
            return;
        }
        Log.i("XHDisplay", "Back moved task to background");
        moveTaskToBack(true);
    }

    @Override public void onBackPressed() {
        handleBack();
    }

    /**
     * A new fit resets zoom and pan to the default, saves the choice, and refits both the phone
     * preview and the external display before showing the page again.
     */
    private void setFit(VideoSizingMode sizingMode) {
        cancelPreview();
        this.sizingMode = sizingMode;
        ReceiverPresentation.saveSizing(this, sizingMode);
        viewport.zoom = 1.0f;
        viewport.y = 0.0f;
        viewport.x = 0.0f;
        fitPreview();
        external.fit(videoWidth, videoHeight, this.sizingMode);
        showPage("fit");
    }

    private String selectedComputerStatus() {
        // While connected the card shows the route label; otherwise it shows a waiting note.
        if (receiver.isConnected()) return receiver.connectionRouteLabel();
        return "等待已选择的电脑连接";
    }

    private void refreshLocalAddress() {
        address.setText("本机（手机）局域网地址：" + receiver.addresses()
                + "\n供电脑连接本机 · TCP 9000 · 同一局域网");
    }

    private void connectionInfo() {
        // The address can change between visits, so it is read again before the dialog is built.
        refreshLocalAddress();
        showDialog("android.dialog.12", new AlertDialog.Builder(this)
                .setTitle("连接信息")
                .setMessage(lastStatus + "\n\n" + address.getText() + "\n\n" + displayInfo.getText() + "\n\n"
                        + capability.getText() + "\n" + mode.getText() + "\n\n" + receiver.connectionRouteLabel()
                        + "\n\n跨网准备状态：" + receiver.remoteStatus()
                        + "\n\n局域网唤醒：" + receiver.wakeDiagnostics())
                .setPositiveButton("关闭", null));
    }

    /**
     * foreground is set first because the wake tick, usePhone and activate all check it. Panel
     * size comes from the real display metrics only without an external display; an external
     * display reports its own size through activate. After startup, with no computer selected,
     * every return opens the host list.
     */
    @Override protected void onStart() {
        super.onStart();
        foreground = true;
        uiHandler.removeCallbacks(wakePresentationTick);
        uiHandler.post(wakePresentationTick);
        foregroundStartedAt = SystemClock.elapsedRealtime();
        firstFrameDisplayed = false;
        updateWaiting();
        immersive();
        resetHide();
        if (!externalPresent) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            receiver.setPanel(metrics.widthPixels, metrics.heightPixels, metrics.density);
        }
        receiver.resumeForeground();
        updateWaiting();
        if (startupEntry == StartupEntry.COMPLETE && receiver.selectedHostId() == null) showPage("hosts");
        external.start();
        external.fit(videoWidth, videoHeight, sizingMode);
        usePhone();
        refreshLocalAddress();
    }

    /**
     * Bumps the generation so a pending account fetch is dropped, and rebuilds a showing host list
     * without badges.
     */
    private void clearAccountHostLabels() {
        accountHostGeneration++;
        accountHostRows = null;
        if (panelBody != null && menuOpen && "hosts".equals(menuPage)) {
            listWakeAvailability.clear();
            panelBody.removeAllViews();
            buildHostList();
        }
    }

    /**
     * Fetches the account's device list on the worker. The identity is compared before and after
     * the fetch, and the rows are dropped if the account changed in between. The UI applies them
     * only if this is still the latest fetch and the host list is still open while resumed.
     */
    private void refreshAccountHostLabels() {
        final int generation = ++accountHostGeneration;
        accountHostRows = null;
        ProductAccount.WORKER.execute(() -> {
            JSONArray rows;
            try {
                ProductAccount account = ProductAccount.get(this);
                JSONObject identity = account.identity();
                if (identity == null) return;
                String owner = identity.toString();
                rows = account.devices();
                if (!owner.equals(String.valueOf(account.identity()))) return;
            } catch (Exception unavailable) {
                return;
            }
            runOnUiThread(() -> {
                if (generation != accountHostGeneration || !accountLabelsResumed || !foreground
                        || !menuOpen || !"hosts".equals(menuPage)) return;
                accountHostRows = rows;
                listWakeAvailability.clear();
                panelBody.removeAllViews();
                buildHostList();
            });
        });
    }

    /**
     * Opens every app dialog. It raises dialogDepth and stops auto-hide. Dismissal restores the
     * keyboard input mode if needed, cancels keyboard-focus queries, lowers the depth without
     * going below zero, and reapplies immersive mode and auto-hide. onWindowList replaces this
     * dismiss listener with its own that repeats these steps.
     */
    private AlertDialog showDialog(String label, AlertDialog.Builder builder) {
        dialogDepth++;
        uiHandler.removeCallbacks(hideMenu);
        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(ignored -> {
            if (dialog == keyboardDialog) {
                getWindow().setSoftInputMode(keyboardPreviousSoftInputMode);
                keyboardDialog = null;
            }
            keyboardTapSerial++;
            receiver.cancelKeyboardFocus();
            dialogDepth = Math.max(0, dialogDepth - 1);
            immersive();
            resetHide();
        });
        dialog.show();
        // The banner is attached after show(), once the dialog window exists.
        HiddenBannerSlot.attachDialog(dialog, label);
        return dialog;
    }

    /**
     * Selection is ticked and colored; unsupported choices stay visible but disabled and dimmed.
     */
    private void inputChoice(LinearLayout parent, String value, String label, boolean supported) {
        boolean selected = inputMode.equals(value);
        Button button = button(parent, (selected ? "✓ " : "切换为") + label, () -> setInputMode(value));
        button.setSelected(selected);
        button.setEnabled(supported);
        button.setTextColor(supported ? WHITE : 0xff8795a5);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(12));
        background.setColor(!supported ? 0xff273340 : selected ? 0xff1675e8 : 0xff24415f);
        background.setStroke(dp(selected ? 2 : 1), !supported ? 0xff465260 : selected ? 0xff8ac1ff : 0xff6c9bc9);
        button.setBackgroundTintList(null);
        button.setBackground(background);
        button.setAlpha(supported ? 1f : 0.6f);
        button.setContentDescription((selected ? "已选中，" : "切换为，") + label + (supported ? "" : "，当前电脑不支持"));
    }

    private void setListWakeState(Button button, boolean available) {
        button.setEnabled(available);
        button.setAlpha(available ? 1f : 0.55f);
        button.setTextColor(available ? WHITE : 0xff93979d);
        button.setBackgroundTintList(ColorStateList.valueOf(available ? 0xff30465e : 0xff383b40));
        button.setContentDescription(available ? "兼容唤醒，可用" : "兼容唤醒，当前不可用");
    }

    /**
     * Equal-weight 54dp button. Every click also restarts the menu auto-hide after the action.
     */
    private Button button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(13.0f);
        button.setMaxLines(2);
        button.setAllCaps(false);
        button.setTextColor(WHITE);
        button.setBackgroundTintList(ColorStateList.valueOf(0xff30465e));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(54), 1);
        params.setMargins(dp(2), 0, dp(2), 0);
        parent.addView(button, params);
        button.setOnClickListener(view -> { action.run(); resetHide(); });
        return button;
    }

    /**
     * Rounds dp to the nearest pixel. Example: 12dp at density 2.75 gives 33 + 0.5 = 33.5,
     * truncated to 33.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void accountHostBadge(LinearLayout parent, String hostId) {
        // The badge is added only when the account's device rows include the host; with no rows
        // loaded nothing is added.
        if (AccountHostLabels.registered(accountHostRows, hostId))
            parent.addView(text("本账号已登记", 12, MUTED));
    }
    /**
     * Polls relay quota while resumed, never two fetches at once. Past the follow deadline it only
     * reschedules itself. Otherwise it reads the account id and, for a real account, the remaining
     * balance on the worker, with -1 when unknown. RelayQuotaNotice then decides what to show. The
     * next poll is scheduled only if still resumed.
     */
    private void refreshRelayQuota() {
        if (!relayQuotaResumed || relayQuotaLoading) return;
        long now = SystemClock.elapsedRealtime();
        // A metered relay in use keeps fetching alive for 30 more seconds.
        if (receiver.hasMeteredRelay()) relayQuotaFollowUntil = now + 30000;
        if (now > relayQuotaFollowUntil) {
            uiHandler.postDelayed(relayQuotaTick, RelayQuotaNotice.REFRESH_MS);
            return;
        }
        ProductAccount account = ProductAccount.get(this);
        relayQuotaLoading = true;
        ProductAccount.WORKER.execute(() -> {
            // The account generation is read before the fetch, so RelayQuotaNotice can tell
            // whether the account changed while it ran.
            long generation = account.accountGeneration();
            long accountId = 0;
            long remaining = -1;
            try {
                JSONObject identity = account.identity();
                if (identity != null) accountId = identity.optLong("id");
                if (accountId > 0) remaining = RelayQuotaNotice.balance(account.relayUsage());
            } catch (Exception ignored) {}
            long finalAccountId = accountId;
            long finalRemaining = remaining;
            runOnUiThread(() -> {
                relayQuotaLoading = false;
                if (relayQuotaResumed && !isFinishing() && !isDestroyed()) {
                    relayQuotaDialog = RelayQuotaNotice.observe(this, account, generation,
                            finalAccountId, finalRemaining, relayQuotaDialog, !Locale.getDefault().getLanguage().equals("zh"));
                    uiHandler.postDelayed(relayQuotaTick, RelayQuotaNotice.REFRESH_MS);
                }
            });
        });
    }
    @Override protected void onResume() {
        super.onResume();
        relayQuotaResumed = true;
        // A 1-second follow window guarantees one quota fetch on each resume.
        relayQuotaFollowUntil = SystemClock.elapsedRealtime() + 1000;
        refreshRelayQuota();
        refreshCoworkEntitlement();
        VideoSizingMode mode = ReceiverPresentation.sizing(this);
        // The sizing may have been saved elsewhere while paused; a change resets zoom and pan and
        // refits both outputs.
        if (mode != sizingMode) {
            sizingMode = mode;
            viewport.zoom = 1;
            viewport.y = viewport.x = 0;
            fitPreview();
            external.fit(videoWidth, videoHeight, sizingMode);
        }
        accountLabelsResumed = true;
        if (menuOpen && "hosts".equals(menuPage)) refreshAccountHostLabels();
        if (receiver != null) receiver.refreshAudioPermission();
        uiHandler.removeCallbacks(automaticUpdateCheck);
        // The update check runs 2 seconds after resume, replacing any still pending.
        uiHandler.postDelayed(automaticUpdateCheck, 2000);
    }
    private void windowActions() {
        showDialog("android.dialog.13", new AlertDialog.Builder(this)
                .setTitle("窗口 · 会员专享").setItems(new String[]{"移入副屏", "移出到电脑主屏"},
                (d, which) -> {
                    try {
                        // Item 0 asks for the list to move windows in, item 1 to move them out.
                        // The reply arrives later through onWindowList.
                        receiver.requestWindowList(which == 0 ? "in" : "out");
                    } catch (Exception error) { Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show(); }
                })
                .setNegativeButton("取消", null));
    }
    /**
     * The field is cleared before close, so the worker's identity check in inputComputerIP rejects
     * the result of a cancelled pairing.
     */
    private void cancelIPPairing() {
        LANIPPairing pairing = ipPairing;
        ipPairing = null;
        if (pairing != null) pairing.close();
        if (ipWaiting != null) { ipWaiting.dismiss(); ipWaiting = null; }
    }
    private void addComputer() {
        showDialog("android.dialog.14", new AlertDialog.Builder(this)
                .setTitle("添加电脑")
                .setItems(new String[]{"扫一扫", "输入Mac局域网IP"}, (dialog, which) -> {
                    if (which == 0) scanPairing();
                    else inputComputerIP();
                }).setNegativeButton("取消", null));
    }
    /**
     * Asks for a Mac's LAN address and runs an IP pairing. The address is validated, any earlier
     * attempt is cancelled, and a waiting dialog is shown while the exchange runs on its own
     * thread. The result is applied only if this pairing is still current. The host pin is
     * committed before the secret is imported, and any failure ends in an error dialog.
     */
    private void inputComputerIP() {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("例如 192.168.1.10");
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        showDialog("android.dialog.15", new AlertDialog.Builder(this)
                .setTitle("输入Mac局域网IP").setView(input)
                .setMessage("请使用自己的可信局域网，并在Mac助手中允许本次请求。首次连接会记住电脑身份。")
                .setNegativeButton("取消", null)
                .setPositiveButton("请求配对", (d, w) -> {
                    String address = input.getText().toString().trim();
                    try { LANIPPairing.address(address); }
                    catch (Exception error) {
                        remoteError("请输入有效的局域网 IPv4 地址。");
                        return;
                    }
                    cancelIPPairing();
                    final LANIPPairing pairing;
                    try { pairing = new LANIPPairing(); }
                    catch (Throwable error) {
                        remoteError("无法发起配对。");
                        return;
                    }
                    ipPairing = pairing;
                    final AlertDialog waiting = new AlertDialog.Builder(this)
                            .setTitle("等待Mac允许").setMessage("请在Mac助手中点击允许。")
                            .setNegativeButton("取消", (ignored, which) -> cancelIPPairing()).create();
                    // Back on the waiting dialog cancels the pairing, as its Cancel button does.
                    waiting.setOnCancelListener(ignored -> cancelIPPairing());
                    ipWaiting = waiting;
                    waiting.show();
                    new Thread(() -> {
                        String secret;
                        try {
                            secret = pairing.exchange(address, receiver.lanPairingReceiver(),
                                    "Android " + android.os.Build.MODEL,
                                    getSharedPreferences("lan-ip-host-pins", MODE_PRIVATE));
                        } catch (Exception | LinkageError error) {
                            pairing.logFailure(error);
                            secret = null;
                        }
                        String result = secret;
                        runOnUiThread(() -> {
                            // A newer attempt or a cancel replaced this pairing, so its result is
                            // dropped.
                            if (ipPairing != pairing) return;
                            ipPairing = null;
                            waiting.dismiss();
                            ipWaiting = null;
                            // In the background the dialog is closed but nothing is saved or
                            // shown.
                            if (!foreground) return;
                            if (result != null) {
                                try {
                                    pairing.commitPin(getSharedPreferences(
                                            "lan-ip-host-pins", MODE_PRIVATE));
                                    receiver.importLocalPairing(result);
                                    showPage("hosts");
                                    return;
                                } catch (Exception saveError) {}
                            }
                            remoteError(result != null ? "无法保存配对，请重新请求。"
                                    : "配对未完成：电脑已取消、请求超时或验证失败。" + pairing.failureStage());
                        });
                    }, "LAN-IP-pairing").start();
                }));
    }
    /**
     * Leaving the resumed state stops quota polling, dismisses the quota and cowork-exit dialogs,
     * drops any pending entitlement result and join, and clears account labels. super.onPause runs
     * last.
     */
    @Override protected void onPause() {
        startupResumed = false;
        relayQuotaResumed = false;
        uiHandler.removeCallbacks(relayQuotaTick);
        if (relayQuotaDialog != null) relayQuotaDialog.dismiss();
        relayQuotaDialog = null;
        if (coworkExitDialog != null) {
            coworkExitDialog.dismiss();
            coworkExitDialog = null;
        }
        coworkEntitlementRequest++;
        coworkJoining = false;
        clearCoworkWait();
        accountLabelsResumed = false;
        clearAccountHostLabels();
        super.onPause();
    }
    /**
     * Leaving the foreground tears down everything session-bound: content sampling, cowork and its
     * entitlement, secure image, IP pairing, window list, microphone consent, keyboard queries,
     * the wake tick, cursor, gestures, pending mode request and external output. The receiver then
     * detaches from the surface and pauses.
     */
    @Override protected void onStop() {
        resetContentBounds();
        stopCoworkUI();
        setCoworkEntitlement(0);
        accountHostGeneration++;
        accountHostRows = null;
        uiHandler.removeCallbacks(automaticUpdateCheck);
        onSecureLoginImage(null);
        cancelIPPairing();
        closeWindowList();
        microphoneConsent.cancel();
        foreground = false;
        keyboardTapSerial++;
        receiver.cancelKeyboardFocus();
        uiHandler.removeCallbacks(wakePresentationTick);
        updateWaiting();
        resetCursor();
        menuTouching = false;
        uiHandler.removeCallbacks(hideMenu);
        cancelPreview();
        pad.cancel();
        clearModePending();
        external.stop();
        activeSurfaceId = "";
        receiver.setOutputSurface(null);
        receiver.pauseForBackground();
        super.onStop();
    }
    @Override protected void onDestroy() {
        if (startupWelcome != null) startupWelcome.dismiss();
        Log.i("XHDisplay", "Activity destroyed finishing=" + isFinishing()
                + " changingConfigurations=" + isChangingConfigurations());
        if (Build.VERSION.SDK_INT >= 33 && modernBackCallback != null)
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(modernBackCallback);
        uiHandler.removeCallbacks(wakePresentationTick);
        // Session ownership is released only when the activity is actually finishing.
        if (isFinishing()) SessionOwner.finish(this, this);
        else SessionOwner.detach(this);
        super.onDestroy();
    }
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posted so the new configuration's layout is in place before insets, tools and preview
        // are recomputed.
        root.post(() -> {
            immersive();
            layoutTools();
            fitPreview();
            if (externalPresent) external.start();
            else usePhone();
        });
    }
    /**
     * Routes video to a surface. Only when the id changes does it swap the receiver's output and
     * ask for a keyframe, so the new surface gets a complete picture. Panel size is sent on every
     * call, clamped to at least 1 pixel.
     */
    private void activate(String id, Surface surface, int width, int height, float density) {
        if (!foreground) return;
        if (!id.equals(activeSurfaceId)) {
            activeSurfaceId = id;
            receiver.setOutputSurface(surface);
            receiver.requestKeyframe();
        }
        receiver.setPanel(Math.max(1, width), Math.max(1, height), density);
    }

    private void usePhone() {
        // Phone output needs the foreground, no external display, and a valid surface.
        if (!foreground || externalPresent || phoneSurface == null || !phoneSurface.isValid()) return;
        DisplayMetrics metrics = new DisplayMetrics(); getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        activate("phone", phoneSurface, metrics.widthPixels, metrics.heightPixels, metrics.density);
    }

    private void updateDisplay() {
        // A secure-login image takes priority: the stage stays visible and both the preview and
        // the pad are hidden.
        if (secureBitmap != null) { stage.setVisibility(View.VISIBLE); pad.setVisibility(View.GONE); preview.setVisibility(View.INVISIBLE); return; }
        // Switching between phone and external display cancels in-progress input.
        cancelPreview(); pad.cancel();
        displayInfo.setText(externalPresent ? "外接显示器：" + displayDescription
                : "尚未检测到外接显示器；有 Type-C 接口不代表支持 HDMI，可先在手机接收桌面。");
        preview.setVisibility(externalPresent ? View.INVISIBLE : View.VISIBLE);
        pad.setVisibility(externalPresent ? View.VISIBLE : View.GONE);
        stage.setVisibility(externalPresent ? View.GONE : View.VISIBLE);
    }

    private void fitPreview() {
        // Waits for the stage's first layout, since geometry depends on its size.
        if (stage.getWidth() == 0 || stage.getHeight() == 0) return;
        applyViewport();
    }

    private void zoomPreview(float factor) {
        // viewport.scale applies the factor and applyViewport redraws; the computer's own scaling
        // is not changed.
        viewport.scale(factor);
        applyViewport();
    }

    /**
     * Sizes the preview so that only the visible content fills the chosen geometry. The visible
     * source size comes from the content fractions, and sizingMode computes the target size on the
     * stage. The full frame is scaled up by the inverse fraction and shifted so the content stays
     * centered. Example: geometry width 1000 with content fraction 0.75 gives a full width of
     * about 1333, which is scaleX 1.333 on a 1000-wide preview.
     */
    private void applyViewport() {
        if (preview == null || preview.getWidth() <= 0 || preview.getHeight() <= 0) return;
        VideoContentBounds bounds = contentBounds;
        int sourceVisibleWidth = Math.round(videoWidth * bounds.widthFraction());
        int sourceVisibleHeight = Math.round(videoHeight * bounds.heightFraction());
        VideoSizingMode.Geometry geometry = sizingMode.geometry(sourceVisibleWidth, sourceVisibleHeight,
                stage.getWidth(), stage.getHeight());
        viewport.size(stage.getWidth(), stage.getHeight(), geometry.width, geometry.height);
        float width = geometry.width * viewport.zoom / bounds.widthFraction(), height = geometry.height * viewport.zoom / bounds.heightFraction();
        preview.setPivotX(preview.getWidth() / 2f); preview.setPivotY(preview.getHeight() / 2f);
        preview.setScaleX(width / preview.getWidth()); preview.setScaleY(height / preview.getHeight());
        // The pan offset is combined with a shift that moves the content's center to the preview's
        // center.
        preview.setTranslationX(viewport.x - bounds.centerOffsetX() * width);
        preview.setTranslationY(viewport.y - bounds.centerOffsetY() * height);
        applyContentClip(bounds);
        previewCursor.setViewport(preview, bounds);
    }

    private void applyContentClip(VideoContentBounds bounds) {
        // Clipping is used only in FIT mode with real margins; other modes and full content are
        // drawn unclipped.
        if (bounds.equals(VideoContentBounds.FULL) || sizingMode != VideoSizingMode.FIT) {
            preview.setClipBounds(null);
            return;
        }
        // The clip is in the preview's unscaled coordinates. A bound L on the sampling grid maps
        // to L * width / SAMPLE_WIDTH.
        int width = preview.getWidth(), height = preview.getHeight();
        // Bounds are expressed on the 80x120 sampling grid.
        preview.setClipBounds(new Rect(
                bounds.left * width / VideoContentBounds.SAMPLE_WIDTH,
                bounds.top * height / VideoContentBounds.SAMPLE_HEIGHT,
                bounds.right * width / VideoContentBounds.SAMPLE_WIDTH,
                bounds.bottom * height / VideoContentBounds.SAMPLE_HEIGHT));
    }

    /**
     * Drops any detected margins and stops sampling. The generation bump discards a PixelCopy
     * still in flight. The preview is refit only if the bounds actually change.
     */
    private void resetContentBounds() {
        contentGeneration++;
        uiHandler.removeCallbacks(inspectContent);
        contentSamples = 0;
        pendingContentBounds = VideoContentBounds.FULL;
        if (!contentBounds.equals(VideoContentBounds.FULL)) {
            contentBounds = VideoContentBounds.FULL;
            fitPreview();
        }
    }

    // Copies a downscaled frame of the preview to detect the video's content margins.
    private void sampleContentBounds() {
        // Samples only when PixelCopy from a SurfaceView exists (API 24), a first frame is on the
        // phone preview, and no secure image or external display is in use.
        if (Build.VERSION.SDK_INT < 24 || !foreground || !firstFrameDisplayed || externalPresent
                || receiver.isSecureLogin()
                || phoneSurface == null || !phoneSurface.isValid()) return;
        int generation = contentGeneration;
        Bitmap bitmap = Bitmap.createBitmap(VideoContentBounds.SAMPLE_WIDTH, VideoContentBounds.SAMPLE_HEIGHT,
                Bitmap.Config.ARGB_8888);
        try {
            PixelCopy.request(preview, bitmap, result -> {
                // A result from before a reset is discarded and sampling stops there; resets
                // schedule their own restart.
                if (generation != contentGeneration) { bitmap.recycle(); return; }
                if (result == PixelCopy.SUCCESS) {
                    int[] pixels = new int[VideoContentBounds.SAMPLE_WIDTH * VideoContentBounds.SAMPLE_HEIGHT];
                    bitmap.getPixels(pixels, 0, VideoContentBounds.SAMPLE_WIDTH, 0, 0,
                            VideoContentBounds.SAMPLE_WIDTH, VideoContentBounds.SAMPLE_HEIGHT);
                    updateContentBounds(VideoContentBounds.sample(pixels));
                }
                bitmap.recycle();
                // After each completed copy, sampling repeats every 750ms until a precondition
                // fails.
                uiHandler.postDelayed(inspectContent, 750);
            }, uiHandler);
        } catch (IllegalArgumentException ignored) { bitmap.recycle(); }
    }

    // New bounds are adopted only after three consecutive matching samples.
    private void updateContentBounds(VideoContentBounds observed) {
        // A sample that differs from the candidate starts a new count of 1. Example: samples A, A,
        // A adopt A on the third; A, B, A restarts the count each time.
        if (!pendingContentBounds.closeTo(observed)) {
            pendingContentBounds = observed;
            contentSamples = 1;
            return;
        }
        if (contentSamples < 3) contentSamples++;
        // The count stays capped at 3. Bounds close to the current ones change nothing.
        if (contentSamples < 3 || contentBounds.closeTo(observed)) return;
        // Gestures are cancelled because the coordinate mapping they rely on is about to change.
        cancelPreview();
        contentBounds = observed;
        Log.i("XHDisplay", "Video content margins " + observed.left + "," + observed.top + ","
                + observed.right + "," + observed.bottom);
        fitPreview();
    }

    /**
     * The mode timeout is 70 seconds, and a window list stays usable for 30 seconds.
     */
    private static final long MODE_REQUEST_TIMEOUT_MS = 70_000L;
    private static final String PREF_MODE = "input-mode";
    private static final String MOUSE_MODE = "mouse";
    private static final long WINDOW_LIST_TTL_MS = 30_000L;

    /**
     * Pans the local viewport toward the host cursor only in single-touch mouse mode, with input
     * connected and no menu or dialog covering the preview.
     */
    private void followCursor(float x, float y) {
        boolean follow = foreground && !externalPresent && !menuOpen && dialogDepth == 0
                && (previewMouse == null || !previewMouse.isMultiTouch()) && inputMode.equals(MOUSE_MODE) && hostInput
                && receiver.isConnected() && receiver.hasMouseInput();
        if (viewport.follow(x, y, follow)) applyViewport();
    }

    /**
     * A finished or failed window move unblocks the capability state and shows the host's message.
     */
    @Override public void onWindowAction(String message) { windowMovePending = false; updateCapabilities(); Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    /**
     * Needs mode support, a connection and no request in flight. It closes any window list, shows
     * the pending text, and arms the 70-second timeout before sending the request.
     */
    private void requestMode(String value) {
        if (!sideTools || !receiver.isConnected() || modePending) return;
        closeWindowList();
        modePending = true;
        updateCapabilities();
        uiHandler.postDelayed(modeTimeout, MODE_REQUEST_TIMEOUT_MS);
        mode.setText("显示模式：正在请求" + (value.equals("mirror") ? "镜像" : "扩展") + "，电脑可能正在准备显示驱动，请稍候（最长约 70 秒）…");
        if (menuOpen && menuPage.equals("mode")) showPage("mode");
        receiver.requestMode(value);
    }
    /**
     * The mirror check keeps calls that come before build() from updating views that do not exist
     * yet.
     */
    private void clearModePending() { modePending = false; uiHandler.removeCallbacks(modeTimeout); if (mirror != null) updateCapabilities(); }
    /**
     * Mouse mode shows the cursor overlay on both outputs, but relative-mouse control is enabled
     * only when the host declares mouse input.
     */
    private void configureInput() {
        boolean mouse = inputMode.equals(MOUSE_MODE);
        if (previewCursor != null) previewCursor.setCursorEnabled(mouse);
        if (external != null) external.setCursorEnabled(mouse);
        if (previewMouse != null) previewMouse.configure(mouse && receiver.hasMouseInput());
        if (padMouse != null) padMouse.configure(mouse && receiver.hasMouseInput());
        if (pad != null) pad.setMouseMode(mouse);
    }

    /**
     * Cancels current input, stores the mode, and reconfigures controllers before rebuilding the
     * mode page.
     */
    private void setInputMode(String value) {
        cancelPreview();
        pad.cancel();
        inputMode = MouseState.preference(value);
        getPreferences(MODE_PRIVATE).edit().putString(PREF_MODE, inputMode).apply();
        configureInput();
        updateCapabilities();
        showPage("mode");
    }

    /**
     * Recomputes what input is allowed from connection, host input and mode support. Disallowed
     * input cancels in-progress gestures, and the home page is rebuilt so its tiles reflect the
     * new state.
     */
    private void updateCapabilities() {
        boolean connected = receiver.isConnected();
        if (!connected || !hostInput) cancelPreview();
        keyboard.setEnabled(connected && hostInput);
        mirror.setEnabled(connected && sideTools && !modePending);
        extend.setEnabled(connected && sideTools && !modePending);
        pad.setInputEnabled(connected && hostInput && (!inputMode.equals(MOUSE_MODE) || receiver.hasMouseInput()));
        updateWaiting();
        if (menuOpen && menuPage.equals("home")) showPage("home");
        capability.setText(!connected ? "请在电脑列表中点击要连接的电脑"
                : !hostInput ? "电脑未开放输入控制；当前可接收画面"
                : !sideTools ? "输入控制可用；电脑端暂未提供模式切换"
                : "输入控制与显示模式切换可用");
    }

    /**
     * The card shows while switching computers, before the first frame, or when the connection
     * needs attention. Attention is considered only outside cowork and in the foreground. The wake
     * button needs both attention and a wakeable selected host, and the list's wake buttons are
     * refreshed here while the host list is open.
     */
    private void updateWaiting() {
        if (waiting == null) return;
        boolean switching = coworkWaitingFor != null || (!coworkLabels.isEmpty() && !firstFrameDisplayed);
        boolean attention = !switching && coworkLabels.isEmpty() && foreground && receiver.wakeNeedsAttention(SystemClock.elapsedRealtime());
        boolean canWake = receiver.canWakeSelectedHost();
        if (menuOpen && menuPage.equals("hosts")) for (var entry : listWakeAvailability.entrySet()) setListWakeState(entry.getKey(), entry.getValue().getAsBoolean());
        boolean showWake = attention && canWake;
        boolean recovery = receiver.wakeHasRecoveryEvidence();
        boolean visible = switching || !firstFrameDisplayed || attention;
        waiting.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (waitingLogo != null) waitingLogo.setRunning(foreground && visible);
        if (waitingTitle != null) waitingTitle.setText(switching ? "正在切换电脑" : showWake ? (recovery ? "电脑暂未响应" : "连接等待较久")
                : receiver.isConnected() ? "正在准备画面" : receiver.selectedHostId() != null ? "等待已选择的电脑连接" : "等待电脑连接");
        if (waitingDetail != null) waitingDetail.setText(switching ? "" : showWake ? (recovery ? "电脑可能已睡眠，可尝试兼容唤醒。" : "尚未连接到电脑，可检查网络或尝试局域网唤醒。") : lastStatus);
        boolean selected = receiver.selectedHostId() != null;
        if (waitingWake != null) {
            waitingWake.setVisibility(showWake && selected ? View.VISIBLE : View.GONE);
            waitingWake.setEnabled(showWake);
        }
        if (waitingWakeStatus != null) {
            waitingWakeStatus.setVisibility(showWake && selected ? View.VISIBLE : View.GONE);
            waitingWakeStatus.setText(canWake ? receiver.wakeStatus() : "");
        }
    }
    /**
     * While a secure-login image is up, FLAG_SECURE keeps the window out of screenshots and screen
     * recording, and the stage shows only that image. A null image lifts the flag and restores the
     * normal layout through updateDisplay.
     */
    @Override public void onSecureLoginImage(Bitmap image) {
        secureBitmap = image; secureImage.setImageBitmap(image); secureImage.setVisibility(image == null ? View.GONE : View.VISIBLE);
        if (image != null) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); stage.setVisibility(View.VISIBLE); pad.setVisibility(View.GONE); preview.setVisibility(View.INVISIBLE); previewCursor.setVisibility(View.GONE); }
        else { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); previewCursor.setVisibility(View.VISIBLE); updateDisplay(); }
    }
    /**
     * The first frame ends a cowork wait that was aimed at the now-active host, starts
     * content-margin sampling, offers the connection notification and logs time to first frame.
     */
    @Override public void onFirstFrame() {
        if (!foreground) return;
        firstFrameDisplayed = true;
        updateCoworkButton();
        if (coworkWaitingFor != null && coworkWaitingFor.equals(coworkActive)) { clearCoworkWait(); Log.i("XHCowork", "waiting-logo=hidden-on-target-frame"); }
        uiHandler.removeCallbacks(inspectContent);
        uiHandler.post(inspectContent);
        enableConnectionNotification();
        Log.i("XHDisplay", "App firstFrameMs=" + Math.max(0, SystemClock.elapsedRealtime() - foregroundStartedAt));
        updateWaiting();
    }
    /**
     * Bumps the generation so clicks and refreshes bound to the previous list do nothing, cancels
     * its expiry, and dismisses it.
     */
    private void closeWindowList() {
        // Invalidates callbacks bound to the previous list
        windowListGeneration++;
        if (windowListExpiry != null) { uiHandler.removeCallbacks(windowListExpiry); windowListExpiry = null; }
        AlertDialog dialog = windowListDialog;
        windowListDialog = null;
        if (dialog != null) dialog.dismiss();
    }
    /**
     * Shows the host's window list grouped by app name, sorted by app through the TreeMap and by
     * title within each app. Items are clickable for 30 seconds. An expired click greys the list
     * instead of moving the window. The dialog's dismiss listener is replaced here so it also
     * clears this list's state.
     */
    @Override public void onWindowList(JSONObject response) {
        closeWindowList();
        if (!foreground || !receiver.isConnected()) return;
        long generation = windowListGeneration;
        String listId = response.optString("listID");
        String direction = response.optString("direction");
        boolean inward = "in".equals(direction);
        long expiresAt = SystemClock.elapsedRealtime() + WINDOW_LIST_TTL_MS;
        TreeMap<String, ArrayList<JSONObject>> apps = new TreeMap<>();
        int count = 0;
        JSONArray array = response.optJSONArray("items");
        if (array != null) for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            // Windows with a blank app name are grouped under a shared fallback label.
            String app = item.optString("app"); if (app.trim().isEmpty()) app = "其他应用";
            apps.computeIfAbsent(app, k -> new ArrayList<>()).add(item); count++;
        }
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(20), dp(12), dp(20), dp(12)); body.setBackgroundColor(0xff17212e);
        body.addView(text(count + " 个窗口 · " + apps.size() + " 个应用", 15, 0xffaebed0));
        TextView expiry = text("列表有效期 30 秒 · 点击窗口即可" + (inward ? "移入副屏" : "移出到电脑主屏"), 13, 0xffaebed0);
        body.addView(expiry);
        ArrayList<View> rows = new ArrayList<>();
        if (count == 0) { TextView empty = text(inward ? "电脑主屏上没有可移入副屏的普通窗口" : "副屏上没有可移出到电脑主屏的普通窗口", 17, 0xffffffff); empty.setPadding(0, dp(24), 0, dp(24)); body.addView(empty); }
        for (var group : apps.entrySet()) {
            ArrayList<JSONObject> items = group.getValue();
            Collections.sort(items, (a, b) -> a.optString("title").compareTo(b.optString("title")));
            TextView header = text(group.getKey() + "  ·  " + items.size() + " 个窗口", 16, 0xff81b9ff);
            header.setPadding(0, dp(22), 0, dp(8)); body.addView(header);
            for (int i = 0; i < items.size(); i++) {
                String id = items.get(i).optString("id"); String title = items.get(i).optString("title");
                if (title.trim().isEmpty()) title = "无标题窗口";
                TextView item = text((i + 1) + ".  " + title + "  " + (inward ? "↘" : "↗"), 17, 0xffffffff);
                item.setPadding(dp(12), dp(16), dp(12), dp(16)); item.setBackgroundColor(0xff233347); item.setMinHeight(dp(56));
                item.setContentDescription(title + "，" + (inward ? "移入副屏" : "移出到电脑主屏"));
                LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowLayout.bottomMargin = dp(4); body.addView(item, rowLayout);
                rows.add(item);
                item.setOnClickListener(v -> {
                    if (generation != windowListGeneration || windowListDialog == null) return;
                    if (SystemClock.elapsedRealtime() >= expiresAt) {
                        expiry.setText("列表已过期，请点击刷新重新获取"); for (View r : rows) { r.setEnabled(false); }
                        return;
                    }
                    closeWindowList(); try { receiver.moveWindow(listId, direction, id); } catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }
                });
            }
        }
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false); scroll.addView(body);
        AlertDialog created = showDialog("android.dialog.16", new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(inward ? "选择窗口 · 移入副屏" : "选择窗口 · 移出到电脑主屏").setView(scroll)
                .setNegativeButton("取消", null).setNeutralButton("刷新", (dialog, which) -> {
                    // Refresh works only on the current list's own dialog, then asks the host for
                    // a fresh list in the same direction.
                    if (generation != windowListGeneration || windowListDialog != dialog) return; closeWindowList();
                    try { receiver.requestWindowList(direction); } catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }
                }));
        windowListDialog = created;
        created.setOnDismissListener(dialog -> {
            if (dialog == keyboardDialog) { getWindow().setSoftInputMode(keyboardPreviousSoftInputMode); keyboardDialog = null; }
            keyboardTapSerial++; receiver.cancelKeyboardFocus(); dialogDepth = Math.max(0, dialogDepth - 1);
            if (windowListDialog == dialog) {
                windowListDialog = null;
                if (windowListExpiry != null) { uiHandler.removeCallbacks(windowListExpiry); windowListExpiry = null; }
            }
            immersive(); resetHide();
        });
        // Greys out the rows after the time-to-live, but only if this list is still the one shown.
        windowListExpiry = () -> {
            if (windowListDialog == created) { expiry.setText("列表已过期，请点击刷新重新获取"); for (View r : rows) { r.setEnabled(false); r.setAlpha(0.45F); } }
        };
        uiHandler.postDelayed(windowListExpiry, WINDOW_LIST_TTL_MS);
    }

  /**
   * A tap must lift within 250ms to count. Keyboard focus is then queried at 150, 450 and 900ms,
   * so a slow host can still report the focused field.
   */
  private static final long DOUBLE_TAP_WINDOW_MS = 250;
  private static final long[] AUTOMATIC_KEYBOARD_QUERY_DELAYS_MS = { 150, 450, 900 };

  /**
   * Drops any pending cursor follow and cancels both preview controllers, so no half-finished
   * gesture reaches the host.
   */
  private void cancelPreview() {
    synchronized (cursorLock) {
      cursorFollowPending = false;
    }
    if (previewGestures != null) previewGestures.cancel();
    if (previewMouse != null) previewMouse.cancel();
  }

  /**
   * Tracks a single-finger tap that may open the keyboard. A second finger, or movement beyond the
   * touch slop, disarms it. On a quick enough lift, delayed focus queries are posted. Each query
   * runs only if no newer touch, dialog or state change bumped the serial and the screen is still
   * free.
   */
  private void observeKeyboardTap(MotionEvent e) {
    int action = e.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      keyboardTap = automaticKeyboardEnabled()
          && e.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER
          && foreground && hostInput && !menuOpen && dialogDepth == 0;
      keyboardTapSerial++;
      keyboardTapAt = e.getEventTime();
      keyboardTapX = e.getX();
      keyboardTapY = e.getY();
      // Each new touch also cancels any focus query already outstanding at the receiver.
      receiver.cancelKeyboardFocus();
    }
    if (e.getPointerCount() != 1 || action == MotionEvent.ACTION_POINTER_DOWN
        || Math.hypot(e.getX() - keyboardTapX, e.getY() - keyboardTapY)
            > ViewConfiguration.get(this).getScaledTouchSlop()) keyboardTap = false;
    if (action == MotionEvent.ACTION_UP) {
      boolean armed = keyboardTap
          && e.getEventTime() - keyboardTapAt < DOUBLE_TAP_WINDOW_MS;
      keyboardTap = false;
      if (armed) {
        final long serial = keyboardTapSerial;
        for (long delay : AUTOMATIC_KEYBOARD_QUERY_DELAYS_MS) {
          uiHandler.postDelayed(() -> {
            if (automaticKeyboardEnabled() && serial == keyboardTapSerial && foreground
                && hostInput && !menuOpen && dialogDepth == 0 && !receiver.isSecureLogin()) {
              receiver.queryKeyboardFocus();
            }
          }, delay);
        }
      }
    }
    if (action == MotionEvent.ACTION_CANCEL) keyboardTap = false;
  }

  /**
   * Opens the keyboard when the host reports an editable field focused and the screen is free. The
   * serial bump stops the remaining delayed queries.
   */
  @Override public void onKeyboardFocus(final boolean editableFocused) {
    if (!automaticKeyboardEnabled() || !editableFocused || !foreground || !hostInput
        || menuOpen || dialogDepth != 0 || receiver.isSecureLogin()) return;
    keyboardTapSerial++; receiver.cancelKeyboardFocus(); showKeyboard();
  }

  /**
   * Every event is consumed. Touches with no input allowed, or on an external display, only cancel
   * gestures. Mouse mode needs the host's mouse support.
   */
  private boolean previewTouch(MotionEvent e) {
    observeKeyboardTap(e);
    if (!hostInput || !receiver.isConnected() || externalPresent) {
      cancelPreview(); return true;
    }
    if (inputMode.equals(MOUSE_MODE)) {
      if (!receiver.hasMouseInput()) { cancelPreview(); return true; }
      return previewMouse.event(e);
    }
    return previewGestures != null && previewGestures.event(e);
  }

  /**
   * Opens the text-entry dialog for the current input session. Keys and text are sent only while
   * the dialog window has focus and the app is in the foreground, and they are tied to the session
   * captured at open. Shortcut buttons are left out during secure login.
   */
  private void showKeyboard() {
    if (!hostInput
        || keyboardDialog != null) return;
    final long inputSession = receiver.inputSession();
    final EditText edit = new EditText(this);
    edit.setHint("输入要发送到电脑的文字");
    edit.setMaxLines(5);
    // Input is capped at 4096 characters.
    edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4096) });
    LinearLayout box = new LinearLayout(this);
    box.setPadding(dp(18), 0, dp(18), 0);
    box.setOrientation(LinearLayout.VERTICAL);
    box.addView(edit);
    if (!receiver.isSecureLogin()) {
      box.addView(text("作用于电脑 · 使用电脑剪贴板", 12, MUTED));
      LinearLayout shortcuts = new LinearLayout(this);
      box.addView(shortcuts);
      for (String[] spec : new String[][] {
        { "selectAll", "全选" }, { "copy", "复制" }, { "cut", "剪切" }, { "paste", "粘贴" },
        { "backspace", "退格" } }) {
        String key = spec[0];
        button(shortcuts, spec[1], () -> {
          if (receiver.isSecureLogin()) return;
          if (foreground && keyboardDialog != null
              && keyboardDialog.getWindow().getDecorView().hasWindowFocus() && hostInput) {
            receiver.keyForSession(key, inputSession);
          }
        });
      }
    }
    LinearLayout specialKeys = new LinearLayout(this);
    box.addView(specialKeys);
    for (String key : new String[] { "return", "backspace", "tab", "escape" }) {
      String label = key.equals("return") ? "回车" : key.equals("backspace") ? "退格"
          : key.equals("escape") ? "Esc" : "Tab";
      button(specialKeys, label, () -> {
        if (foreground && keyboardDialog != null
            && keyboardDialog.getWindow().getDecorView().hasWindowFocus() && hostInput) {
          receiver.keyForSession(key, inputSession);
        }
      });
    }
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false); scroll.addView(box);
    keyboardPreviousSoftInputMode = getWindow().getAttributes().softInputMode;
    // The activity window stops resizing while the dialog is open; showDialog's dismiss listener
    // restores the saved mode.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    final AlertDialog dialog = showDialog("android.dialog.17", new AlertDialog.Builder(this)
      .setTitle("发送文字到电脑")
      .setMessage("仅在点击发送后传输输入内容。")
      .setView(scroll)
      .setNegativeButton("取消", null)
      .setNeutralButton("发送＋回车", null)
      .setPositiveButton("发送", null));
    keyboardDialog = dialog;
    dialog.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    edit.requestFocus();
    // Replacing the button's click listener keeps AlertDialog from dismissing on tap. The dialog
    // closes only when the receiver accepts the text.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      if (foreground && dialog.getWindow().getDecorView().hasWindowFocus()
          && hostInput
          && receiver.textForSession(edit.getText().toString(), inputSession, false)) dialog.dismiss();
    });
    // Send-with-Return starts disabled and turns on only for non-empty text outside secure login.
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
    edit.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(value.length() > 0 && !receiver.isSecureLogin());
      }
      @Override public void afterTextChanged(Editable value) {}
    });
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
      if (foreground && dialog.getWindow().getDecorView().hasWindowFocus()
          && hostInput
          && receiver.textForSession(edit.getText().toString(), inputSession, true)) dialog.dismiss();
    });
  }

  /**
   * Creates the update checker on first use. The first supplier allows a dialog only when the
   * screen is free and startup is complete; the second reports whether the app is idle, with no
   * connection and no selection. Checks started from the menu may also report that the app is
   * current.
   */
  private void checkAppUpdate(boolean messageIfCurrent) {
    if (appUpdates == null) appUpdates = new AndroidUpdateChecker(this,
        () -> foreground && !isFinishing() && !isDestroyed() && hasWindowFocus()
            && dialogDepth == 0 && startupEntry == StartupEntry.COMPLETE,
        () -> !receiver.isConnected() && receiver.selectedHostId() == null,
        builder -> showDialog("android.update", builder));
    appUpdates.check(messageIfCurrent);
  }

  private void help() {
    String[] options = receiver.remoteAllowed()
        ? new String[] { "使用帮助", "扫一扫", "连接诊断", "检查更新", "关于我们" }
        : new String[] { "使用帮助", "扫一扫", "连接诊断", "检查更新", "关于我们" };
    showDialog("android.dialog.18", new AlertDialog.Builder(this)
      .setTitle("帮助")
      .setItems(options, (dialog, which) -> {
        // Dispatch is by label, so any unmatched label shows the help text.
        switch (options[which]) {
          case "连接诊断": diagnostics(); break;
          case "检查更新": checkAppUpdate(true); break;
          case "扫一扫": scanPairing(); break;
          case "关于我们":
            showDialog("android.dialog.19", new AlertDialog.Builder(this)
              .setTitle("关于我们")
              .setMessage("先红副屏助手\nAndroid " + appVersion() + "\n\n让每一块屏幕，都有新的可能。")
              .setPositiveButton("关闭", null));
            break;
          default: helpText(); break;
        }
      })
      .setNegativeButton("关闭", null));
  }

  private void helpText() {
    showDialog("android.dialog.20", new AlertDialog.Builder(this)
      .setTitle("连接与 HDMI 帮助")
      .setMessage("1. 首次添加时，让手机和电脑连接同一局域网并保持本应用在前台。已配对后直接从电脑列表选择。\n\n"
          + "2. 在电脑助手点击添加设备，再从手机的电脑列表扫一扫。以后直接选择电脑，助手自动尝试可用连接。"
              + "连接信息显示当前实际通道，P2P也可能在局域网内建立。\n\n"
          + "3. 用支持视频输出的手机与转接器连接 HDMI 显示器。只有 Android 系统报告外接显示器后，"
              + "本应用才切换输出。荣耀 X50 GT 的原生 Type-C 视频输出支持仍待官方核验，"
              + "不能仅凭 Type-C 接口确认兼容。\n\n"
          + "4. 拔掉外屏会回到手机预览。切出应用后断开连接；重新进入先显示电脑列表，点击电脑后再连接。"
              + "保持应用前台时，网络短暂中断会尝试恢复当前选择的电脑。\n\n"
          + "局域网配对免费。已配对电脑可从“电脑列表”选择；连续7天未连接需要重新扫码。"
              + "已保存有效唤醒配置后，可在同一局域网点击电脑旁的“兼容唤醒”；是否响应取决于电脑硬件及系统设置。\n\n"
          + "手势：触摸模式下，1倍时单指滑动滚动、静止长按后拖动；放大后或等比铺满有溢出时，"
              + "单指拖动平移视野，轻点仍点击电脑。双指滚动或捏合缩放手机预览（1–4倍），不改变电脑缩放。"
              + "鼠标模式单指移动光标，放大后光标靠近边缘会平移视野。外屏触控板按位置映射电脑画面，双指滚动。\n\n"
          + "音视频：手机喇叭播放电脑声音；手机麦克风回传电脑。麦克风首次开启需要授权。"
              + "切到后台停止播放和录音，回到同一台已配对电脑后恢复已保存设置。"
              + "电脑通话软件请选择 OpenDisplay iPad Mic（Mac）或 CABLE Output（Windows）；"
              + "Windows需要已安装虚拟麦克风组件。\n\n"
          + "关于：先红副屏助手 " + appVersion() + "。")
      .setPositiveButton("知道了", null));
  }

  /**
   * Formats the version name with its version code, using the long code on API 28+. Any lookup
   * failure gives a fixed fallback label.
   */
  private String appVersion() {
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      long code = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
      return info.versionName + "（" + code + "）";
    } catch (Exception e) { return "测试版"; }
  }

  /**
   * Replaces pairing payloads with one of these prefixes and their encoded characters by a
   * placeholder, so copied diagnostics do not carry pairing data.
   */
  private static String redactPairingPayload(String value) {
    return value.replaceAll("(?:XHPAIR1|XHLAN1|OD1|SL1)\\.[A-Za-z0-9_+/=.-]+", "[配对信息已隐藏]");
  }

    /**
     * Draws a white stroked glyph in a 48-unit box centered in the view and scaled to its smaller
     * side. The display glyph is drawn at 0.75 of that size. Kinds without their own branch get a
     * circle, with an "info" mark or a help mark inside.
     */
    static final class Icon extends View {
        private final String kind; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Icon(Context context, String kind) { super(context); this.kind = kind; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save(); canvas.translate(getWidth() / 2f, getHeight() / 2f);
            float scale = Math.min(getWidth(), getHeight()) / 48f;
            canvas.scale(kind.equals("display") ? scale * .75f : scale, kind.equals("display") ? scale * .75f : scale);
            paint.setColor(WHITE); paint.setStrokeWidth(1.8f); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
            if (kind.equals("menu")) { for (int y = -7; y <= 7; y += 7) canvas.drawLine(-10, y, 10, y, paint); }
            else if (kind.equals("account")) { canvas.drawCircle(0, -6, 5, paint); canvas.drawRoundRect(-11, 2, 11, 14, 6, 6, paint); }
            else if (kind.equals("speaker")) {
                Path p = new Path(); p.moveTo(-14, -5); p.lineTo(-7, -5); p.lineTo(1, -12); p.lineTo(1, 12); p.lineTo(-7, 5); p.lineTo(-14, 5); p.close(); canvas.drawPath(p, paint);
                canvas.drawArc(-3, -10, 15, 10, -62, 124, false, paint); canvas.drawArc(-6, -16, 22, 16, -55, 110, false, paint);
            } else if (kind.equals("microphone")) {
                canvas.drawRoundRect(-5, -14, 5, 4, 5, 5, paint); canvas.drawArc(-10, -6, 10, 10, 0, 180, false, paint);
                canvas.drawLine(-10, -4, -10, 0, paint); canvas.drawLine(10, -4, 10, 0, paint); canvas.drawLine(0, 10, 0, 15, paint); canvas.drawLine(-6, 15, 6, 15, paint);
            }
            else if (kind.equals("keyboard")) { canvas.drawRoundRect(-16, -10, 16, 11, 3, 3, paint); for (int y=-5;y<=1;y+=6) for (int x=-10;x<=10;x+=5) canvas.drawPoint(x,y,paint); canvas.drawLine(-7,6,7,6,paint); }
            else if (kind.equals("display")) { canvas.drawRoundRect(-15, -12, 15, 8, 3, 3, paint); canvas.drawLine(0, 8, 0, 14, paint); canvas.drawLine(-7, 14, 7, 14, paint); }
            else if (kind.equals("fit")) { canvas.drawRect(-14,-11,14,11,paint); canvas.drawLine(-7,0,7,0,paint); canvas.drawLine(-7,0,-3,-4,paint); canvas.drawLine(-7,0,-3,4,paint); canvas.drawLine(7,0,3,-4,paint); canvas.drawLine(7,0,3,4,paint); }
            else if (kind.equals("diagnostics")) { canvas.drawRoundRect(-14,-13,14,13,3,3,paint); Path p=new Path(); p.moveTo(-10,2); p.lineTo(-5,2); p.lineTo(-2,-6); p.lineTo(3,8); p.lineTo(7,-1); p.lineTo(11,-1); canvas.drawPath(p,paint); }
            else { canvas.drawCircle(0,0,14,paint); if (kind.equals("info")) { canvas.drawPoint(0,-7,paint); canvas.drawLine(0,-1,0,8,paint); } else { canvas.drawArc(-5,-8,5,2,185,255,false,paint); canvas.drawLine(0,2,0,4,paint); canvas.drawPoint(0,9,paint); } }
            canvas.restore();
        }
    }

    /**
     * Builds the diagnostic text, with pairing payloads redacted, and offers to copy it to the
     * clipboard.
     */
    private void diagnostics() { String diagnostic = redactPairingPayload("先红副屏助手 " + appVersion() + "\n设备：" + Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid：" + Build.VERSION.RELEASE + "\n显示状态：" + displayDescription + "\n连接状态：" + lastStatus + "\n输入方式：" + (inputMode.equals(MOUSE_MODE) ? "鼠标方式" : "触摸方式") + "\n画面适配：" + sizingMode.label + "\n本地光标：" + (previewCursor.getVisibility() == View.VISIBLE ? "显示" : "隐藏") + "\n传输诊断：" + receiver.connectionDiagnostics() + "\n局域网唤醒：" + receiver.wakeDiagnostics() + "\n音频：" + receiver.audioDiagnostics()); showDialog("android.dialog.21", new AlertDialog.Builder(this).setTitle("连接诊断").setMessage(diagnostic).setNegativeButton("关闭", null).setPositiveButton("复制", (dialog, which)->{ ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("连接诊断", diagnostic)); Toast.makeText(this, "已复制诊断", Toast.LENGTH_SHORT).show(); })); }

    /**
     * Shows an error dialog when the message contains a failure keyword or starts with the
     * connection-ended prefix, differs from the last shown error, and comes at least 30 seconds
     * after the last dialog. A heartbeat timeout is skipped while wake is offered, since the
     * waiting card already handles it.
     */
    @Override public void onStatus(String message) { lastStatus = message; status.setText(message); waitingDetail.setText(message);
        boolean connectionFailure = (message.contains("错误") || message.contains("失败") || message.startsWith("连接结束")) && !message.equals(lastError);
        boolean inspectingHeartbeat = message.contains("电脑心跳超时") && receiver.canWakeSelectedHost() && receiver.wakeNeedsAttention(SystemClock.elapsedRealtime());
        if (foreground && !inspectingHeartbeat && connectionFailure && SystemClock.elapsedRealtime() - lastErrorDialogAt > 30_000) { lastError = message; lastErrorDialogAt = SystemClock.elapsedRealtime(); showDialog("android.dialog.22", new AlertDialog.Builder(this).setTitle("连接遇到问题").setMessage(message + "\n\n请根据提示原因检查连接。若提示解码、画面尺寸或设备能力超限，请降低电脑端输出分辨率后重试；若无法建立连接，请检查同一局域网、IP 与 TCP 9000。可在诊断中复制当前状态。").setPositiveButton("知道了", null)); }
    }

    /**
     * Coalesces cursor updates. Only one frame is queued at a time, and it runs at the next
     * animation frame on the UI thread.
     */
    private void scheduleCursorFrame() {
        synchronized (cursorLock) { if (cursorFramePending) return; cursorFramePending = true; }
        uiHandler.post(() -> {
            CursorOverlayView cursor = previewCursor;
            if (cursor != null) cursor.postOnAnimation(cursorFrame);
            else synchronized (cursorLock) { cursorFramePending = false; }
        });
    }

    /**
     * Takes positions only with a non-negative sequence newer than the current one, so reordered
     * updates are ignored. The cursor is visible only if both coordinates pass
     * CursorOverlayView.unit. The cursor image is kept, and a follow is requested.
     */
    @Override public void onCursor(float x, float y, boolean visible, long sequence) {
        synchronized (cursorLock) {
            // Ignore invalid or stale cursor updates.
            if (sequence < 0 || sequence <= cursorState.sequence) return;
            cursorState = new CursorOverlayView.State(x, y, visible && CursorOverlayView.unit(x) && CursorOverlayView.unit(y), sequence, cursorState.image, cursorState.nw, cursorState.nh, cursorState.ax, cursorState.ay);
            cursorFollowPending = true;
        }
        scheduleCursorFrame();
    }

    /**
     * Takes only valid images and metrics, and keeps the current position, visibility and
     * sequence.
     */
    @Override public void onCursorImage(Bitmap bitmap, float width, float height, float anchorX, float anchorY) {
        if (!CursorOverlayView.validBitmap(bitmap) || !CursorOverlayView.validImageMetrics(width, height, anchorX, anchorY)) return;
        synchronized (cursorLock) {
            cursorState = new CursorOverlayView.State(cursorState.x, cursorState.y, cursorState.visible, cursorState.sequence, bitmap, width, height, anchorX, anchorY);
        }
        scheduleCursorFrame();
    }

    /**
     * Clears the cursor and any pending follow, and redraws both outputs.
     */
    public void resetCursor() { synchronized (cursorLock) { cursorState = CursorOverlayView.State.empty(); cursorFollowPending = false; } scheduleCursorFrame(); }

    /**
     * Any connection change resets content bounds, keyboard queries, the secure image, the
     * first-frame state and the cursor. Losing the connection also clears window, mode and gesture
     * state. Connecting clears the last error, so the error dialog can show again at once.
     */
    @Override public void onConnected(boolean connected) { resetContentBounds(); updateCoworkButton(); keyboardTapSerial++; receiver.cancelKeyboardFocus(); onSecureLoginImage(null); firstFrameDisplayed = false; updateWaiting(); resetCursor();
        if (!connected) { closeWindowList(); windowMovePending = false; cancelPreview(); pad.cancel(); clearModePending(); mode.setText("显示模式：等待电脑状态"); } else { lastError = ""; lastErrorDialogAt = -30_001; }
        updateCapabilities(); if (menuOpen && menuPage.equals("hosts")) showPage("hosts"); }
    /**
     * A new frame size resets content margins and restarts sampling if frames are already showing,
     * then refits both outputs.
     */
    @Override public void onVideoSize(int width, int height){ if (videoWidth != width || videoHeight != height) { resetContentBounds(); if (firstFrameDisplayed) uiHandler.post(inspectContent); } videoWidth = width; videoHeight = height; fitPreview(); external.fit(width, height, sizingMode); }
    /**
     * Lost input cancels gestures, and lost mode support ends any pending request, before the
     * flags change and the controllers are reconfigured.
     */
    @Override public void onCapabilities(boolean input, boolean tools){ if (!input) cancelPreview(); if (!tools) clearModePending(); hostInput = input; sideTools = tools; configureInput(); updateCapabilities(); if (menuOpen && menuPage.equals("mode")) showPage("mode"); }
    /**
     * Any state other than transitioning ends a pending mode request. Unknown states are shown as
     * received, with the display name appended when one is given.
     */
    @Override public void onDisplayState(String state, String display) { closeWindowList(); if (!state.equals("transitioning")) clearModePending(); mode.setText("显示模式：" + (state.equals("mirror") ? "镜像" : state.equals("extend") ? "扩展" : state.equals("transitioning") ? "电脑正在切换，请稍候" : state) + (display == null || display.isEmpty() ? "" : " · " + display)); if (menuOpen && menuPage.equals("mode")) showPage("mode"); }

    /**
     * Gate shared by observeKeyboardTap, the delayed focus queries and onKeyboardFocus.
     */
    private boolean automaticKeyboardEnabled(){ return false; }

}
