/*
 * Places a source frame in a view for three sizing modes, returning a Geometry that converts
 * between normalized source coordinates and view coordinates.
 */
package com.calvanex.display;

public enum VideoSizingMode {
    FIT("fit", "保持比例", "完整显示画面，可能留黑边"),
    STRETCH("stretch", "完整铺满", "铺满屏幕，画面比例可能改变"),
    FILL("fill", "等比铺满", "保持比例铺满，超出部分会被裁切");

    public static final class Geometry {
        public final float left; public final float top; public final float width; public final float height;

        private Geometry(float left, float top, float width, float height) {
            this.left = left; this.top = top; this.width = width; this.height = height;
        }

        /**
         * stageX and stageY take source positions in 0..1; sourceX and sourceY invert them and
         * give NaN for an empty geometry.
         */
        public float stageX(float sourceX) { return left + sourceX * width; }
        public float stageY(float sourceY) { return top + sourceY * height; }
        public float sourceX(float stageX) { return width > 0 ? (stageX - left) / width : Float.NaN; }
        public float sourceY(float stageY) { return height > 0 ? (stageY - top) / height : Float.NaN; }
    }

    public final String rawName;
    public final String label;
    public final String description;

    VideoSizingMode(String rawName, String label, String description) {
        this.rawName = rawName;
        this.label = label;
        this.description = description;
    }

    /**
     * Unknown or null names fall back to STRETCH.
     */
    public static VideoSizingMode fromRawName(String value) {
        for (VideoSizingMode mode : values()) if (mode.rawName.equals(value)) return mode;
        return STRETCH;
    }

    /**
     * FIT uses the smaller scale and letterboxes, FILL the larger and crops, STRETCH fills the
     * view, each centred. Source 1920x1080 in a 1000x1000 view: FIT gives 1000x562.5 at top
     * 218.75, FILL about 1777.8x1000 at left -388.9.
     */
    public Geometry geometry(int sourceWidth, int sourceHeight, int viewWidth, int viewHeight) {
        // Source sizes clamp to at least 1 to avoid dividing by zero; an empty view yields a
        // zero-size geometry.
        float sw = Math.max(1, sourceWidth), sh = Math.max(1, sourceHeight);
        float vw = Math.max(0, viewWidth), vh = Math.max(0, viewHeight);
        if (vw == 0 || vh == 0) return new Geometry(0, 0, 0, 0);
        float width = vw, height = vh;
        if (this != STRETCH) {
            float scale = this == FIT ? Math.min(vw / sw, vh / sh) : Math.max(vw / sw, vh / sh);
            width = sw * scale;
            height = sh * scale;
        }
        return new Geometry((viewWidth - width) / 2f, (viewHeight - height) / 2f, width, height);
    }
}
