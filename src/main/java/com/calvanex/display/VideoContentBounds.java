/*
 * The sample is scanned from each edge inward for rows or columns that are nearly black. Bars are
 * accepted only as a matched pair (top/bottom first, then left/right), and in every other case the
 * whole frame counts as content. The resulting rectangle, in sample pixels with exclusive right
 * and bottom, then turns normalized sample positions into positions inside the content and reports
 * the content's size and offset as fractions.
 */
package com.calvanex.display;

import java.util.Objects;

/** Detects letterbox or pillarbox bars in an 80×120 sample. */
final class VideoContentBounds {
    static final int SAMPLE_WIDTH = 80;
    static final int SAMPLE_HEIGHT = 120;
    static final VideoContentBounds FULL =
            new VideoContentBounds(0, 0, SAMPLE_WIDTH, SAMPLE_HEIGHT);

    final int left, top, right, bottom;
    private VideoContentBounds(int left, int top, int right, int bottom) {
        this.left = left; this.top = top; this.right = right; this.bottom = bottom;
    }

    static VideoContentBounds sample(int[] gray) {
        // Any other array length is treated as having no bars, rather than indexing out of range.
        if (gray.length != SAMPLE_WIDTH * SAMPLE_HEIGHT) return FULL;
        int top = 0, bottom = 0, left = 0, right = 0;
        while (top < SAMPLE_HEIGHT / 2 && flat(gray, top, true)) top++;
        while (bottom < SAMPLE_HEIGHT / 2
                && flat(gray, SAMPLE_HEIGHT - 1 - bottom, true)) bottom++;
        while (left < SAMPLE_WIDTH / 2 && flat(gray, left, false)) left++;
        while (right < SAMPLE_WIDTH / 2
                && flat(gray, SAMPLE_WIDTH - 1 - right, false)) right++;

        if (barPair(top, bottom, SAMPLE_HEIGHT)) {
            return new VideoContentBounds(0, top, SAMPLE_WIDTH, SAMPLE_HEIGHT - bottom);
        }
        if (barPair(left, right, SAMPLE_WIDTH)) {
            return new VideoContentBounds(left, 0, SAMPLE_WIDTH - right, SAMPLE_HEIGHT);
        }
        return FULL;
    }

    /**
     * For 120 rows, each bar needs at least 10 rows (≥ 9.6), the two together at most 60, and
     * their sizes may differ by at most 2; lopsided dark areas are therefore not treated as bars.
     */
    private static boolean barPair(int near, int far, int length) {
        float minimum = length * 0.08f, maximum = length * 0.50f;
        return near >= minimum && far >= minimum
                && near + far <= maximum && Math.abs(near - far) <= 2;
    }

    private static boolean flat(int[] gray, int line, boolean horizontal) {
        int count = horizontal ? SAMPLE_WIDTH : SAMPLE_HEIGHT;
        for (int i = 0; i < count; i++) {
            int value = horizontal ? gray[line * SAMPLE_WIDTH + i]
                    : gray[i * SAMPLE_WIDTH + line];
            // Small sample noise tolerance; real bars are nearly uniform black.
            if ((value & 0xF8F8F8) != 0) return false;
        }
        return true;
    }

    /**
     * A one-sample tolerance per edge, e.g. to ignore jitter between successive samples.
     */
    boolean closeTo(VideoContentBounds other) {
        return Math.abs(left - other.left) <= 1 && Math.abs(right - other.right) <= 1
                && Math.abs(top - other.top) <= 1 && Math.abs(bottom - other.bottom) <= 1;
    }

    /**
     * With left=10 and right=70, sampleX 0.5 maps to (40 − 10)/60 = 0.5, and sampleX 0.1 gives (8
     * − 10)/60, which is clamped to 0.
     */
    float sourceX(float sampleX) {
        return unit((sampleX * SAMPLE_WIDTH - left) / (float) (right - left));
    }
    float sourceY(float sampleY) {
        return unit((sampleY * SAMPLE_HEIGHT - top) / (float) (bottom - top));
    }
    private static float unit(float value) { return Math.max(0, Math.min(1, value)); }
    float widthFraction() { return (right - left) / (float) SAMPLE_WIDTH; }
    float heightFraction() { return (bottom - top) / (float) SAMPLE_HEIGHT; }
    /**
     * Zero for FULL or symmetric bars; positive when the content is shifted right.
     */
    float centerOffsetX() { return ((left + right - SAMPLE_WIDTH) / 2f) / SAMPLE_WIDTH; }
    float centerOffsetY() { return ((top + bottom - SAMPLE_HEIGHT) / 2f) / SAMPLE_HEIGHT; }
    @Override public boolean equals(Object value) {
        if (!(value instanceof VideoContentBounds)) return false;
        VideoContentBounds other = (VideoContentBounds) value;
        return left == other.left && top == other.top && right == other.right
                && bottom == other.bottom;
    }
    /**
     * Hashes the same four fields that equals compares, so equal bounds hash alike.
     */
    @Override public int hashCode() { return Objects.hash(left, top, right, bottom); }
}
