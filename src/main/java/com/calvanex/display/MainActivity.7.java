package com.calvanex.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements ReceiverServer.Listener {
    private ReceiverServer receiver;
    private FrameLayout root;
    private FrameLayout stage;
    private SurfaceView preview;
    private TouchPadView pad;
    private CursorOverlayView previewCursor;
    private Bitmap secureBitmap;
    private Surface phoneSurface;
    private ExternalDisplayController external;
    private boolean externalPresent;
    private boolean firstFrameDisplayed;
    private boolean foreground;
    private boolean startupResumed;
    private long keyboardTapSerial;
    private AlertDialog startupWelcome;
    private String activeSurfaceId = "";
    private TextView displayInfo;
    private String displayDescription = "尚未检测到外接显示器";
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private VideoSizingMode sizingMode = VideoSizingMode.STRETCH;
    private final ViewportPolicy viewport = new ViewportPolicy();
    private VideoContentBounds contentBounds = VideoContentBounds.FULL;
    private VideoContentBounds pendingContentBounds = VideoContentBounds.FULL;
    private int contentSamples;
    private int contentGeneration;
    private final Runnable inspectContent = this::sampleContentBounds;
    private final MicrophoneConsent microphoneConsent = new MicrophoneConsent();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Runnable wakePresentationTick = new Runnable() {
        @Override
        public void run() {
            // The tick reschedules itself only while foreground, so the loop ends on its own after
            // onStop.
            if (!foreground) return;
            updateWaiting();
            uiHandler.postDelayed(this, 1000);
        }
    };
    private String menuPage = "home";
    private boolean menuTouching;
    private final Runnable hideMenu = () -> {
        // The menu stays open while a dialog is showing or a finger is still on it.
        if (dialogDepth == 0 && !menuTouching) closeMenu();
    };
    private boolean menuOpen;
    private boolean relayQuotaResumed;
    private boolean relayQuotaLoading;
    private long relayQuotaFollowUntil;
    private AlertDialog relayQuotaDialog;
    private boolean coworkJoining;
    private int coworkEntitlementRequest;
    private AlertDialog coworkExitDialog;
    private final Runnable relayQuotaTick = this::refreshRelayQuota;
    private JSONArray accountHostRows;
    private boolean accountLabelsResumed;
    private int accountHostGeneration;
    private final Runnable automaticUpdateCheck = () -> checkAppUpdate(false);
    private OnBackInvokedCallback modernBackCallback;
    private LANIPPairing ipPairing;
    private AlertDialog ipWaiting;
    private void accountHostBadge(LinearLayout parent, String address) {
        if (AccountHostLabels.registered(accountHostRows, address))
            parent.addView(text("本账号已登记", 12, 0xffa5b5c9));
    }
    private void refreshRelayQuota() {
        // At most one fetch runs at a time; when loading is true, the pending fetch's completion
        // schedules the next tick.
        if (!relayQuotaResumed || relayQuotaLoading) return;
        long now = SystemClock.elapsedRealtime();
        // A metered relay extends the follow window to 30 s past now on every tick; once the
        // window lapses, ticks only re-poll every 5 s without fetching.
        if (receiver.hasMeteredRelay()) relayQuotaFollowUntil = now + 30000;
        if (now > relayQuotaFollowUntil) {
            uiHandler.postDelayed(relayQuotaTick, 5000);
            return;
        }
        ProductAccount account = ProductAccount.get(this);
        relayQuotaLoading = true;
        ProductAccount.WORKER.execute(() -> {
            // The generation is read before the network calls, so observe can tell whether the
            // account changed while they ran.
            long generation = account.accountGeneration();
            long accountId = 0;
            // Stays -1 when there is no signed-in account or either call throws.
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
                // The result is applied only if the activity is still resumed and alive; otherwise
                // polling stops until the next onResume.
                if (relayQuotaResumed && !isFinishing() && !isDestroyed()) {
                    relayQuotaDialog = RelayQuotaNotice.observe(this, account, generation,
                            finalAccountId, finalRemaining, relayQuotaDialog, !Locale.getDefault().getLanguage().equals("zh"));
                    uiHandler.postDelayed(relayQuotaTick, 5000);
                }
            });
        });
    }
    @Override protected void onResume() {
        super.onResume();
        relayQuotaResumed = true;
        // A 1 s window makes the first refresh after resuming fetch at least once, even without a
        // metered relay.
        relayQuotaFollowUntil = SystemClock.elapsedRealtime() + 1000;
        refreshRelayQuota();
        refreshCoworkEntitlement();
        VideoSizingMode mode = ReceiverPresentation.sizing(this);
        if (mode != sizingMode) {
            sizingMode = mode;
            // Zoom and pan reset because the old values belong to the previous sizing mode's
            // geometry.
            viewport.zoom = 1;
            viewport.y = viewport.x = 0;
            fitPreview();
            external.fit(videoWidth, videoHeight, sizingMode);
        }
        accountLabelsResumed = true;
        if (menuOpen && "hosts".equals(menuPage)) refreshAccountHostLabels();
        if (receiver != null) receiver.refreshAudioPermission();
        // Removing before posting keeps repeated resumes from queueing more than one update check.
        uiHandler.removeCallbacks(automaticUpdateCheck);
        uiHandler.postDelayed(automaticUpdateCheck, 2000);
    }
    private void windowActions() {
        showDialog("android.dialog.13", new AlertDialog.Builder(this)
                .setTitle("窗口 · 会员专享").setItems(new String[]{"移入副屏", "移出到电脑主屏"},
                (d, which) -> {
                    try {
                        // Item 0 maps to "in"; every other item maps to "out".
                        receiver.requestWindowList(which == 0 ? "in" : "out");
                    } catch (Exception error) { Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show(); }
                })
                .setNegativeButton("取消", null));
    }
    private void cancelIPPairing() {
        LANIPPairing pairing = ipPairing;
        // The field is cleared before close, so a finishing exchange sees a different instance and
        // drops its result.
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
                    // address only validates here; it throws on input that is not accepted.
                    try { LANIPPairing.address(address); }
                    catch (Exception error) {
                        remoteError("请输入有效的局域网 IPv4 地址。");
                        return;
                    }
                    // Starting a new request closes any earlier pairing and its waiting dialog
                    // first.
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
                            // A result from a cancelled or replaced pairing is discarded.
                            if (ipPairing != pairing) return;
                            ipPairing = null;
                            waiting.dismiss();
                            ipWaiting = null;
                            // In the background, the pin is not committed and the pairing is not
                            // imported.
                            if (!foreground) return;
                            if (result != null) {
                                try {
                                    // The host pin is saved before the pairing is imported; if
                                    // either throws, the user is told to request again.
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
        // Bumping the counter marks entitlement requests started before this pause as older than
        // any later one.
        coworkEntitlementRequest++;
        coworkJoining = false;
        clearCoworkWait();
        accountLabelsResumed = false;
        clearAccountHostLabels();
        super.onPause();
    }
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
        // Cleared before updateWaiting and before the surface is released, so those calls see the
        // background state.
        foreground = false;
        // Bumping the serial marks keyboard taps from before the stop as older than later ones.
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
        // Emptying the id makes the next activate rebind the surface and request a keyframe, even
        // for the same id.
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
        // Posted so the work runs after this callback returns; fitPreview still skips while the
        // stage has no size.
        root.post(() -> {
            immersive();
            layoutTools();
            fitPreview();
            if (externalPresent) external.start();
            else usePhone();
        });
    }
    private void activate(String id, Surface surface, int width, int height, float density) {
        if (!foreground) return;
        // The output surface is swapped, and a keyframe requested, only when the target changes;
        // size and density are sent on every call.
        if (!id.equals(activeSurfaceId)) {
            activeSurfaceId = id;
            receiver.setOutputSurface(surface);
            receiver.requestKeyframe();
        }
        // Width and height are clamped to at least 1, so the panel never gets a zero size.
        receiver.setPanel(Math.max(1, width), Math.max(1, height), density);
    }

    private void usePhone() {
        if (!foreground || externalPresent || phoneSurface == null || !phoneSurface.isValid()) return;
        DisplayMetrics metrics = new DisplayMetrics(); getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        activate("phone", phoneSurface, metrics.widthPixels, metrics.heightPixels, metrics.density);
    }

    private void updateDisplay() {
        // A secure login image takes priority over both the phone preview and the touch pad.
        if (secureBitmap != null) { stage.setVisibility(View.VISIBLE); pad.setVisibility(View.GONE); preview.setVisibility(View.INVISIBLE); return; }
        cancelPreview(); pad.cancel();
        displayInfo.setText(externalPresent ? "外接显示器：" + displayDescription
                : "尚未检测到外接显示器；有 Type-C 接口不代表支持 HDMI，可先在手机接收桌面。");
        // INVISIBLE still takes part in layout, so the preview keeps the size applyViewport needs.
        preview.setVisibility(externalPresent ? View.INVISIBLE : View.VISIBLE);
        pad.setVisibility(externalPresent ? View.VISIBLE : View.GONE);
        stage.setVisibility(externalPresent ? View.GONE : View.VISIBLE);
    }

    private void fitPreview() {
        if (stage.getWidth() == 0 || stage.getHeight() == 0) return;
        applyViewport();
    }

    private void zoomPreview(float factor) {
        viewport.scale(factor);
        applyViewport();
    }

    private void applyViewport() {
        if (preview == null || preview.getWidth() <= 0 || preview.getHeight() <= 0) return;
        VideoContentBounds bounds = contentBounds;
        // Example: a 1280-wide video with widthFraction 0.75 gives 960 visible source pixels for
        // the sizing geometry.
        int sourceVisibleWidth = Math.round(videoWidth * bounds.widthFraction());
        int sourceVisibleHeight = Math.round(videoHeight * bounds.heightFraction());
        VideoSizingMode.Geometry geometry = sizingMode.geometry(sourceVisibleWidth, sourceVisibleHeight,
                stage.getWidth(), stage.getHeight());
        viewport.size(stage.getWidth(), stage.getHeight(), geometry.width, geometry.height);
        // Dividing by the fraction scales the whole video so its visible part fills the geometry;
        // a 1200-wide geometry at zoom 1 and fraction 0.75 gives 1600.
        float width = geometry.width * viewport.zoom / bounds.widthFraction(), height = geometry.height * viewport.zoom / bounds.heightFraction();
        preview.setPivotX(preview.getWidth() / 2f); preview.setPivotY(preview.getHeight() / 2f);
        preview.setScaleX(width / preview.getWidth()); preview.setScaleY(height / preview.getHeight());
        // The center offset is scaled by the enlarged size, so the visible content, not the full
        // frame, is centered.
        preview.setTranslationX(viewport.x - bounds.centerOffsetX() * width);
        preview.setTranslationY(viewport.y - bounds.centerOffsetY() * height);
        applyContentClip(bounds);
        previewCursor.setViewport(preview, bounds);
    }

    private void applyContentClip(VideoContentBounds bounds) {
        // Only FIT mode clips; the other modes show the whole scaled surface.
        if (bounds.equals(VideoContentBounds.FULL) || sizingMode != VideoSizingMode.FIT) {
            preview.setClipBounds(null);
            return;
        }
        // Multiplying before dividing keeps integer precision: left 10 on an 800-wide preview
        // gives 100.
        int width = preview.getWidth(), height = preview.getHeight();
        // Bounds are expressed on the 80x120 sampling grid.
        preview.setClipBounds(new Rect(
                bounds.left * width / 80,
                bounds.top * height / 120,
                bounds.right * width / 80,
                bounds.bottom * height / 120));
    }

    private void resetContentBounds() {
        // The new generation makes any PixelCopy callback already in flight recycle its bitmap and
        // stop its sampling loop.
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
        // PixelCopy needs API 24; sampling also stops while the video is on an external display,
        // during secure login, or without a valid phone surface.
        if (Build.VERSION.SDK_INT < 24 || !foreground || !firstFrameDisplayed || externalPresent
                || receiver.isSecureLogin()
                || phoneSurface == null || !phoneSurface.isValid()) return;
        int generation = contentGeneration;
        Bitmap bitmap = Bitmap.createBitmap(80, 120,
                Bitmap.Config.ARGB_8888);
        try {
            PixelCopy.request(preview, bitmap, result -> {
                // A stale callback does not reschedule, so only the loop of the current generation
                // continues.
                if (generation != contentGeneration) { bitmap.recycle(); return; }
                if (result == PixelCopy.SUCCESS) {
                    int[] pixels = new int[80 * 120];
                    bitmap.getPixels(pixels, 0, 80, 0, 0,
                            80, 120);
                    updateContentBounds(VideoContentBounds.sample(pixels));
                }
                bitmap.recycle();
                // The next sample is scheduled only from the callback, so at most one copy is
                // outstanding.
                uiHandler.postDelayed(inspectContent, 750);
            }, uiHandler);
        } catch (IllegalArgumentException ignored) { bitmap.recycle(); }
    }

    // New bounds are adopted only after three consecutive matching samples.
    private void updateContentBounds(VideoContentBounds observed) {
        // A sample that differs from the pending one restarts the count at 1.
        if (!pendingContentBounds.closeTo(observed)) {
            pendingContentBounds = observed;
            contentSamples = 1;
            return;
        }
        if (contentSamples < 3) contentSamples++;
        // Example: A, A, A adopts A on the third sample; A, B, B, B adopts B on the fourth. Bounds
        // close to the current ones change nothing.
        if (contentSamples < 3 || contentBounds.closeTo(observed)) return;
        // The preview is cancelled before the bounds change, so any in-progress preview does not
        // carry over into the new framing.
        cancelPreview();
        contentBounds = observed;
        Log.i("XHDisplay", "Video content margins " + observed.left + "," + observed.top + ","
                + observed.right + "," + observed.bottom);
        fitPreview();
    }

}
