package com.calvanex.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements ReceiverServer.Listener {
    private enum StartupEntry { CHECKING, WELCOME, ACCOUNT, OPEN_HOSTS, COMPLETE }

    private ReceiverServer receiver;
    private ExternalDisplayController external;
    private final ViewportPolicy viewport = new ViewportPolicy();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private OnBackInvokedCallback modernBackCallback;

    private TextView address;
    private TextView capability;
    private TextView displayInfo;
    private TextView mode;
    private LinearLayout panelBody;
    private AlertDialog pairingDialog;
    private boolean menuOpen;
    private String menuPage = "home";
    private int dialogDepth;

    private String inputMode = "touch";
    private String lastStatus = "准备接收";
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private boolean foreground;
    private long foregroundStartedAt;
    private boolean firstFrameDisplayed;

    private AlertDialog keyboardDialog;
    private long keyboardTapSerial;
    private int keyboardPreviousSoftInputMode;

    private VideoSizingMode sizingMode = VideoSizingMode.STRETCH;
    private StartupEntry startupEntry = StartupEntry.CHECKING;
    private boolean externalPresent;
    private boolean accountLabelsResumed;
    private final Runnable wakePresentationTick = new Runnable() {
        @Override public void run() {
            if (!foreground) return;
            updateWaiting();
            uiHandler.postDelayed(this, 1000L);
        }
    };
    private final Runnable hideMenu = () -> {
        // Auto-hide never closes the menu while a dialog is open or the panel is being touched.
        if (this.dialogDepth == 0 && !this.menuTouching) this.closeMenu();
    };
    private int accountHostGeneration;
    private JSONArray accountHostRows;


    private void manageHost(RemoteHostStore.Host host) {
        // Without remote access, tapping a host does nothing.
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
                            // The host list is refreshed only if the menu is still open when the
                            // deletion finishes.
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
        if (ordinaryHostActionsLocked()) return;
        closeMenu();
        startActivityForResult(new Intent(this, PairingScannerActivity.class), 51);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Any result from the account step moves startup on to the host list, including a
        // cancelled one.
        if (request == 7102 && startupEntry == StartupEntry.ACCOUNT) {
            startupEntry = StartupEntry.OPEN_HOSTS;
            presentStartupEntry();
        }
        if (request == 51 && result == RESULT_OK && data != null) {
            confirmPairing(data.getStringExtra("pairingCode"));
        }
    }

    private void confirmPairing(String value) {
        // Pairing codes are routed by prefix. Unified and LAN codes skip the remote-allowed check;
        // only the relay form below requires it.
        if (value != null && value.startsWith("XHPAIR1.")) {
            try {
                // Parsing takes the current time, so the same code can be rejected later, for
                // example once it has expired.
                UnifiedPairing pairing = UnifiedPairing.parse(value, System.currentTimeMillis());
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
            // This parse only validates the code. The raw string is what gets imported after
            // confirmation.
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
        // With remote access disallowed, a code that matches neither prefix is ignored without any
        // message.
        if (!receiver.remoteAllowed()) return;
        try {
            RelayInvitation invitation = RelayInvitation.parse(value);
            // The parsed invitation is only a validity check and is destroyed at once. The raw
            // value is parsed again on import.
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
        if (menuOpen) showPage(menuPage);
        // A stale security-code prompt is closed once the receiver reports that no pairing is
        // pending.
        if (pairingDialog != null && pairingDialog.isShowing() && !receiver.pairingPending()) pairingDialog.dismiss();
    }

    @Override public void onRemotePairingPrompt(String code) {
        // Prompts arriving in the background are dropped. A new prompt replaces any one already
        // showing.
        if (!foreground || !receiver.remoteAllowed()) return;
        if (pairingDialog != null && pairingDialog.isShowing()) pairingDialog.dismiss();
        pairingDialog = showDialog("android.dialog.11", new AlertDialog.Builder(this)
                .setTitle("准备跨网连接")
                .setMessage("请在电脑上核对以下安全码，完全一致后选择允许：\n\n" + code + "\n\n完成一次后，外出无需再次扫码。")
                .setPositiveButton("知道了", null));
    }

    private void registerModernBack() {
        // API 33+ uses the back dispatcher. Older versions reach handleBack through onBackPressed.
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

    private void setFit(VideoSizingMode sizingMode) {
        // A new sizing mode resets zoom and pan, so the video starts unshifted in the new mode.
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
        if (receiver.isConnected()) return receiver.connectionRouteLabel();
        return "等待已选择的电脑连接";
    }

    private void refreshLocalAddress() {
        address.setText("本机（手机）局域网地址：" + receiver.addresses()
                + "\n供电脑连接本机 · TCP 9000 · 同一局域网");
    }

    private void connectionInfo() {
        refreshLocalAddress();
        showDialog("android.dialog.12", new AlertDialog.Builder(this)
                .setTitle("连接信息")
                .setMessage(lastStatus + "\n\n" + address.getText() + "\n\n" + displayInfo.getText() + "\n\n"
                        + capability.getText() + "\n" + mode.getText() + "\n\n" + receiver.connectionRouteLabel()
                        + "\n\n跨网准备状态：" + receiver.remoteStatus()
                        + "\n\n局域网唤醒：" + receiver.wakeDiagnostics())
                .setPositiveButton("关闭", null));
    }

    @Override protected void onStart() {
        super.onStart();
        foreground = true;
        // Removing the tick before posting it keeps a single one-second chain running, even after
        // repeated starts.
        uiHandler.removeCallbacks(wakePresentationTick);
        uiHandler.post(wakePresentationTick);
        foregroundStartedAt = SystemClock.elapsedRealtime();
        firstFrameDisplayed = false;
        updateWaiting();
        immersive();
        resetHide();
        // The panel size is only reported from this phone's screen when no external display is
        // present.
        if (!externalPresent) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            receiver.setPanel(metrics.widthPixels, metrics.heightPixels, metrics.density);
        }
        receiver.resumeForeground();
        updateWaiting();
        // After startup is complete, a missing selected host brings up the host list.
        if (startupEntry == StartupEntry.COMPLETE && receiver.selectedHostId() == null) showPage("hosts");
        external.start();
        external.fit(videoWidth, videoHeight, sizingMode);
        usePhone();
        refreshLocalAddress();
    }

    private void clearAccountHostLabels() {
        // Bumping the generation makes any in-flight account fetch drop its result when it
        // returns.
        accountHostGeneration++;
        accountHostRows = null;
        if (panelBody != null && menuOpen && "hosts".equals(menuPage)) {
            listWakeAvailability.clear();
            panelBody.removeAllViews();
            buildHostList();
        }
    }

    private void refreshAccountHostLabels() {
        final int generation = ++accountHostGeneration;
        accountHostRows = null;
        // Fetches the account's device rows off the UI thread. The generation captured here lets a
        // later refresh or clear make this result stale.
        ProductAccount.WORKER.execute(() -> {
            JSONArray rows;
            try {
                ProductAccount account = ProductAccount.get(this);
                JSONObject identity = account.identity();
                if (identity == null) return;
                String owner = identity.toString();
                rows = account.devices();
                // Rows are discarded if the signed-in identity changed while the device list was
                // loading, so one account's rows never label another account's hosts.
                if (!owner.equals(String.valueOf(account.identity()))) return;
            } catch (Exception unavailable) {
                return;
            }
            runOnUiThread(() -> {
                // Results apply only if no newer refresh or clear happened and the host page is
                // still open in the foreground; otherwise they are dropped.
                if (generation != accountHostGeneration || !accountLabelsResumed || !foreground
                        || !menuOpen || !"hosts".equals(menuPage)) return;
                accountHostRows = rows;
                // Wake buttons are tracked per rebuild, so the old entries must go before the list
                // is rebuilt.
                listWakeAvailability.clear();
                panelBody.removeAllViews();
                buildHostList();
            });
        });
    }

    private final Map<Button, BooleanSupplier> listWakeAvailability = new LinkedHashMap<>();

    private AlertDialog showDialog(String label, AlertDialog.Builder builder) {
        // The depth count and the cancelled hide timer keep the menu open while any dialog is up.
        // The dismiss listener below undoes both.
        dialogDepth++;
        uiHandler.removeCallbacks(hideMenu);
        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(ignored -> {
            // Only the keyboard dialog changed the window's soft-input mode, so only its dismissal
            // restores the saved mode.
            if (dialog == keyboardDialog) {
                getWindow().setSoftInputMode(keyboardPreviousSoftInputMode);
                keyboardDialog = null;
            }
            // Every dismissal bumps the tap serial and cancels keyboard focus, not just the
            // keyboard dialog's.
            keyboardTapSerial++;
            receiver.cancelKeyboardFocus();
            // Clamped at zero so an extra dismissal cannot push the depth negative and block the
            // menu from hiding.
            dialogDepth = Math.max(0, dialogDepth - 1);
            immersive();
            resetHide();
        });
        // The dialog is shown before the banner slot is attached.
        dialog.show();
        HiddenBannerSlot.attachDialog(dialog, label);
        return dialog;
    }

    private void inputChoice(LinearLayout parent, String value, String label, boolean supported) {
        boolean selected = inputMode.equals(value);
        Button button = button(parent, (selected ? "✓ " : "切换为") + label, () -> setInputMode(value));
        button.setSelected(selected);
        // Unsupported modes stay visible but disabled and dimmed, and their description says the
        // computer does not support them.
        button.setEnabled(supported);
        button.setTextColor(supported ? -1116675 : -7891547);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(12));
        background.setColor(!supported ? -14208192 : selected ? -15305240 : -14401185);
        background.setStroke(dp(selected ? 2 : 1), !supported ? -12168608 : selected ? -7683585 : -9659447);
        button.setBackgroundTintList(null);
        button.setBackground(background);
        button.setAlpha(supported ? 1f : 0.6f);
        button.setContentDescription((selected ? "已选中，" : "切换为，") + label + (supported ? "" : "，当前电脑不支持"));
    }

    private void setListWakeState(Button button, boolean available) {
        button.setEnabled(available);
        button.setAlpha(available ? 1f : 0.55f);
        button.setTextColor(available ? -1116675 : -7104611);
        button.setBackgroundTintList(ColorStateList.valueOf(available ? -13613474 : -13092032));
        button.setContentDescription(available ? "兼容唤醒，可用" : "兼容唤醒，当前不可用");
    }

    private Button button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(13.0f);
        button.setMaxLines(2);
        button.setAllCaps(false);
        button.setTextColor(-1116675);
        button.setBackgroundTintList(ColorStateList.valueOf(-13613474));
        // Zero width with weight 1 makes buttons in one row share the width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(54), 1);
        params.setMargins(dp(2), 0, dp(2), 0);
        parent.addView(button, params);
        // Any button press also restarts the menu's hide timer.
        button.setOnClickListener(view -> { action.run(); resetHide(); });
        return button;
    }

    private int dp(int value) {
        // Adding 0.5 rounds to the nearest pixel. For example, 54 dp at density 2.625 gives 141.75
        // + 0.5 = 142.25, which becomes 142 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
