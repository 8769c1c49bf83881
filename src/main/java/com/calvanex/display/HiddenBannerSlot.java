/*
 * Shows a remotely configured image banner inside an existing layout, usually a dialog's button
 * panel, staying hidden at zero size until its placement is enabled and an image loads.
 * applyConfiguration validates JSON on the main thread, stores it in a static field shared by all
 * slots and refreshes each live slot through a weak-reference list. refresh picks this placement's
 * items, load downloads one image on a worker thread, checks its size, dimensions and GIF frame
 * cost, then posts back to the main thread to show a Picture and schedule the next item. A
 * generation counter ties background work and delayed posts to the latest refresh; stop raises it
 * and cancels everything, and attach and visibility callbacks drive stop and refresh.
 */
package com.calvanex.display;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class HiddenBannerSlot extends FrameLayout {
    static final String DEFAULT_CONFIGURATION = "{\"schemaVersion\":1,\"enabled\":false,\"placements\":[]}";
    /**
     * Shared by all slots and replaced only on the main thread; an empty object disables every
     * slot, since refresh requires enabled to be true.
     */
    private static JSONObject configuration = new JSONObject();
    /**
     * Weak references let dialogs and their slots be collected; cleared entries are pruned on
     * construction and in applyConfiguration.
     */
    private static final ArrayList<WeakReference<HiddenBannerSlot>> slots = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<JSONObject> items = new ArrayList<>();
    final String placementId;
    private int index;
    /**
     * Volatile because the worker thread compares it against its captured value.
     */
    private volatile int generation;
    private boolean attached;
    private Thread worker;
    /**
     * Volatile so stop on the main thread can disconnect the worker's connection and unblock its
     * read.
     */
    private volatile HttpURLConnection connection;
    private Picture picture;

    HiddenBannerSlot(Context context, String id) {
        super(context);
        placementId = id;
        setVisibility(GONE);
        // Zero size plus GONE means the slot takes no space until an image is shown.
        setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        for (Iterator<WeakReference<HiddenBannerSlot>> i =
             slots.iterator(); i.hasNext();) if (i.next().get() == null) i.remove();
        slots.add(new WeakReference<>(this));
    }

    static void applyConfiguration(JSONObject value) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("main thread required");
        }
        try {
            // A null value becomes "{}", which fails the schema check; going through text copies
            // the input and lets its UTF-8 size be capped at 64 KiB.
            String text = value == null ? "{}" : value.toString();
            if (text.getBytes(StandardCharsets.UTF_8).length > 65_536) {
                throw new IllegalArgumentException();
            }
            JSONObject parsed = new JSONObject(text);
            // The version must be the Integer 1; a Double 1.0 is rejected.
            if (!(parsed.opt("schemaVersion") instanceof Integer)
                    || parsed.getInt("schemaVersion") != 1) {
                throw new IllegalArgumentException();
            }
            JSONArray array = parsed.optJSONArray("placements");
            if (array == null || array.length() > 64) {
                throw new IllegalArgumentException();
            }
            for (int i = 0; i < array.length(); i++) {
                JSONArray items = array.getJSONObject(i).getJSONArray("items");
                if (items.length() > 8) {
                    throw new IllegalArgumentException();
                }
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    Object duration = item.opt("durationMs");
                    // durationMs must be an Integer from 3,000 to 60,000 inclusive; clickUrl may
                    // be empty, but a non-empty one must pass https.
                    if (!(duration instanceof Integer)
                            || (int) duration < 3_000 || (int) duration > 60_000
                            || !https(item.getString("imageUrl"))
                            || (!item.optString("clickUrl").isEmpty()
                            && !https(item.getString("clickUrl")))) {
                        throw new IllegalArgumentException();
                    }
                }
            }
            configuration = parsed;
        } catch (Exception e) {
            // Any failure, such as a placement without an items array, resets to an empty
            // configuration rather than keeping the previous one.
            configuration = new JSONObject();
        }
        for (Iterator<WeakReference<HiddenBannerSlot>> i =
             slots.iterator(); i.hasNext();) {
            HiddenBannerSlot slot = i.next().get();
            if (slot == null) i.remove(); else slot.refresh();
        }
    }

    /**
     * Accepts at most 2,048 characters with no whitespace or control characters, an https scheme,
     * a host and no user info; a null value or a parse error gives false.
     */
    private static boolean https(String value) {
        try {
            if (value.length() > 2_048) return false;
            for (int index = 0; index < value.length(); index++) {
                if (Character.isWhitespace(value.charAt(index))
                        || Character.isSpaceChar(value.charAt(index))
                        || Character.isISOControl(value.charAt(index))) {
                    return false;
                }
            }
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                    && uri.getRawUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }

    private void stop() {
        // The generation bump makes the worker and any queued result post give up, and removing
        // callbacks drops the rotation timer.
        generation++; handler.removeCallbacksAndMessages(null);
        if (connection != null) connection.disconnect();
        // Interrupt runs only when a worker exists, but worker is cleared either way.
        if (worker != null) worker.interrupt(); worker = null;
        removeAllViews(); picture = null; setOnClickListener(null);
        setVisibility(GONE); setLayoutParams(new LinearLayout.LayoutParams(0, 0));
    }

    /**
     * Only while attached, with a shown parent and enabled true. The first enabled placement whose
     * id matches wins; if it has no items array the search ends. Its items are filtered again
     * through https, up to eight.
     */
    private void refresh() {
        stop(); items.clear();
        if (!attached || !parentShown()
                || !Boolean.TRUE.equals(configuration.opt("enabled"))
                || configuration.optInt("schemaVersion", 0) != 1) return;
        JSONArray placements = configuration.optJSONArray("placements");
        if (placements == null) return;
        for (int i = 0; i < Math.min(placements.length(), 64); i++) {
            JSONObject placement = placements.optJSONObject(i);
            if (placement == null || !placementId.equals(placement.optString("id"))
                    || !Boolean.TRUE.equals(placement.opt("enabled"))) continue;
            JSONArray placementItems = placement.optJSONArray("items");
            if (placementItems == null) break;
            for (int j = 0; j < Math.min(placementItems.length(), 8); j++) {
                JSONObject item = placementItems.optJSONObject(j);
                if (item != null && https(item.optString("imageUrl"))
                        && (item.optString("clickUrl").isEmpty()
                        || https(item.optString("clickUrl")))) items.add(item);
            }
            break;
        }
        // Rotation restarts from the first item.
        index = 0; if (!items.isEmpty()) load();
    }

    private boolean parentShown() {
        return getParent() instanceof View
                && ((View) getParent()).isShown();
    }

    @Override protected void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        // handler can only be null while the superclass constructor runs, before field
        // initializers; skipping changes to this view itself stops stop and load, which set its
        // own visibility, from retriggering this callback.
        if (handler != null && view != this) {
            if (visibility != VISIBLE) stop();
            else if (attached) refresh();
        }
    }

    private void load() {
        if (!parentShown()) return;
        // expected pins this load to the current generation so stale work can be discarded.
        int expected = generation; JSONObject item = items.get(index);
        worker = new Thread(() -> {
            HttpURLConnection local = null;
            try {
                local = (HttpURLConnection) new URL(item.getString("imageUrl")).openConnection();
                // Redirects are not followed, so a redirect status fails the 200 check below.
                connection = local; local.setInstanceFollowRedirects(false);
                local.setConnectTimeout(5_000); local.setReadTimeout(5_000);
                // An unknown length reports -1 and passes here; the read loop enforces the 2 MiB
                // cap instead.
                if (local.getResponseCode() != 200
                        || local.getContentLengthLong() > 2_097_152) throw new IOException();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = local.getInputStream()) {
                    byte[] buffer = new byte[8_192]; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Each chunk rechecks the generation, interruption and the size cap so a
                        // cancelled or oversized download stops early.
                        if (expected != generation || Thread.currentThread().isInterrupted()
                                || output.size() + read > 2_097_152) throw new IOException();
                        output.write(buffer, 0, read);
                    }
                }
                byte[] bytes = output.toByteArray();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // Bounds-only decode: zero dimensions mean undecodable. A 2048×512 image has
                // exactly 1,048,576 pixels and passes; 2048×513 fails.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                        || bounds.outWidth > 2_048 || bounds.outHeight > 1_024
                        || (long) bounds.outWidth * bounds.outHeight > 1_048_576L) {
                    throw new IOException();
                }
                // GIF frame count: count image separators to bound decode cost.
                if (bytes.length > 6 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
                    int frames = 0;
                    // The separator byte also occurs inside compressed data, so only separators
                    // between blocks count: after the header, screen descriptor and global color
                    // table, each block is skipped with its color table and data sub-blocks.
                    int at = 13 + ((bytes[10] & 0x80) != 0 ? 3 << ((bytes[10] & 7) + 1) : 0);
                    while (at < bytes.length && bytes[at] != 0x3B) {
                        // An image descriptor plus its code-size byte is 11 bytes, followed by an
                        // optional local color table from the packed byte at offset 9; an
                        // extension header is 2 bytes. Data sub-blocks are then skipped up to
                        // their zero terminator.
                        if (bytes[at] == 0x2C) {
                            frames++;
                            at += 11 + ((bytes[at + 9] & 0x80) != 0 ? 3 << ((bytes[at + 9] & 7) + 1) : 0);
                        } else at += 2;
                        while (at < bytes.length && bytes[at] != 0) at += (bytes[at] & 0xFF) + 1;
                        at++;
                    }
                    // Caps frames at 60 and frames times pixels at 8,388,608: a 1000×1000 GIF
                    // allows eight frames and fails at nine.
                    if (frames > 60 || (long) Math.max(1, frames) * bounds.outWidth * bounds.outHeight > 8_388_608L) {
                        throw new IOException();
                    }
                }
                handler.post(() -> {
                    // Rechecked on the main thread because the slot may have been stopped or
                    // detached during the download.
                    if (expected != generation || !attached || !parentShown()) return;
                    Picture next = new Picture(getContext(), bytes);
                    // If neither Movie nor BitmapFactory can decode the bytes, the slot stays
                    // hidden and no rotation is scheduled.
                    if (!next.valid()) return;
                    removeAllViews(); picture = next;
                    addView(next, new LayoutParams(-1, -1));
                    // Full width and 64 density-independent pixels high.
                    setLayoutParams(new LinearLayout.LayoutParams(-1,
                            (int) (64 * getResources().getDisplayMetrics().density)));
                    setVisibility(VISIBLE);
                    setOnClickListener(ignored -> {
                        String target = item.optString("clickUrl");
                        // The click target is checked again; an empty clickUrl fails https, so the
                        // click does nothing, and a failure to start the activity is ignored.
                        if (https(target)) try {
                            getContext().startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(target)));
                        } catch (Exception ignore) { }
                    });
                    // Rotation only runs with more than one item; the delay is clamped to 3 to 60
                    // seconds, defaulting to 8,000 ms.
                    if (items.size() > 1) handler.postDelayed(() -> {
                        if (expected == generation) { index = (index + 1) % items.size(); load(); }
                    }, Math.max(3_000L, Math.min(60_000L, item.optLong("durationMs", 8_000L))));
                });
            } catch (Exception ignore) { } finally {
                if (local != null) local.disconnect();
                // Clears the shared field only if it still holds this worker's connection.
                if (connection == local) connection = null;
            }
        }, "hidden-banner");
        worker.start();
    }
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow(); attached = true; refresh();
    }

    @Override protected void onDetachedFromWindow() {
        // Clearing attached first keeps later callbacks from refreshing a detached slot.
        attached = false; stop(); super.onDetachedFromWindow();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (handler != null) {
            if (visibility != VISIBLE) stop();
            else if (attached) refresh();
        }
    }

    /**
     * Inserts a slot into the panel that holds the button row, just above that row; if no negative
     * or positive button is found, or the nesting differs, nothing is added.
     */
    static void attachDialog(AlertDialog dialog, String placementId) {
        View button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (button == null) button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button == null || !(button.getParent() instanceof View)
                || !(((View) button.getParent()).getParent() instanceof LinearLayout)) return;
        View row = (View) button.getParent();
        LinearLayout parent = (LinearLayout) row.getParent();
        parent.addView(new HiddenBannerSlot(dialog.getContext(), placementId),
                parent.indexOfChild(row));
    }

    /**
     * Plays GIF data through Movie and falls back to a still bitmap, drawn on a software layer.
     */
    private static final class Picture extends View {
        final Movie movie;
        final Bitmap bitmap;
        final long start = SystemClock.uptimeMillis();
        Picture(Context context, byte[] value) {
            super(context);
            movie = Movie.decodeByteArray(value, 0, value.length);
            bitmap = movie == null ? BitmapFactory.decodeByteArray(value, 0, value.length) : null;
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        boolean valid() { return movie != null || bitmap != null; }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int width = movie != null ? movie.width() : bitmap.getWidth();
            int height = movie != null ? movie.height() : bitmap.getHeight();
            // Fit and center: a 320×100 image in a 640×160 view scales by min(2, 1.6) = 1.6 to
            // 512×160, offset 64 px from the left.
            float scale = Math.min(getWidth() / (float) width, getHeight() / (float) height);
            canvas.save();
            canvas.translate((getWidth() - width * scale) / 2f,
                    (getHeight() - height * scale) / 2f);
            canvas.scale(scale, scale);
            if (movie != null) {
                // Loops the animation by taking elapsed time modulo its duration, with max(1)
                // guarding a zero duration, and redraws every 50 ms.
                movie.setTime((int) ((SystemClock.uptimeMillis() - start)
                        % Math.max(1, movie.duration())));
                movie.draw(canvas, 0, 0);
                postInvalidateDelayed(50);
            } else canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.restore();
        }
    }
}
