package com.calvanex.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity implements ReceiverServer.Listener {
    private static final long MODE_REQUEST_TIMEOUT_MS = 70_000L;
    private static final String PREF_MODE = "input-mode";
    private static final String MOUSE_MODE = "mouse";
    private static final long WINDOW_LIST_TTL_MS = 30_000L;
    private ReceiverServer receiver;
    private boolean foreground;
    private boolean externalPresent;

    private TouchPadView pad;
    private FrameLayout stage;
    private LinearLayout waiting;
    private WaitingLogoView waitingLogo;
    private TextView waitingTitle, waitingDetail, waitingWakeStatus;
    private Button waitingWake, keyboard, mirror, extend;
    private TextView capability;
    private TextView mode;
    private ExternalDisplayController external;
    private RelativeMouseController padMouse;
    private SurfaceView preview;
    private CursorOverlayView previewCursor;
    private RelativeMouseController previewMouse;
    private ImageView secureImage;
    private Bitmap secureBitmap;
    private boolean firstFrameDisplayed;
    private long foregroundStartedAt;
    private int dialogDepth;
    private boolean sideTools, menuOpen, hostInput, modePending, windowMovePending;
    private String inputMode = "touch";
    private final ViewportPolicy viewport = new ViewportPolicy();
    private String lastStatus = "准备接收";
    private AlertDialog keyboardDialog;
    private int keyboardPreviousSoftInputMode;
    private long keyboardTapSerial;
    private AlertDialog windowListDialog;
    private long windowListGeneration;
    private Runnable windowListExpiry;
    private final Runnable inspectContent = this::sampleContentBounds;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Map<Button, BooleanSupplier> listWakeAvailability = new LinkedHashMap<>();
    private String menuPage = "home";
    private String coworkWaitingFor;
    private final LinkedHashMap<String, String> coworkLabels = new LinkedHashMap<>();
    private String coworkActive = "";

    private void followCursor(float x, float y) {
        // The viewport follows the cursor only in single-touch mouse mode, on the built-in screen,
        // with no menu or dialog open and mouse input available.
        boolean follow = foreground && !externalPresent && !menuOpen && dialogDepth == 0
                && (previewMouse == null || !previewMouse.isMultiTouch()) && inputMode.equals(MOUSE_MODE) && hostInput
                && receiver.isConnected() && receiver.hasMouseInput();
        if (viewport.follow(x, y, follow)) applyViewport();
    }

    @Override public void onWindowAction(String message) { windowMovePending = false; updateCapabilities(); Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    private void requestMode(String value) {
        // Only one mode request may be outstanding. It also needs side tools and a live
        // connection.
        if (!sideTools || !receiver.isConnected() || modePending) return;
        closeWindowList();
        modePending = true;
        updateCapabilities();
        // clearModePending removes this timeout. Every path that ends the request should call it,
        // or the buttons stay disabled for up to 70 seconds.
        uiHandler.postDelayed(modeTimeout, MODE_REQUEST_TIMEOUT_MS);
        mode.setText("显示模式：正在请求" + (value.equals("mirror") ? "镜像" : "扩展") + "，电脑可能正在准备显示驱动，请稍候（最长约 70 秒）…");
        if (menuOpen && menuPage.equals("mode")) showPage("mode");
        receiver.requestMode(value);
    }
    /**
     * This skips the refresh until the buttons exist, because updateCapabilities uses them
     * directly.
     */
    private void clearModePending() { modePending = false; uiHandler.removeCallbacks(modeTimeout); if (mirror != null) updateCapabilities(); }
    private void configureInput() {
        boolean mouse = inputMode.equals(MOUSE_MODE);
        if (previewCursor != null) previewCursor.setCursorEnabled(mouse);
        if (external != null) external.setCursorEnabled(mouse);
        if (previewMouse != null) previewMouse.configure(mouse && receiver.hasMouseInput());
        if (padMouse != null) padMouse.configure(mouse && receiver.hasMouseInput());
        if (pad != null) pad.setMouseMode(mouse);
    }

    private void setInputMode(String value) {
        // Gestures in progress are cancelled before the mode changes, so no gesture spans both
        // modes.
        cancelPreview();
        pad.cancel();
        inputMode = MouseState.preference(value);
        getPreferences(MODE_PRIVATE).edit().putString(PREF_MODE, inputMode).apply();
        configureInput();
        updateCapabilities();
        showPage("mode");
    }

    private void updateCapabilities() {
        boolean connected = receiver.isConnected();
        // Leaving the connected, input-enabled state cancels any preview gesture in progress.
        if (!connected || !hostInput) cancelPreview();
        keyboard.setEnabled(connected && hostInput);
        mirror.setEnabled(connected && sideTools && !modePending);
        extend.setEnabled(connected && sideTools && !modePending);
        // In mouse mode the pad also needs the host to accept mouse input. Touch mode needs only
        // host input.
        pad.setInputEnabled(connected && hostInput && (!inputMode.equals(MOUSE_MODE) || receiver.hasMouseInput()));
        updateWaiting();
        if (menuOpen && menuPage.equals("home")) showPage("home");
        capability.setText(!connected ? "请在电脑列表中点击要连接的电脑"
                : !hostInput ? "电脑未开放输入控制；当前可接收画面"
                : !sideTools ? "输入控制可用；电脑端暂未提供模式切换"
                : "输入控制与显示模式切换可用");
    }

    private void updateWaiting() {
        if (waiting == null) return;
        boolean switching = coworkWaitingFor != null || (!coworkLabels.isEmpty() && !firstFrameDisplayed);
        // The wake prompt is shown only when no cowork switch is pending and the app is in the
        // foreground.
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
            // The wake controls also need a selected host, since there is nothing to wake
            // otherwise.
            waitingWake.setVisibility(showWake && selected ? View.VISIBLE : View.GONE);
            waitingWake.setEnabled(showWake);
        }
        if (waitingWakeStatus != null) {
            waitingWakeStatus.setVisibility(showWake && selected ? View.VISIBLE : View.GONE);
            waitingWakeStatus.setText(canWake ? receiver.wakeStatus() : "");
        }
    }
    @Override public void onSecureLoginImage(Bitmap image) {
        secureBitmap = image; secureImage.setImageBitmap(image); secureImage.setVisibility(image == null ? View.GONE : View.VISIBLE);
        // FLAG_SECURE stays set only while a login image is shown. A null image clears it and
        // restores the normal display.
        if (image != null) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); stage.setVisibility(View.VISIBLE); pad.setVisibility(View.GONE); preview.setVisibility(View.INVISIBLE); previewCursor.setVisibility(View.GONE); }
        else { getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); previewCursor.setVisibility(View.VISIBLE); updateDisplay(); }
    }
    @Override public void onFirstFrame() {
        // Frames that arrive while in the background are ignored, and firstFrameDisplayed stays
        // false.
        if (!foreground) return;
        firstFrameDisplayed = true;
        updateCoworkButton();
        if (coworkWaitingFor != null && coworkWaitingFor.equals(coworkActive)) { clearCoworkWait(); Log.i("XHCowork", "waiting-logo=hidden-on-target-frame"); }
        // Removing before posting keeps at most one content sampling queued.
        uiHandler.removeCallbacks(inspectContent);
        uiHandler.post(inspectContent);
        enableConnectionNotification();
        // The value is clamped at zero so the log never shows a negative time.
        Log.i("XHDisplay", "App firstFrameMs=" + Math.max(0, SystemClock.elapsedRealtime() - foregroundStartedAt));
        updateWaiting();
    }
    private void closeWindowList() {
        // Invalidates callbacks bound to the previous list
        windowListGeneration++;
        if (windowListExpiry != null) { uiHandler.removeCallbacks(windowListExpiry); windowListExpiry = null; }
        AlertDialog dialog = windowListDialog;
        windowListDialog = null;
        if (dialog != null) dialog.dismiss();
    }
    @Override public void onWindowList(JSONObject response) {
        // Any previous list is dismissed even when this response is then dropped for being in the
        // background or disconnected.
        closeWindowList();
        if (!foreground || !receiver.isConnected()) return;
        // The generation is captured after closeWindowList has incremented it, so every callback
        // below is tied to this list only.
        long generation = windowListGeneration;
        String listId = response.optString("listID");
        String direction = response.optString("direction");
        boolean inward = "in".equals(direction);
        // The deadline uses elapsedRealtime, so wall-clock changes cannot stretch or shorten the
        // 30 second window.
        long expiresAt = SystemClock.elapsedRealtime() + WINDOW_LIST_TTL_MS;
        // TreeMap keeps app groups sorted by name. Items inside each group are sorted by title
        // further down.
        TreeMap<String, ArrayList<JSONObject>> apps = new TreeMap<>();
        int count = 0;
        JSONArray array = response.optJSONArray("items");
        if (array != null) for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            // Items with a blank app name are grouped under one shared fallback label.
            String app = item.optString("app"); if (app.trim().isEmpty()) app = "其他应用";
            apps.computeIfAbsent(app, k -> new ArrayList<>()).add(item); count++;
        }
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(20), dp(12), dp(20), dp(12)); body.setBackgroundColor(0xff17212e);
        body.addView(text(count + " 个窗口 · " + apps.size() + " 个应用", 15, 0xffaebed0));
        TextView expiry = text("列表有效期 30 秒 · 点击窗口即可" + (inward ? "移入副屏" : "移出到电脑主屏"), 13, 0xffaebed0);
        body.addView(expiry);
        ArrayList<View> rows = new ArrayList<>();
        // count includes only non-null entries, so an array of nulls also shows the empty message.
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
                    // Taps from an older list or an already dismissed dialog do nothing.
                    // closeWindowList bumps the generation and clears windowListDialog, so both
                    // checks are needed.
                    if (generation != windowListGeneration || windowListDialog == null) return;
                    // This checks the deadline again at tap time, because the posted expiry
                    // runnable may not have run yet. A late tap disables the rows instead of
                    // sending a move for a stale listID.
                    if (SystemClock.elapsedRealtime() >= expiresAt) {
                        expiry.setText("列表已过期，请点击刷新重新获取"); for (View r : rows) { r.setEnabled(false); }
                        return;
                    }
                    // The list is closed before the move is sent, so a second tap on another row
                    // fails the generation check. Send errors only show as a toast.
                    closeWindowList(); try { receiver.moveWindow(listId, direction, id); } catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }
                });
            }
        }
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false); scroll.addView(body);
        AlertDialog created = showDialog("android.dialog.16", new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(inward ? "选择窗口 · 移入副屏" : "选择窗口 · 移出到电脑主屏").setView(scroll)
                .setNegativeButton("取消", null).setNeutralButton("刷新", (dialog, which) -> {
                    // Refresh works only for the dialog that is still current. It closes the list
                    // first, and the new response reopens it through onWindowList.
                    if (generation != windowListGeneration || windowListDialog != dialog) return; closeWindowList();
                    try { receiver.requestWindowList(direction); } catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }
                }));
        windowListDialog = created;
        // dialogDepth is clamped at zero. windowListDialog is cleared only if it still points at
        // this dialog, so dismissing an old one cannot drop a newer list.
        created.setOnDismissListener(dialog -> {
            if (dialog == keyboardDialog) { getWindow().setSoftInputMode(keyboardPreviousSoftInputMode); keyboardDialog = null; }
            keyboardTapSerial++; receiver.cancelKeyboardFocus(); dialogDepth = Math.max(0, dialogDepth - 1);
            if (windowListDialog == dialog) {
                windowListDialog = null;
                if (windowListExpiry != null) { uiHandler.removeCallbacks(windowListExpiry); windowListExpiry = null; }
            }
            immersive(); resetHide();
        });
        windowListExpiry = () -> {
            // The identity check keeps a stale runnable from greying out rows once this dialog has
            // been replaced or closed.
            if (windowListDialog == created) { expiry.setText("列表已过期，请点击刷新重新获取"); for (View r : rows) { r.setEnabled(false); r.setAlpha(0.45F); } }
        };
        uiHandler.postDelayed(windowListExpiry, WINDOW_LIST_TTL_MS);
    }
}
