package com.calvanex.display;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/**
 * Does the phone's part for the start and the tests: it hosts the app's activities as Android
 * would (starting those asked for, handing results back), keeps the main looper and clock moving
 * in real time, and taps, types, scans and reads the screen like a person.
 */
final class AppDriver {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requests = new ArrayDeque<>();
    private long lastPump = System.nanoTime();
    private ShadowActivity.PermissionsRequest answered;
    private final Map<SurfaceView, ImageReader> surfaces = new HashMap<>();

    AppDriver start() {
        PhoneDecoder.install();
        PhoneAudio.install();
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        pump();
        return this;
    }

    /** Whether the waiting card ("等待…", "正在…") stands where the computer's picture goes. */
    boolean waitingCard() {
        for (String text : texts()) if (text.startsWith("等待") || text.startsWith("正在")) return true;
        return false;
    }

    /** Waits up to 30 s for the waiting card to give way to the picture, on its first frame. */
    boolean awaitPicture() throws InterruptedException {
        for (int i = 0; i < 300 && waitingCard(); i++) waitSeconds(0.1);
        return !waitingCard();
    }

    /** Answers the first run's welcome dialog with the given button. */
    void welcome(String button) throws InterruptedException {
        if (!waitForText(button, 5)) throw new IllegalStateException("no welcome dialog");
        tap(button);
    }

    /** Signs in from the welcome dialog with the code the account stand-in printed for the e-mail. */
    void signIn(String email) throws InterruptedException {
        welcome("Sign in or sign up");
        tap("Email address");
        type(email);
        tap("Send Code");
        if (!waitForText("Code sent.", 5)) throw new IllegalStateException("no code sent");
        tap("Six-digit code");
        type(StandIns.accountCode(email));
        tap("Sign In / Register");
    }

    Activity top() {
        return stack.peek().get();
    }

    /** Runs what is due on the main looper, advancing the clock by the real time since last. */
    void pump() {
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(Math.max(0, now - lastPump)));
        lastPump = now;
        noteToast();
        runServices();
        if (stack.isEmpty()) return;
        follow();
        focusTopWindow();
        showSurfaces();
    }

    private View focused;

    /** The window manager's part: the topmost window (a dialog over the activity) has the focus. */
    private void focusTopWindow() {
        List<View> roots = windows();
        View top = roots.isEmpty() ? null : roots.get(roots.size() - 1);
        if (top == focused) return;
        focus(focused, false);
        focused = top;
        focus(top, true);
    }

    private static void focus(View window, boolean has) {
        if (window != null && window.getViewRootImpl() != null) {
            ((ShadowViewRootImpl) Shadow.extract(window.getViewRootImpl())).callWindowFocusChanged(has);
        }
    }

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * The system's part for the app's services: one started is created once and handed each start;
     * one stopped, by the app or by itself, is destroyed.
     */
    private void runServices() {
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent stopped; (stopped = system.getNextStoppedService()) != null; ) destroyService(stopped.getComponent().getClassName());
        for (Intent started; (started = system.getNextStartedService()) != null; ) {
            if (started.getComponent() == null || !started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) continue;
            ServiceController<? extends Service> service = services.get(started.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(serviceClass(started), started).create();
                services.put(started.getComponent().getClassName(), service);
            }
            service.withIntent(started).startCommand(0, ++startId);
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) destroyService(name);
        }
    }

    private void destroyService(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) service.destroy();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    /** The app's service of the given class while it runs, else null. */
    Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : service.get();
    }

    private static StatusBarNotification[] posted() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getActiveNotifications();
    }

    /** The notification shade: each posted notification's title and text, then its actions in brackets. */
    List<String> notifications() {
        List<String> out = new ArrayList<>();
        for (StatusBarNotification posted : posted()) {
            Notification shown = posted.getNotification();
            out.add(shown.extras.getCharSequence(Notification.EXTRA_TITLE) + "\n" + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (shown.actions != null) for (Notification.Action action : shown.actions) out.add("[" + action.title + "]");
        }
        return out;
    }

    /** Taps the action showing the given text on a posted notification. */
    void tapNotification(String text) throws Exception {
        for (StatusBarNotification posted : posted()) {
            Notification.Action[] actions = posted.getNotification().actions;
            if (actions != null) for (Notification.Action action : actions) {
                if (!text.contentEquals(action.title)) continue;
                action.actionIntent.send();
                pump();
                return;
            }
        }
        throw new IllegalArgumentException("no notification action shows \"" + text + "\"");
    }

    /**
     * Swipes the app away from the recent apps: it goes to the background, its services hear that
     * its task is removed, and its activities are finished. The driver is done with the app then.
     */
    void removeTask() {
        ActivityController<? extends Activity> shown = stack.peek();
        shown.pause().stop();
        pump();
        for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
            service.get().onTaskRemoved(stack.peekLast().getIntent());
        }
        pump();
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> activity = stack.pop();
            activity.get().finish();
            activity.destroy();
        }
        pump();
    }

    /**
     * The display's part: each shown SurfaceView gets a surface (its holder's callbacks hear of it
     * created and sized), and loses it when it is no longer shown.
     */
    private void showSurfaces() {
        List<SurfaceView> shown = new ArrayList<>();
        for (View root : windows(true)) collectSurfaces(root, shown);
        for (SurfaceView view : new ArrayList<>(surfaces.keySet())) {
            if (shown.contains(view)) continue;
            ImageReader reader = surfaces.remove(view);
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceDestroyed(holder(view, reader));
            }
            reader.close();
        }
        for (SurfaceView view : shown) {
            if (surfaces.containsKey(view)) continue;
            ImageReader reader = ImageReader.newInstance(view.getWidth(), view.getHeight(), PixelFormat.RGBA_8888, 2);
            surfaces.put(view, reader);
            ((PhoneSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().surface = reader.getSurface();
            SurfaceHolder holder = holder(view, reader);
            for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        }
    }

    /** The view's holder, with the reader's surface as the display's. */
    private static SurfaceHolder holder(SurfaceView view, ImageReader reader) {
        SurfaceHolder fake = shadowOf(view).getFakeSurfaceHolder();
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] { SurfaceHolder.class },
                (proxy, method, args) -> method.getName().equals("getSurface") ? reader.getSurface() : method.invoke(fake, args));
    }

    private static void collectSurfaces(View view, List<SurfaceView> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof SurfaceView && view.getWidth() > 0 && view.isAttachedToWindow()) out.add((SurfaceView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectSurfaces(group.getChildAt(i), out);
        }
    }

    void waitSeconds(double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        do {
            Thread.sleep(20);
            pump();
        } while (System.nanoTime() < end);
    }

    /** Waits up to the given seconds for a visible text containing the given one. */
    boolean waitForText(String text, double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (true) {
            pump();
            for (String shown : texts()) if (shown.contains(text)) return true;
            if (System.nanoTime() > end) return false;
            Thread.sleep(20);
        }
    }

    /**
     * Starts each activity asked for and hands each finished one's result back; a permission asked
     * for is allowed, as a person would.
     */
    private void follow() {
        while (true) {
            Activity activity = top();
            ShadowActivity shadow = shadowOf(activity);
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            if (asked != null && asked != answered) {
                answered = asked;
                shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                // Answered as the system does, as the result of the request it started, so the
                // activity's request is over and it may ask again.
                ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
                if (request != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(request.intent.getAction())) {
                    shadow.getNextStartedActivityForResult();
                    shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted));
                } else {
                    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                }
                continue;
            }
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getPackageName().equals(activity.getPackageName())) {
                requests.push(next.requestCode);
                stack.peek().pause().stop();
                stack.push(Robolectric.buildActivity(activityClass(next.intent), next.intent).setup());
                continue;
            }
            if (activity.isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> done = stack.pop();
                done.pause().stop().destroy();
                requests.pop();
                shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(),
                        shadowOf(done.get()).getResultIntent());
                stack.peek().restart().resume();
                continue;
            }
            return;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    /** The top activity's window and those above it (its dialogs), bottom first, on the phone's screen. */
    List<View> windows() {
        return windows(false);
    }

    /** The same on every display (a presentation on an external display, too). */
    List<View> windows(boolean everyDisplay) {
        List<View> all = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        int base = all.indexOf(top().getWindow().getDecorView());
        List<View> shown = new ArrayList<>(base < 0 ? all : all.subList(base, all.size()));
        if (!everyDisplay) shown.removeIf(view -> view.getDisplay() != null && view.getDisplay().getDisplayId() != Display.DEFAULT_DISPLAY);
        return shown;
    }

    private int toasts;
    private String toast;
    private long toastUntil;

    /** A toast shown by the app stays readable for its duration, as on the screen. */
    private void noteToast() {
        if (ShadowToast.shownToastCount() == toasts) return;
        toasts = ShadowToast.shownToastCount();
        toast = ShadowToast.getTextOfLatestToast();
        toastUntil = SystemClock.uptimeMillis() + (ShadowToast.getLatestToast().getDuration() == Toast.LENGTH_LONG ? 3_500 : 2_000);
    }

    List<String> texts() {
        List<String> out = new ArrayList<>();
        if (toast != null && SystemClock.uptimeMillis() < toastUntil) out.add(toast);
        for (View root : windows()) collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        } else if (view.getContentDescription() != null) {
            out.add(view.getContentDescription().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /**
     * Clicks the topmost visible view whose text or description is the given one (or holds it);
     * an empty text field shows its hint.
     */
    void tap(String text) {
        pump();
        List<View> roots = windows();
        View found = null;
        // Exact text before containing it; of equal ones, an enabled view before a disabled one.
        for (int pass = 0; pass < 4 && found == null; pass++) {
            for (int i = roots.size() - 1; i >= 0 && found == null; i--) found = find(roots.get(i), text, pass < 2, pass % 2 == 0);
        }
        if (found == null) throw new IllegalArgumentException("no visible view shows \"" + text + "\"");
        for (View item = found; item.getParent() instanceof View; item = (View) item.getParent()) {
            if (item.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) item.getParent();
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                pump();
                return;
            }
        }
        // An empty text field is found by its hint and focused, for type.
        if (found instanceof EditText) {
            found.requestFocus();
            pump();
            return;
        }
        View clickable = found;
        while (!clickable.isClickable() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
        // A finger's tap does nothing on a disabled view.
        if (!clickable.isEnabled()) throw new IllegalStateException("\"" + text + "\" is disabled");
        clickable.performClick();
        pump();
    }

    /** Slides the slider described by the given text to the given percent of its track, as a finger does. */
    void slide(String text, int percent) {
        List<View> roots = windows();
        View found = null;
        for (int i = roots.size() - 1; i >= 0 && found == null; i--) found = find(roots.get(i), text, true, false);
        if (!(found instanceof android.widget.SeekBar)) throw new IllegalArgumentException("no visible slider \"" + text + "\"");
        float x = found.getPaddingLeft() + (found.getWidth() - found.getPaddingLeft() - found.getPaddingRight()) * percent / 100f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, found.getHeight() / 2f, 0);
            found.dispatchTouchEvent(event);
            event.recycle();
        }
        pump();
    }

    private static View find(View view, String text, boolean exact, boolean enabled) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text, exact, enabled);
                if (found != null) return found;
            }
        }
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (view instanceof EditText && shown.length() == 0) shown = ((EditText) view).getHint();
        if (shown == null || enabled && !view.isEnabled()) return null;
        return (exact ? shown.toString().equals(text) : shown.toString().contains(text)) ? view : null;
    }

    /** Types into the focused field, else into the first visible field of the top window. */
    void type(String text) {
        List<View> roots = windows();
        View focused = roots.get(roots.size() - 1).findFocus();
        EditText field = focused instanceof EditText ? (EditText) focused : firstField(roots.get(roots.size() - 1));
        if (field == null) throw new IllegalStateException("no text field to type into");
        field.requestFocus();
        field.getText().append(text);
        pump();
    }

    private static EditText firstField(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = firstField(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tap with one finger at (x, y), fractions of the screen's width and height. */
    void touch(float x, float y) throws InterruptedException {
        float[][] at = { { x, y } };
        gesture(at, at, 0);
    }

    /** One finger from (x1, y1) to (x2, y2), after holding it still holdSeconds. */
    void drag(float x1, float y1, float x2, float y2, double holdSeconds) throws InterruptedException {
        gesture(new float[][] { { x1, y1 } }, new float[][] { { x2, y2 } }, holdSeconds);
    }

    /** Two fingers side by side, a tenth of the screen apart, moving together from (x1, y1) to (x2, y2). */
    void scroll(float x1, float y1, float x2, float y2) throws InterruptedException {
        gesture(new float[][] { { x1 - .05f, y1 }, { x1 + .05f, y1 } }, new float[][] { { x2 - .05f, y2 }, { x2 + .05f, y2 } }, 0);
    }

    /** Two fingers around (x, y), a fifth of the screen apart, spreading to factor times that. */
    void pinch(float x, float y, float factor) throws InterruptedException {
        gesture(new float[][] { { x - .1f, y }, { x + .1f, y } }, new float[][] { { x - .1f * factor, y }, { x + .1f * factor, y } }, 0);
    }

    /**
     * Fingers touch the topmost window at the from points (fractions of its width and height), stay
     * holdSeconds, move to the to points in ten steps and lift, last finger first.
     */
    void gesture(float[][] from, float[][] to, double holdSeconds) throws InterruptedException {
        List<View> roots = windows();
        View window = roots.get(roots.size() - 1);
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < from.length; i++) {
            finger(window, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN
                    | i << MotionEvent.ACTION_POINTER_INDEX_SHIFT, from, i + 1);
        }
        waitSeconds(holdSeconds);
        for (int step = 1; step <= 10 && to != from; step++) {
            float[][] at = new float[from.length][];
            for (int i = 0; i < from.length; i++) {
                at[i] = new float[] { from[i][0] + (to[i][0] - from[i][0]) * step / 10, from[i][1] + (to[i][1] - from[i][1]) * step / 10 };
            }
            finger(window, down, MotionEvent.ACTION_MOVE, at, from.length);
            waitSeconds(0.02);
        }
        for (int i = from.length - 1; i >= 0; i--) {
            finger(window, down, i == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP
                    | i << MotionEvent.ACTION_POINTER_INDEX_SHIFT, to, i + 1);
        }
        pump();
    }

    private static void finger(View window, long down, int action, float[][] points, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0] * window.getWidth();
            coords[i].y = points[i][1] * window.getHeight();
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    private int externalDisplay = -1;

    /** The external display's part: an HDMI monitor (1280x720) is plugged in, or unplugged. */
    void display(boolean plugged) {
        if (plugged && externalDisplay < 0) {
            externalDisplay = ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_EXTERNAL);
            DisplayManager displays = top().getSystemService(DisplayManager.class);
            shadowOf(displays.getDisplay(externalDisplay)).setFlags(Display.FLAG_PRESENTATION);
        } else if (!plugged && externalDisplay >= 0) {
            ShadowDisplayManager.removeDisplay(externalDisplay);
            externalDisplay = -1;
        }
        pump();
    }

    void back() {
        List<View> roots = windows();
        View window = roots.get(roots.size() - 1);
        long now = SystemClock.uptimeMillis();
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        pump();
    }

    /** Shows the code to the camera of the open scanner as QR preview frames, as a camera would. */
    void scan(String code) throws Exception {
        Camera camera = null;
        for (int tries = 0; camera == null && tries < 100; tries++) {
            pump();
            if (top() instanceof PairingScannerActivity) {
                java.lang.reflect.Field field = PairingScannerActivity.class.getDeclaredField("camera");
                field.setAccessible(true);
                camera = (Camera) field.get(top());
            }
            if (camera == null) Thread.sleep(20);
        }
        if (camera == null) throw new IllegalStateException("the scanner's camera is not open");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Error correction M, as computers show their codes.
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.height, size.height,
                java.util.Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M));
        // A hand holds the phone a little differently from frame to frame: the code straight, then
        // turned a few degrees either way (a decoder may miss one pose of a perfect code).
        double[] turns = {0, 5, -7};
        byte[][] nv21 = new byte[turns.length][size.width * size.height * 3 / 2];
        for (int pose = 0; pose < turns.length; pose++) {
            java.util.Arrays.fill(nv21[pose], (byte) 128);
            double cos = Math.cos(Math.toRadians(turns[pose])), sin = Math.sin(Math.toRadians(turns[pose]));
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    double dx = x - size.width / 2.0, dy = y - size.height / 2.0;
                    int qx = (int) Math.floor(cos * dx + sin * dy + matrix.getWidth() / 2.0);
                    int qy = (int) Math.floor(-sin * dx + cos * dy + matrix.getHeight() / 2.0);
                    boolean dark = qx >= 0 && qy >= 0 && qx < matrix.getWidth() && qy < matrix.getHeight() && matrix.get(qx, qy);
                    nv21[pose][y * size.width + x] = (byte) (dark ? 16 : 235);
                }
            }
        }
        // Frames keep coming, as from a camera, until the scanner has read one and closed.
        for (int frames = 0; top() instanceof PairingScannerActivity && frames < 100; frames++) {
            shadowOf(camera).invokePreviewCallback(nv21[frames % nv21.length]);
            Thread.sleep(30);
            pump();
        }
    }

    /** Draws every window, bottom first, into one PNG. */
    /**
     * The display's part of a screenshot: the decoded picture in each shown SurfaceView of the
     * window, under the views drawn above it.
     */
    private void showPicture(Canvas canvas, View root) {
        int[] picture = PhoneDecoder.shown;
        if (picture == null) return;
        Bitmap frame = Bitmap.createBitmap(picture, PhoneDecoder.shownWidth, PhoneDecoder.shownHeight, Bitmap.Config.ARGB_8888);
        for (SurfaceView view : surfaces.keySet()) {
            if (view.getRootView() != root) continue;
            int[] at = new int[2];
            view.getLocationInWindow(at);
            canvas.drawBitmap(frame, null, new android.graphics.RectF(at[0], at[1],
                    at[0] + view.getWidth() * view.getScaleX(), at[1] + view.getHeight() * view.getScaleY()), null);
            // What stands above the surface in each parent is drawn again over the picture.
            for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
                ViewGroup parent = (ViewGroup) child.getParent();
                for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++) {
                    View above = parent.getChildAt(i);
                    if (above.getVisibility() != View.VISIBLE) continue;
                    above.getLocationInWindow(at);
                    canvas.save();
                    canvas.translate(at[0], at[1]);
                    above.draw(canvas);
                    canvas.restore();
                }
            }
        }
    }

    void screenshot(String path) throws Exception {
        List<View> roots = windows();
        View base = top().getWindow().getDecorView();
        int width = Math.max(1, base.getWidth()), height = Math.max(1, base.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        for (View root : roots) {
            if (root.getVisibility() != View.VISIBLE || root.getWidth() == 0) continue;
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            canvas.save();
            if (root != base) {
                canvas.drawColor(0x99000000);
                canvas.translate((width - root.getWidth()) / 2f, (height - root.getHeight()) / 2f);
            }
            root.draw(canvas);
            showPicture(canvas, root);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
