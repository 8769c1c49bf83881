package com.calvanex.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends Activity implements ReceiverServer.Listener {
    private boolean cursorFollowPending;
    private boolean cursorFramePending;
    private ExternalDisplayController external;
    private boolean firstFrameDisplayed;
    private boolean foreground;
    private boolean hostInput;
    private long keyboardTapSerial;
    private boolean menuOpen;
    private TextView mode;
    private TouchPadView pad;
    private CursorOverlayView previewCursor;
    private ReceiverServer receiver;
    private boolean sideTools;
    private TextView status;
    private TextView waitingDetail;
    private boolean windowMovePending;
    private String inputMode = "touch";
    private String lastStatus = "准备接收";
    private String displayDescription = "尚未检测到外接显示器";
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private VideoSizingMode sizingMode = VideoSizingMode.STRETCH;
    private final Runnable inspectContent = this::sampleContentBounds;
    /**
     * Starts more than 30 s before zero so the first failure dialog is never throttled:
     * elapsedRealtime() is at least 0, and 0 - (-30001) = 30001 > 30000.
     */
    private long lastErrorDialog = -30001L;
    private String lastError = "";
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private String menuPage = "home";
    private final Object cursorLock = new Object();
    private CursorOverlayView.State cursorState = CursorOverlayView.State.empty();

    private enum StartupEntry { CHECKING, WELCOME, ACCOUNT, OPEN_HOSTS, COMPLETE }

    static final class Icon extends View {
        private final String kind; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Icon(Context context, String kind) { super(context); this.kind = kind; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save(); canvas.translate(getWidth() / 2f, getHeight() / 2f);
            // Glyphs are drawn on a 48-unit grid centred in the view; for example, a 96 px view
            // gives scale 2. The display glyph uses 75% of that.
            float scale = Math.min(getWidth(), getHeight()) / 48f;
            canvas.scale(kind.equals("display") ? scale * .75f : scale, kind.equals("display") ? scale * .75f : scale);
            paint.setColor(0xffeef5fd); paint.setStrokeWidth(1.8f); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND);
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
     * The whole text is redacted before display, so the copied text matches what is shown.
     */
    private void diagnostics() { String version = appVersion(); String diagnostic = redactPairingPayload("先红副屏助手 " + version + "\n设备：" + Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid：" + Build.VERSION.RELEASE + "\n显示状态：" + displayDescription + "\n连接状态：" + lastStatus + "\n输入方式：" + (inputMode.equals("mouse") ? "鼠标方式" : "触摸方式") + "\n画面适配：" + sizingMode.label + "\n本地光标：" + (previewCursor.getVisibility() == View.VISIBLE ? "显示" : "隐藏") + "\n传输诊断：" + receiver.connectionDiagnostics() + "\n局域网唤醒：" + receiver.wakeDiagnostics() + "\n音频：" + receiver.audioDiagnostics()); showDialog("android.dialog.21", new AlertDialog.Builder(this).setTitle("连接诊断").setMessage(diagnostic).setNegativeButton("关闭", null).setPositiveButton("复制", (a,b)->{ ((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("连接诊断", diagnostic)); Toast.makeText(this, "已复制诊断", Toast.LENGTH_SHORT).show(); })); }

    @Override public void onStatus(String message) { lastStatus = message; status.setText(message); waitingDetail.setText(message);
        // A repeat of the last message that got a dialog is not treated as a new failure.
        boolean connectionFailure = (message.contains("错误") || message.contains("失败") || message.startsWith("连接结束")) && !message.equals(lastError);
        // A heartbeat timeout on a host that can be woken and needs wake attention gets no error
        // dialog.
        boolean inspectingHeartbeat = message.contains("电脑心跳超时") && receiver.canWakeSelectedHost() && receiver.wakeNeedsAttention(SystemClock.elapsedRealtime());
        // Shown only in the foreground, and at most once per 30 s. lastError is recorded only when
        // a dialog actually appears.
        if (foreground && !inspectingHeartbeat && connectionFailure && SystemClock.elapsedRealtime() - lastErrorDialog > 30_000) { lastError = message; lastErrorDialog = SystemClock.elapsedRealtime(); showDialog("android.dialog.22", new AlertDialog.Builder(this).setTitle("连接遇到问题").setMessage(message + "\n\n请根据提示原因检查连接。若提示解码、画面尺寸或设备能力超限，请降低电脑端输出分辨率后重试；若无法建立连接，请检查同一局域网、IP 与 TCP 9000。可在诊断中复制当前状态。").setPositiveButton("知道了", null)); }
    }

    private void scheduleCursorFrame() {
        // Coalesces bursts of cursor updates: while a frame is pending, later calls only replace
        // cursorState and the pending frame draws the newest one.
        synchronized (cursorLock) { if (cursorFramePending) return; cursorFramePending = true; }
        uiHandler.post(() -> {
            CursorOverlayView cursor = previewCursor;
            if (cursor != null) cursor.postOnAnimation(cursorFrame);
            else synchronized (cursorLock) { cursorFramePending = false; }
        });
    }

    @Override public void onCursor(float x, float y, boolean visible, long sequence) {
        synchronized (cursorLock) {
            // Ignore invalid or stale cursor updates.
            if (sequence < 0 || sequence <= cursorState.sequence) return;
            // Visibility is forced off unless both coordinates pass unit(). The image fields carry
            // over unchanged.
            cursorState = new CursorOverlayView.State(x, y, visible && CursorOverlayView.unit(x) && CursorOverlayView.unit(y), sequence, cursorState.image, cursorState.nw, cursorState.nh, cursorState.ax, cursorState.ay);
            cursorFollowPending = true;
        }
        scheduleCursorFrame();
    }

    @Override public void onCursorImage(Bitmap bitmap, float width, float height, float anchorX, float anchorY) {
        // Bad bitmaps or metrics are dropped and the previous image stays in use.
        if (!CursorOverlayView.validBitmap(bitmap) || !CursorOverlayView.validImageMetrics(width, height, anchorX, anchorY)) return;
        synchronized (cursorLock) {
            // An image change keeps the position and sequence. So a position update must still
            // carry a higher sequence than the last accepted one.
            cursorState = new CursorOverlayView.State(cursorState.x, cursorState.y, cursorState.visible, cursorState.sequence, bitmap, width, height, anchorX, anchorY);
        }
        scheduleCursorFrame();
    }

    /**
     * Replaces the whole state, sequence included, so updates after a reset are judged against the
     * empty state's sequence.
     */
    public void resetCursor() { synchronized (cursorLock) { cursorState = CursorOverlayView.State.empty(); cursorFollowPending = false; } scheduleCursorFrame(); }

    /**
     * Runs for both connect and disconnect, so cursor, keyboard focus and first-frame state never
     * carry over between sessions.
     */
    @Override public void onConnected(boolean connected) { resetContentBounds(); updateCoworkButton(); keyboardTapSerial++; receiver.cancelKeyboardFocus(); onSecureLoginImage(null); firstFrameDisplayed = false; updateWaiting(); resetCursor();
        // On reconnect the error throttle is cleared, so the first failure of the new connection
        // shows at once, even if it repeats the old text.
        if (!connected) { closeWindowList(); windowMovePending = false; cancelPreview(); pad.cancel(); clearModePending(); mode.setText("显示模式：等待电脑状态"); } else { lastError = ""; lastErrorDialog = -30_001; }
        updateCapabilities(); if (menuOpen && menuPage.equals("hosts")) showPage("hosts"); }
    /**
     * Content bounds are resampled only when the size really changes and a frame has already been
     * shown. The new size is stored after the comparison.
     */
    @Override public void onVideoSize(int width, int height){ if (videoWidth != width || videoHeight != height) { resetContentBounds(); if (firstFrameDisplayed) uiHandler.post(inspectContent); } videoWidth = width; videoHeight = height; fitPreview(); external.fit(width, height, sizingMode); }
    /**
     * Pending preview or mode work is cancelled before the flags change, so it cannot outlive a
     * lost capability.
     */
    @Override public void onCapabilities(boolean input, boolean tools){ if (!input) cancelPreview(); if (!tools) clearModePending(); hostInput = input; sideTools = tools; configureInput(); updateCapabilities(); if (menuOpen && menuPage.equals("mode")) showPage("mode"); }
    /**
     * Only "transitioning" keeps a pending mode change alive. Unknown states are shown as
     * received.
     */
    @Override public void onDisplayState(String state, String display) { closeWindowList(); if (!state.equals("transitioning")) clearModePending(); mode.setText("显示模式：" + (state.equals("mirror") ? "镜像" : state.equals("extend") ? "扩展" : state.equals("transitioning") ? "电脑正在切换，请稍候" : state) + (display == null || display.isEmpty() ? "" : " · " + display)); if (menuOpen && menuPage.equals("mode")) showPage("mode"); }

    private boolean automaticKeyboardEnabled(){ return false; }
}
