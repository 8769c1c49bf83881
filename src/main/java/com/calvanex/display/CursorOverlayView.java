/*
 * Overlays a remote pointer on a video renderer view. It decodes a Base64 PNG sprite under strict
 * size limits, holds the latest immutable State, and draws either that sprite or a built-in arrow.
 * setViewport copies the renderer's position, size and transform and maps the content bounds into
 * them. setState and setCursorEnabled swap values and request a redraw. onDraw replays the
 * renderer's placement, clips to the content rect and puts the cursor at normalized x,y, so
 * nothing appears until setViewport has seen a renderer with positive size.
 */
package com.calvanex.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the remote cursor above the video renderer.
 * The view consumes no pointer events and draws nothing until enabled.
 */
public final class CursorOverlayView extends View {
    public static final int MAX_BITMAP_EDGE = 512;
    /**
     * 512 * 512 * 4 = 1,048,576 bytes, the ARGB_8888 size of the largest allowed square bitmap.
     */
    public static final int MAX_BITMAP_BYTES = MAX_BITMAP_EDGE * MAX_BITMAP_EDGE * 4;
    public static final int MAX_PNG_BYTES = 24_000;
    /**
     * 32,768 Base64 characters decode to at most 24,576 bytes, just above MAX_PNG_BYTES, so the
     * decoded-length check still decides.
     */
    public static final int MAX_BASE64_LENGTH = 32_768;

    /**
     * Immutable snapshot: x and y are positions in the unit range, nw and nh are the sprite size
     * as fractions of the content rect, and ax and ay are the point in the sprite that sits on the
     * cursor position.
     */
    public static final class State {
        public final float x;
        public final float y;
        public final boolean visible;
        public final long sequence;
        public final Bitmap image;
        public final float nw;
        public final float nh;
        public final float ax;
        public final float ay;

        public State(float x, float y, boolean visible, long sequence, Bitmap image,
                     float nw, float nh, float ax, float ay) {
            this.x = x;
            this.y = y;
            this.visible = visible;
            this.sequence = sequence;
            this.image = image;
            this.nw = nw;
            this.nh = nh;
            this.ax = ax;
            this.ay = ay;
        }

        public static State empty() {
            // Invisible, so onDraw returns early for it.
            return new State(0f, 0f, false, -1L, null, 0f, 0f, 0f, 0f);
        }
    }

    /**
     * Shared by the arrow and the sprite paths, so onDraw sets style and color before every draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix videoMatrix = new Matrix();
    private final RectF spriteRect = new RectF();
    private final Path arrow = new Path();
    /**
     * Replaced whole and copied to a local in onDraw, so one frame always uses a single snapshot.
     */
    private State state = State.empty();
    private boolean cursorEnabled;
    private float videoLeft;
    private float videoTop;
    private float videoWidth;
    private float videoHeight;
    private float contentLeft;
    private float contentTop;
    private float contentWidth;
    private float contentHeight;

    public CursorOverlayView(Context context) {
        super(context);
        setClickable(false);
        setLongClickable(false);
        setFocusable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setWillNotDraw(false);
        // Default arrow in density-independent units, scaled by display density when drawn.
        arrow.moveTo(0f, 0f);
        // The tip at the origin is the hotspot: onDraw translates the origin to the cursor point,
        // so the tip lands exactly on it.
        arrow.lineTo(0f, 21f);
        arrow.lineTo(5.5f, 16f);
        arrow.lineTo(10f, 25f);
        arrow.lineTo(14f, 23f);
        arrow.lineTo(9.5f, 14f);
        arrow.lineTo(17f, 14f);
        arrow.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches fall through to the views beneath.
        return false;
    }

    public static Bitmap decodePng(String base64) {
        // Null, empty or over-long input is rejected before the character scan.
        if (base64 == null || base64.length() == 0 || base64.length() > MAX_BASE64_LENGTH) return null;
        // Only canonical Base64 characters are accepted; whitespace and anything else is rejected.
        for (int i = 0; i < base64.length(); i++) {
            char c = base64.charAt(i);
            boolean valid = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ||
                    (c >= '0' && c <= '9') || c == '+' || c == '/' || c == '=';
            if (!valid) return null;
        }
        try {
            // Malformed padding throws IllegalArgumentException, which the catch below turns into
            // null.
            byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
            // At least 8 bytes are needed for the signature comparison; the upper bound is
            // exclusive, so exactly 24,000 bytes is rejected.
            if (bytes.length < 8 || bytes.length >= MAX_PNG_BYTES) return null;
            // The PNG signature is checked before any decoding.
            byte[] signature = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
            for (int i = 0; i < signature.length; i++) if (bytes[i] != signature[i]) return null;
            // This bounds-only pass reads the header's dimensions and MIME type without allocating
            // pixels.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // For example, 600x10 fails the edge limit, while 512x512 gives 1,048,576, equal to
            // the cap, and passes; the long product avoids int overflow.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
                    bounds.outWidth > MAX_BITMAP_EDGE || bounds.outHeight > MAX_BITMAP_EDGE ||
                    !"image/png".equals(bounds.outMimeType) ||
                    (long) bounds.outWidth * bounds.outHeight * 4L > MAX_BITMAP_BYTES) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 without density scaling keeps the decoded size equal to the header bounds
            // checked above.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inScaled = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (bitmap == null) return null;
            // This rechecks the real bitmap, including its actual allocation size.
            if (!validBitmap(bitmap)) {
                // Release the pixel storage of a rejected bitmap.
                bitmap.recycle();
                return null;
            }
            return bitmap;
        } catch (IllegalArgumentException | OutOfMemoryError ignored) {
            return null;
        }
    }

    public static boolean validBitmap(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 &&
                bitmap.getHeight() > 0 && bitmap.getWidth() <= MAX_BITMAP_EDGE &&
                bitmap.getHeight() <= MAX_BITMAP_EDGE &&
                bitmap.getAllocationByteCount() <= MAX_BITMAP_BYTES;
    }

    public static boolean unit(float value) {
        // Accepts the closed range 0 to 1; NaN and infinities are rejected.
        return !Float.isNaN(value) && !Float.isInfinite(value) && value >= 0f && value <= 1f;
    }

    /** The image contract is entirely rejected when any metric is invalid, not repaired. */
    public static boolean validImageMetrics(float nw, float nh, float ax, float ay) {
        // Sizes must be at least 0.000001, so a zero-size sprite is rejected; anchors may be
        // exactly 0 or 1.
        return unit(nw) && unit(nh) && nw >= 0.000_001f && nh >= 0.000_001f &&
                unit(ax) && unit(ay);
    }

    /** Returns the decoded image only when both the metrics and the image are valid. */
    public static Bitmap decodeImage(String data, float nw, float nh, float ax, float ay) {
        // Metrics are checked first, so invalid metrics skip decoding entirely.
        return validImageMetrics(nw, nh, ax, ay) ? decodePng(data) : null;
    }

    public void setViewport(View videoRenderer) {
        setViewport(videoRenderer, VideoContentBounds.FULL);
    }

    /** Maps normalized cursor coordinates into the renderer's content rect. */
    void setViewport(View videoRenderer, VideoContentBounds contentBounds) {
        // Left and top are relative to the renderer's parent; onDraw translates by them before
        // applying the renderer matrix.
        videoLeft = videoRenderer.getLeft();
        videoTop = videoRenderer.getTop();
        videoWidth = videoRenderer.getWidth();
        videoHeight = videoRenderer.getHeight();
        // Left and top come in sample units and are scaled by the ratio of the renderer size to
        // the sample size; width and height use fractions directly.
        contentLeft = videoWidth * contentBounds.left / VideoContentBounds.SAMPLE_WIDTH;
        contentTop = videoHeight * contentBounds.top / VideoContentBounds.SAMPLE_HEIGHT;
        contentWidth = videoWidth * contentBounds.widthFraction();
        contentHeight = videoHeight * contentBounds.heightFraction();
        // A copy: later changes to the renderer's transform need another setViewport call.
        videoMatrix.set(videoRenderer.getMatrix());
        postInvalidateOnAnimation();
    }

    public void setCursorEnabled(boolean enabled) {
        cursorEnabled = enabled;
        // Besides hiding the view, the flag gates onDraw on its own.
        setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        postInvalidateOnAnimation();
    }

    public void setState(State state) {
        // Null is stored as the empty state.
        this.state = state == null ? State.empty() : state;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        State current = state;
        // Out-of-range coordinates or an unsized viewport draw nothing rather than a clamped
        // cursor.
        if (!cursorEnabled || !current.visible || !unit(current.x) || !unit(current.y) ||
                videoWidth <= 0f || videoHeight <= 0f) {
            return;
        }
        // Restoring to this count undoes the translate, matrix, clip and scale together.
        int save = canvas.save();
        canvas.translate(videoLeft, videoTop);
        canvas.concat(videoMatrix);
        canvas.clipRect(contentLeft, contentTop, contentLeft + contentWidth,
                contentTop + contentHeight);
        // With contentLeft 0, contentWidth 1000 and x 0.25, px is 250.
        float px = contentLeft + current.x * contentWidth;
        float py = contentTop + current.y * contentHeight;
        // Fall back to the built-in arrow when no valid sprite is available.
        if (!validBitmap(current.image) ||
                !validImageMetrics(current.nw, current.nh, current.ax, current.ay)) {
            canvas.translate(px, py);
            float density = getResources().getDisplayMetrics().density;
            // Arrow units scale by density: at density 2 the 17x25 arrow becomes 34x50 pixels, and
            // the 1.5 stroke becomes 3 pixels.
            canvas.scale(density, density);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.BLACK);
            // Black fill first, then a white outline on top, so the arrow shows on both dark and
            // light video.
            canvas.drawPath(arrow, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            paint.setColor(Color.WHITE);
            canvas.drawPath(arrow, paint);
        } else {
            float width = current.nw * contentWidth;
            float height = current.nh * contentHeight;
            // With nw 0.02 and contentWidth 1000 the width is 20; with ax 0.5 and px 250 the
            // sprite spans 240 to 260.
            spriteRect.set(px - current.ax * width, py - current.ay * height,
                    px + (1f - current.ax) * width, py + (1f - current.ay) * height);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            // A null source rect draws the whole bitmap scaled into spriteRect.
            canvas.drawBitmap(current.image, null, spriteRect, paint);
        }
        canvas.restoreToCount(save);
    }
}
