package com.calvanex.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class MainActivity extends Activity implements ReceiverServer.Listener {
  private static final long DOUBLE_TAP_WINDOW_MS = 250;
  private static final long[] AUTOMATIC_KEYBOARD_QUERY_DELAYS_MS = { 150, 450, 900 };

  private enum StartupEntry {
    CHECKING,
    WELCOME,
    ACCOUNT,
    OPEN_HOSTS,
    COMPLETE
  }

  private boolean cursorFollowPending;
  private final Object cursorLock = new Object();
  private boolean menuOpen;
  private int dialogDepth;
  private GestureTouchController previewGestures;
  private RelativeMouseController previewMouse;
  private boolean keyboardTap;
  private long keyboardTapAt;
  private float keyboardTapX;
  private float keyboardTapY;
  private long keyboardTapSerial;
  private AlertDialog keyboardDialog;
  private int keyboardPreviousSoftInputMode;
  private ReceiverServer receiver;

  private AndroidUpdateChecker appUpdates;

  private boolean externalPresent;
  private boolean foreground;

  private boolean hostInput;
  private String inputMode = "touch";
  private final Handler uiHandler = new Handler(Looper.getMainLooper());
  private StartupEntry startupEntry = StartupEntry.CHECKING;

  private void cancelPreview() {
    synchronized (cursorLock) {
      cursorFollowPending = false;
    }
    if (previewGestures != null) previewGestures.cancel();
    if (previewMouse != null) previewMouse.cancel();
  }

  private void observeKeyboardTap(MotionEvent e) {
    int action = e.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      keyboardTap = automaticKeyboardEnabled()
          && e.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER
          && foreground && hostInput && !menuOpen && dialogDepth == 0;
      // Bumping the serial on every new touch makes any focus query still pending from an earlier
      // tap do nothing.
      keyboardTapSerial++;
      keyboardTapAt = e.getEventTime();
      keyboardTapX = e.getX();
      keyboardTapY = e.getY();
      // A new touch withdraws any focus query already sent for the previous tap.
      receiver.cancelKeyboardFocus();
    }
    // A second pointer or movement beyond the touch slop means this is not a tap. On ACTION_DOWN
    // the start point was just set, so the distance is zero there.
    if (e.getPointerCount() != 1 || action == MotionEvent.ACTION_POINTER_DOWN
        || Math.hypot(e.getX() - keyboardTapX, e.getY() - keyboardTapY)
            > ViewConfiguration.get(this).getScaledTouchSlop()) keyboardTap = false;
    if (action == MotionEvent.ACTION_UP) {
      // Only a press shorter than 250 ms counts as a tap.
      boolean armed = keyboardTap
          && e.getEventTime() - keyboardTapAt < DOUBLE_TAP_WINDOW_MS;
      keyboardTap = false;
      if (armed) {
        final long serial = keyboardTapSerial;
        // The focus query is retried at 150, 450 and 900 ms after the tap. Once onKeyboardFocus
        // opens the keyboard it bumps the serial, so the later retries are skipped.
        for (long delay : AUTOMATIC_KEYBOARD_QUERY_DELAYS_MS) {
          uiHandler.postDelayed(() -> {
            // Every condition is checked again when the retry runs, because state may have changed
            // during the delay.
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

  @Override public void onKeyboardFocus(final boolean editableFocused) {
    // The reply arrives asynchronously, so the same gates as for the tap are applied again. Secure
    // login never opens the keyboard.
    if (!automaticKeyboardEnabled() || !editableFocused || !foreground || !hostInput
        || menuOpen || dialogDepth != 0 || receiver.isSecureLogin()) return;
    keyboardTapSerial++; receiver.cancelKeyboardFocus(); showKeyboard();
  }

  private boolean previewTouch(MotionEvent e) {
    observeKeyboardTap(e);
    // While preview input is unavailable the event is still consumed, and any gesture in progress
    // is cancelled.
    if (!hostInput || !receiver.isConnected() || externalPresent) {
      cancelPreview(); return true;
    }
    if (inputMode.equals("mouse")) {
      if (!receiver.hasMouseInput()) { cancelPreview(); return true; }
      return previewMouse.event(e);
    }
    return previewGestures != null && previewGestures.event(e);
  }

  private void showKeyboard() {
    // Only one keyboard dialog exists at a time.
    if (!hostInput
        || keyboardDialog != null) return;
    // The session is captured once, so keys and text go only to the input session that was active
    // when the dialog opened.
    final long inputSession = receiver.inputSession();
    final EditText edit = new EditText(this);
    edit.setHint("输入要发送到电脑的文字");
    edit.setMaxLines(5);
    edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4096) });
    LinearLayout box = new LinearLayout(this);
    box.setPadding(dp(18), 0, dp(18), 0);
    box.setOrientation(LinearLayout.VERTICAL);
    box.addView(edit);
    // The clipboard shortcuts are left out during secure login. Each callback also checks again,
    // because login state can change while the dialog is open.
    if (!receiver.isSecureLogin()) {
      box.addView(text("作用于电脑 · 使用电脑剪贴板", 12, 0xffa5b5c9));
      LinearLayout shortcuts = new LinearLayout(this);
      box.addView(shortcuts);
      for (String[] spec : new String[][] {
        { "selectAll", "全选" }, { "copy", "复制" }, { "cut", "剪切" }, { "paste", "粘贴" },
        { "backspace", "退格" } }) {
        String key = spec[0];
        button(shortcuts, spec[1], () -> {
          if (receiver.isSecureLogin()) return;
          // Window focus means the dialog is on top. A key is never sent while another window
          // covers it.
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
    // The activity's soft input mode is saved before the activity is set to ADJUST_NOTHING, so the
    // earlier mode can be put back.
    keyboardPreviousSoftInputMode = getWindow().getAttributes().softInputMode;
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    // The buttons get null listeners here and are replaced below. A click then dismisses the
    // dialog only when textForSession returns true, and otherwise the dialog stays open.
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
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      if (foreground && dialog.getWindow().getDecorView().hasWindowFocus()
          && hostInput
          && receiver.textForSession(edit.getText().toString(), inputSession, false)) dialog.dismiss();
    });
    // "Send + Enter" stays disabled until there is text and no secure login is active. "Send" is
    // not gated on empty text.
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

  private void checkAppUpdate(boolean messageIfCurrent) {
    // The checker is built once. Its lambdas read the fields each time they run, not their values
    // at creation.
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
        // The cases must match the option labels exactly. "使用帮助" falls through to default.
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

  private String appVersion() {
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      // getLongVersionCode needs API 28. Older versions fall back to the int versionCode.
      long code = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
      return info.versionName + "（" + code + "）";
    } catch (Exception e) { return "测试版"; }
  }

  private static String redactPairingPayload(String value) {
    // A known prefix, a dot and the token characters that follow are replaced as a whole. For
    // example, "OD1.ab+/=" becomes the placeholder.
    return value.replaceAll("(?:XHPAIR1|XHLAN1|OD1|SL1)\\.[A-Za-z0-9_+/=.-]+", "[配对信息已隐藏]");
  }
}
