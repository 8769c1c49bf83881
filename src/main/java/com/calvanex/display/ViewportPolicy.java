/*
 * Tracks zoom and pan of content centred in a view, holding zoom within 1 to 4 and the pan within
 * the range where zoomed content still covers the view, and can nudge the pan so a followed point
 * stays inside edge margins.
 */
package com.calvanex.display;

public final class ViewportPolicy {
    /**
     * x and y offset the content centre from the view centre, in view pixels.
     */
    public float zoom = 1f; public float x, y;
    private float vw, vh, cw, ch;

    public void size(float viewWidth, float viewHeight, float contentWidth, float contentHeight) {
        vw = viewWidth; vh = viewHeight; cw = contentWidth; ch = contentHeight; clamp();
    }

    public void scale(float requested) {
        if (!Float.isFinite(requested) || requested <= 0) return;
        // Multiplies the current zoom by the factor; non-finite or non-positive factors are
        // ignored.
        zoom = Math.max(1f, Math.min(4f, zoom * requested)); clamp();
    }

    public boolean canPan() {
        // A half-pixel tolerance keeps rounding from enabling panning.
        return vw > 0 && vh > 0 && (cw * zoom > vw + 0.5f || ch * zoom > vh + 0.5f);
    }

    public void pan(float dx, float dy) {
        if (!canPan()) return; x += dx; y += dy; clamp();
    }

    public boolean follow(float normalizedX, float normalizedY, boolean enabled) {
        if (!enabled || !canPan() || !Float.isFinite(normalizedX) || !Float.isFinite(normalizedY)
                || normalizedX < 0f || normalizedX > 1f || normalizedY < 0f || normalizedY > 1f) return false;
        float beforeX = x, beforeY = y;
        // Margin is 12% of the view capped at 48 px; returns true only if the pan still moved
        // after clamping.
        float marginX = Math.min(48f, vw * 0.12f), marginY = Math.min(48f, vh * 0.12f);
        float screenX = vw / 2f + x + (normalizedX - 0.5f) * cw * zoom;
        float screenY = vh / 2f + y + (normalizedY - 0.5f) * ch * zoom;
        if (screenX < marginX) x += marginX - screenX;
        else if (screenX > vw - marginX) x += vw - marginX - screenX;
        if (screenY < marginY) y += marginY - screenY;
        else if (screenY > vh - marginY) y += vh - marginY - screenY;
        clamp();
        return x != beforeX || y != beforeY;
    }

    /**
     * Inverts follow's mapping, giving 0..1 across the zoomed content.
     */
    public float sourceX(float screenX) { return (screenX - vw / 2f - x) / (cw * zoom) + 0.5f; }
    public float sourceY(float screenY) { return (screenY - vh / 2f - y) / (ch * zoom) + 0.5f; }

    private void clamp() {
        // The limit per axis is half the overflow: content 1000 wide at zoom 2 in a 1200 view
        // allows x from -400 to 400, and content no wider than the view pins x to 0.
        float maxX = Math.max(0, (cw * zoom - vw) / 2f), maxY = Math.max(0, (ch * zoom - vh) / 2f);
        x = Math.max(-maxX, Math.min(maxX, x)); y = Math.max(-maxY, Math.min(maxY, y));
    }
}
