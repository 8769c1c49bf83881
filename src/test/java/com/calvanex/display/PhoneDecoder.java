package com.calvanex.display;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The phone's part for video: an H.264 decoder registered with Robolectric's MediaCodec that
 * passes each access unit through, on a surface that reports each frame it renders, as a
 * device's decoder and display do. robolectric.properties names this shadow for every test.
 */
@Implements(MediaCodec.class)
public class PhoneDecoder extends ShadowMediaCodec {
    @RealObject private MediaCodec codec;

    static void install() {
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
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(16 * 1024 * 1024, 64,
                (in, out) -> in.position(in.limit())));
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (!render) return;
        try {
            MediaCodec.OnFrameRenderedListener listener = (MediaCodec.OnFrameRenderedListener) field("mOnFrameRenderedListener");
            Handler handler = (Handler) field("mOnFrameRenderedHandler");
            if (listener != null && handler != null) {
                long now = System.nanoTime();
                handler.post(() -> listener.onFrameRendered(codec, now / 1000, now));
            }
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    private Object field(String name) throws ReflectiveOperationException {
        Field field = MediaCodec.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(codec);
    }
}
