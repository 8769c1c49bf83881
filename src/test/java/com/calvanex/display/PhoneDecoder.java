/*
 * Registers an H.264 decoder with Robolectric in two steps: a codec-list entry, so apps that query
 * codecs find one, and a CodecConfig whose Picture codec does the work. Picture is configured
 * first, then decodes each input buffer with jcodec into its own planes. It converts the cropped
 * YUV 4:2:0 result to ARGB and publishes it through the static shown fields. Separately, the
 * releaseOutputBuffer override notifies the app's frame-rendered listener on its handler. install
 * has to run before the app creates its decoder.
 */
package com.calvanex.display;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.jcodec.codecs.h264.H264Decoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The phone's part for video: an H.264 decoder registered with Robolectric's MediaCodec that
 * decodes each access unit for the display (screenshots show it), on a surface that reports each frame it renders, as a
 * device's decoder and display do. robolectric.properties names this shadow for every test.
 */
@Implements(MediaCodec.class)
public class PhoneDecoder extends ShadowMediaCodec {
    /**
     * The codec this shadow stands for; field reads its private listener fields from it.
     */
    @RealObject private MediaCodec codec;

    static void install() {
        // This format, 1920 by 1920, and the High profile at level 5.1 are what the codec list
        // advertises as the decoder's capabilities.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920);
        MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
        high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("phone.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(false).setColorFormats(new int[] {
                                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface })
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] { high }).build())
                .build());
        // The CodecConfig gives 16 MiB (16,777,216 bytes) input buffers, so a whole access unit
        // fits in one, and 64-byte output buffers; the picture itself goes to shown, not to an
        // output buffer.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(16 * 1024 * 1024, 64, new Picture()));
    }

    /** The last picture decoded for the display, as ARGB pixels; null before the first. */
    static volatile int[] shown;
    /**
     * The cropped size of shown, in pixels; process sets both just before it sets shown.
     */
    static volatile int shownWidth;
    static volatile int shownHeight;

    /** Decodes each access unit (jcodec's H.264 decoder) into the picture the display shows. */
    private static final class Picture implements CodecConfig.Codec {
        /**
         * Made anew at every configure, so a reconfigured codec starts with no decoding state left
         * from the last stream.
         */
        private H264Decoder decoder;
        private byte[][] planes;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            // Rounds up to a multiple of 16 (one macroblock): a height of 1080 gives (1080 + 15) &
            // ~15 = 1088.
            int width = (format.getInteger(MediaFormat.KEY_WIDTH) + 15) & ~15;
            int height = (format.getInteger(MediaFormat.KEY_HEIGHT) + 15) & ~15;
            decoder = new H264Decoder();
            // A full-size Y plane and two quarter-size chroma planes for 4:2:0; at 1920x1088 that
            // is 2,088,960 bytes and 522,240 bytes each.
            planes = new byte[][] { new byte[width * height], new byte[width * height / 4], new byte[width * height / 4] };
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            ByteBuffer unit = in.slice();
            // Moving the position to the limit marks the whole unit as consumed.
            in.position(in.limit());
            org.jcodec.common.model.Picture picture;
            try {
                // A unit jcodec cannot decode, or one that yields no picture, is dropped, and
                // shown keeps the last picture.
                picture = decoder.decodeFrame(unit, planes);
            } catch (RuntimeException undecodable) {
                return;
            }
            if (picture == null) return;
            // Rows lie stride bytes apart, the padded width; the cropped width leaves out the
            // padding columns.
            int width = picture.getCroppedWidth(), height = picture.getCroppedHeight(), stride = picture.getWidth();
            byte[] y = picture.getPlaneData(0), u = picture.getPlaneData(1), v = picture.getPlaneData(2);
            int[] argb = new int[width * height];
            // jcodec keeps samples less 128; BT.601 to RGB.
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    // There is one chroma sample per 2x2 block of pixels: at row 5, column 7 with
                    // stride 16 this gives 2 * 8 + 3 = 19.
                    int c = (row / 2) * (stride / 2) + col / 2;
                    // Only luma gets its 128 back; cb and cr stay centred on zero, which is what
                    // the conversion below expects.
                    int luma = y[row * stride + col] + 128, cb = u[c], cr = v[c];
                    // With luma 128 and cb 0, a cr of 50 gives red 128 + 70.1, which rounds to
                    // 198.
                    argb[row * width + col] = 0xff000000 | clamp(luma + 1.402 * cr) << 16
                            | clamp(luma - 0.344 * cb - 0.714 * cr) << 8 | clamp(luma + 1.772 * cb);
                }
            }
            shownWidth = width;
            shownHeight = height;
            // Set last, after its size.
            shown = argb;
        }

        /**
         * Rounds, then limits the value to 0..255: 300.4 gives 255 and -3 gives 0.
         */
        private static int clamp(double value) {
            return (int) Math.max(0, Math.min(255, Math.round(value)));
        }
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        // The buffer is released as usual first; only a release with render set notifies anyone.
        super.releaseOutputBuffer(index, render);
        if (!render) return;
        try {
            // These private fields hold what the app passed to setOnFrameRenderedListener; when
            // either is unset, nothing is posted.
            MediaCodec.OnFrameRenderedListener listener = (MediaCodec.OnFrameRenderedListener) field("mOnFrameRenderedListener");
            Handler handler = (Handler) field("mOnFrameRenderedHandler");
            if (listener != null && handler != null) {
                long now = System.nanoTime();
                // Both timestamps come from the same nanoTime reading, the first in microseconds.
                handler.post(() -> listener.onFrameRendered(codec, now / 1000, now));
            }
        } catch (ReflectiveOperationException error) {
            // A missing field raises an exception here rather than quietly skipping the callback.
            throw new IllegalStateException(error);
        }
    }

    /**
     * Looks the field up on MediaCodec itself, because the real object is a plain MediaCodec.
     */
    private Object field(String name) throws ReflectiveOperationException {
        Field field = MediaCodec.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(codec);
    }
}
