package com.calvanex.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MainActivity extends Activity implements ReceiverServer.Listener {

    private TextView address;
    private TextView capability;
    private TextView displayInfo;
    private Button extend;
    private Button fit;
    private View floating;
    private View floatingKeyboard;
    private View floatingSwitch;
    private int insetBottom;
    private int insetLeft;
    private int insetRight;
    private int insetTop;
    private Button keyboard;
    private ScrollView menuScroll;
    private TextView menuTitle;
    private Button mirror;
    private TextView mode;
    private TouchPadView pad;
    private LinearLayout panel;
    private LinearLayout panelBody;
    private SurfaceView preview;
    private CursorOverlayView previewCursor;
    private GestureTouchController previewGestures;
    private ReceiverServer receiver;
    private FrameLayout root;
    private ImageView secureImage;
    private FrameLayout stage;
    private TextView status;
    private LinearLayout waiting;
    private TextView waitingDetail;
    private WaitingLogoView waitingLogo;
    private TextView waitingTitle;
    private Button waitingWake;
    private TextView waitingWakeStatus;

    private final ViewportPolicy viewport = new ViewportPolicy();
    private Surface phoneSurface;
    /**
     * Empty when no output surface is attached; "phone" marks the preview surface.
     */
    private String activeSurfaceId = "";
    /**
     * Used to scale normalized deltas into video pixels for the host.
     */
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private VideoContentBounds contentBounds = VideoContentBounds.FULL;
    private RelativeMouseController previewMouse;
    private RelativeMouseController padMouse;


    private final Handler uiHandler = new Handler(Looper.getMainLooper());


    private AlertDialog keyboardDialog;

    private boolean menuOpen;
    private boolean coworkPicker;
    private boolean menuTouching;
    private boolean foreground;
    /**
     * While this is nonzero, the menu does not auto-hide.
     */
    private int dialogDepth;


    private String menuPage = "home";

    private boolean hostInput;

    /**
     * Runs 6 s after resetHide. It leaves the menu open while a dialog is up or a finger is down,
     * and resetHide arms it again once those clear.
     */
    private final Runnable hideMenu =
            () -> {
                if (dialogDepth == 0 && !menuTouching) closeMenu();
            };

    private void build() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);

        stage = new FrameLayout(this);
        stage.setBackgroundColor(Color.BLACK);
        root.addView(stage, new FrameLayout.LayoutParams(-1, -1));

        preview = new SurfaceView(this);
        // Children stack in the order they are added: preview, then the secure image, then the
        // cursor overlay on top.
        stage.addView(preview, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        preview.setOnTouchListener((v, e) -> previewTouch(e));

        secureImage = new ImageView(this);
        secureImage.setScaleType(ImageView.ScaleType.FIT_XY);
        secureImage.setBackgroundColor(Color.BLACK);
        secureImage.setVisibility(View.GONE);
        stage.addView(secureImage, new FrameLayout.LayoutParams(-1, -1));
        secureImage.setOnTouchListener(
                (v, e) -> {
                    // Touches are consumed even when host input is off or no secure login is
                    // showing, so they never fall through to the preview beneath. Only down, up
                    // and cancel are forwarded; moves are dropped.
                    if (hostInput && receiver.isSecureLogin()) {
                        // Touch position normalized to 0..1 across the secure image.
                        float x = Math.max(0f, Math.min(1f, e.getX() / Math.max(1, v.getWidth())));
                        float y = Math.max(0f, Math.min(1f, e.getY() / Math.max(1, v.getHeight())));
                        int action = e.getActionMasked();
                        if (action == MotionEvent.ACTION_DOWN) receiver.touch("began", x, y);
                        else if (action == MotionEvent.ACTION_UP) receiver.touch("ended", x, y);
                        else if (action == MotionEvent.ACTION_CANCEL) receiver.touch("cancelled", x, y);
                    }
                    return true;
                });

        previewCursor = new CursorOverlayView(this);
        stage.addView(previewCursor, new FrameLayout.LayoutParams(-1, -1));

        preview.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> applyViewport());
        preview.getHolder()
                .addCallback(
                        new SurfaceHolder.Callback() {
                            @Override
                            public void surfaceCreated(SurfaceHolder holder) {
                                // Create and change both store the holder's surface and re-run
                                // usePhone, so a resize attaches it again too.
                                phoneSurface = holder.getSurface();
                                usePhone();
                            }

                            @Override
                            public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
                                phoneSurface = holder.getSurface();
                                usePhone();
                            }

                            @Override
                            public void surfaceDestroyed(SurfaceHolder holder) {
                                // Preview gestures are cancelled before the surface reference is
                                // dropped. The receiver output is cleared only when the phone
                                // surface is the active one, so any other output target stays
                                // attached.
                                cancelPreview();
                                phoneSurface = null;
                                if (activeSurfaceId.equals("phone")) {
                                    activeSurfaceId = "";
                                    receiver.setOutputSurface(null);
                                }
                            }
                        });
        stage.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> fitPreview());
        previewGestures =
                new GestureTouchController(
                        preview,
                        new GestureTouchController.Input() {
                            @Override
                            public void touch(String phase, float x, float y) {
                                if (hostInput && receiver.isConnected()) {
                                    // Coordinates are mapped from the preview view to the source
                                    // frame through contentBounds before they are sent.
                                    receiver.touch(phase, contentBounds.sourceX(x), contentBounds.sourceY(y));
                                }
                            }

                            @Override
                            public void scroll(float x, float y, float dx, float dy) {
                                if (hostInput && receiver.isConnected()) {
                                    // Normalized deltas become video pixels, divided by the
                                    // content's share of the view. A dx of 0.1 with videoWidth
                                    // 1280 and widthFraction 0.5 gives 0.1 × 1280 / 0.5 = 256.
                                    receiver.scroll(
                                            contentBounds.sourceX(x),
                                            contentBounds.sourceY(y),
                                            dx * videoWidth / contentBounds.widthFraction(),
                                            dy * videoHeight / contentBounds.heightFraction());
                                }
                            }

                            @Override
                            public boolean localViewportPannable() {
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
                                    // The touch pad sends its coordinates without contentBounds
                                    // mapping. A dy of 0.05 at videoHeight 720 becomes 36 pixels.
                                    receiver.scroll(x, y, dx * videoWidth, dy * videoHeight);
                                }
                            }
                        });
        pad.setOnTouchListener(
                (v, e) -> {
                    observeKeyboardTap(e);
                    // Returning false lets the pad still handle the event after the keyboard-tap
                    // check.
                    return false;
                });
        // When visible, the pad is above the whole stage.
        root.addView(pad, new FrameLayout.LayoutParams(-1, -1));
        pad.setVisibility(View.GONE);

        // Relative mouse deltas are scaled to video pixels before they are sent to the host.
        MouseState.Sink mouseOutput = (action, x, y, dx, dy) ->
                receiver.pointer(action, x, y, dx * videoWidth, dy * videoHeight);
        previewMouse = new RelativeMouseController(preview, (action, x, y, dx, dy) -> {
            mouseOutput.pointer(action, x, y, dx, dy);
            // The preview follows the cursor for every action except scroll and cancel. padMouse
            // uses mouseOutput directly and never follows.
            if (!action.equals("scroll") && !action.equals("cancel")) followCursor(x, y);
        });
        previewMouse.setZoom(factor -> zoomPreview(factor));
        padMouse = new RelativeMouseController(pad, mouseOutput);
        pad.setMouseController(padMouse);

        status = text("正在启动接收服务…", 16, 0xffeef5fd);
        address = text("TCP 9000", 14, 0xffa5b5c9);
        displayInfo = text("", 14, 0xffa5b5c9);
        capability = text("", 13, 0xffa5b5c9);
        mode = text("显示模式：等待电脑状态", 14, 0xffeef5fd);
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

        waitingTitle = text("等待电脑连接", 21, 0xffeef5fd);
        waitingTitle.setGravity(Gravity.CENTER);
        waitingTitle.setMaxLines(2);
        waitingTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        waiting.addView(waitingTitle);
        waitingDetail = text("扫码添加电脑 · 自动选择连接方式", 13, 0xffa5b5c9);
        waitingDetail.setGravity(Gravity.CENTER);
        waitingDetail.setMaxLines(3);
        waitingDetail.setPadding(0, dp(12), 0, 0);
        waiting.addView(waitingDetail);
        waitingWake = new Button(this);
        waitingWake.setText("兼容唤醒电脑");
        waitingWake.setAllCaps(false);
        waitingWake.setTextColor(0xffeef5fd);
        waitingWake.setBackgroundTintList(ColorStateList.valueOf(0xff1675e8));
        waiting.addView(waitingWake, new LinearLayout.LayoutParams(-1, dp(54)));
        waitingWakeStatus = text("", 12, 0xffa5b5c9);
        waitingWakeStatus.setGravity(Gravity.CENTER);
        waitingWakeStatus.setMaxLines(4);
        waiting.addView(waitingWakeStatus);
        waitingWake.setOnClickListener(v -> {
            try {
                // A wake is sent only when the receiver flags one as needed and the selected host
                // can be woken; otherwise the click just refreshes the waiting screen. Any
                // exception shows the pairing hint instead and skips updateWaiting.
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
        panel.setClickable(true);
        panel.setPadding(dp(12), dp(8), dp(12), dp(12));
        panel.setBackground(background(0xe6212c3b, 24));
        panel.setElevation(dp(12));
        panel.setVisibility(View.GONE);
        root.addView(panel);

        LinearLayout menuBar = new LinearLayout(this);
        menuBar.setGravity(Gravity.CENTER_VERTICAL);
        panel.addView(menuBar, new LinearLayout.LayoutParams(-1, dp(48)));
        TextView back = text("‹", 32, 0xffeef5fd);
        back.setGravity(Gravity.CENTER);
        menuBar.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        back.setContentDescription("返回或收起菜单");
        back.setOnClickListener(
                v -> {
                    // Home and the cowork picker are top level, so back closes the menu from them;
                    // every other page returns to home.
                    if (menuPage.equals("home") || menuPage.equals("cowork")) closeMenu();
                    else showPage("home");
                });
        menuTitle = text("副屏助手", 18, 0xffeef5fd);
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
                    // The button toggles on keyboardDialog: non-null dismisses it, null opens a
                    // new one.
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
                    // getDisplayCutout exists only from API 28. Each side keeps the larger of the
                    // stable inset and the cutout safe inset.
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
        root.requestApplyInsets();
        // Home is built once and then closed, so the panel starts hidden with the keyboard icon
        // showing.
        showPage("home");closeMenu();
        updateCapabilities();
        updateDisplay();
    }

    private void layoutTools() {
        // A width of 0 means root has not been laid out yet, and every size below would come out
        // at its minimum.
        if (root.getWidth() == 0) return;
        if (waiting != null) {
            FrameLayout.LayoutParams waitingParams = (FrameLayout.LayoutParams) waiting.getLayoutParams();
            // Width stays within 180..320 dp. A 400 dp root with no insets gives 400 − 48 = 352,
            // which is capped to 320.
            int waitingWidth = Math.min(dp(320), Math.max(dp(180), root.getWidth() - insetLeft - insetRight - dp(48)));
            // Params are reapplied only when a value changes, because setLayoutParams requests
            // another layout and this method runs from root's layout listener.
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
        // Keeps room below for the keyboard icon, plus the switch icon stacked 60 dp under it when
        // that is visible.
        int bottomReserve = floatingSwitch.getVisibility() == View.VISIBLE ? dp(60 + 60) : dp(60);
        // The icon sits just below the vertical center, is pulled up to keep the bottom reserve
        // clear, and never goes above the top inset plus 8 dp. On an 800 dp root with no insets
        // and the switch hidden: min(740, 434) = 434 dp.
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
        // The switch icon stays directly under the keyboard icon; the 120 dp reserve above makes
        // room for both.
        int switchTop = keyboardTop + dp(60);
        if (switchButton.rightMargin != right || switchButton.topMargin != switchTop) {
            switchButton.rightMargin = right;
            switchButton.topMargin = switchTop;
            floatingSwitch.setLayoutParams(switchButton);
        }

        // The menu height is never below 120 dp, even on a very short root.
        int maxMenuHeight = Math.max(dp(120), root.getHeight() - insetTop - insetBottom - dp(24));
        int panelWidth = Math.min(dp(330), Math.max(dp(180), root.getWidth() - insetLeft - insetRight - dp(88)));
        int panelHeight = Math.min(dp(350), maxMenuHeight);
        // 76 dp keeps the panel left of the 52 dp icons, which sit 12 dp from the edge, with a 12
        // dp gap.
        int panelRight = dp(76) + insetRight;
        // Centers the panel within the usable height. A 400 dp root with no insets gives
        // maxMenuHeight 376, panel height 350 and top 12 + 13 = 25 dp.
        int panelTop = insetTop + dp(12) + ((maxMenuHeight - panelHeight) / 2);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        if (params.width != panelWidth
                || params.height != panelHeight
                || params.gravity != (Gravity.RIGHT | Gravity.TOP)
                || params.rightMargin != panelRight
                || params.topMargin != panelTop
                || params.leftMargin != 0
                || params.bottomMargin != 0) {
            // New params are built, so the left and bottom margins return to 0.
            FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(panelWidth, panelHeight, Gravity.RIGHT | Gravity.TOP);
            panelParams.rightMargin = panelRight;
            panelParams.topMargin = panelTop;
            panel.setLayoutParams(panelParams);
        }
    }

    /**
     * Any pending hide is dropped first, so at most one is queued. It is armed again only while
     * the activity is in the foreground, the menu is open, no dialog is showing and no finger is
     * down.
     */
    private void resetHide() {
        uiHandler.removeCallbacks(hideMenu);
        if (foreground && menuOpen && dialogDepth == 0 && !menuTouching) {
            uiHandler.postDelayed(hideMenu, 6000);
        }
    }

    /**
     * The pending auto-hide is also removed, so it cannot fire against a menu that is already
     * closed.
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
        // Events are only observed here. super still dispatches every one of them to the views.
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
        return super.dispatchTouchEvent(e);
    }
}
