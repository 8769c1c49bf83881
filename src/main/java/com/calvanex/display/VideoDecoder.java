/*
 * Turns Annex B H.264 access units into frames on a Surface through a MediaCodec that is built
 * lazily from the latest SPS and PPS once an IDR arrives. A shared generation counter ties work to
 * a session: invalidate bumps it, decode ignores requests made under an older value, and drain
 * renders only while the codec was built for the current value. Decode, drain, surface changes and
 * reset share the object monitor, but invalidation takes only renderGate, so generation checks are
 * repeated around codec setup and the render choice. The listener hears decoded sizes and, once
 * per codec, that a frame reached the display.
 */
package com.calvanex.display;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

final class VideoDecoder {
    interface Listener {
        /**
         * Called from decode with the size derived from the SPS, and from drain with the output
         * format's crop size.
         */
        void size(int width, int height);

        /**
         * Called on the main thread at most once per codec, with the generation that codec was
         * built for, when its first frame renders while that generation and surface are still
         * current.
         */
        default void displayed(long generation) {
        }
    }

    /**
     * Thrown by decode when no input buffer frees within 150 ms; the pump reports it as a
     * backpressure resync, not as a plain decoder error.
     */
    static final class Backpressure extends IOException {
        Backpressure() {
            super("Decoder backpressure; sync required");
        }
    }

    private final Listener listener;
    /**
     * Held while bumping the generation and while drain decides whether to render, so an
     * invalidation cannot fall between drain's check and its releaseOutputBuffer call.
     */
    private final Object renderGate = new Object();
    private final AtomicLong generation = new AtomicLong();

    private MediaCodec codec;
    private Surface surface;
    private byte[] sps;
    private byte[] pps;
    /**
     * rendered and skipped count output buffers shown and dropped; they only grow and are read by
     * metrics.
     */
    private long rendered;
    private long skipped;
    /**
     * Whether the current or last codec was configured with KEY_LOW_LATENCY; it is only reported
     * through metrics.
     */
    private boolean lowLatency;
    /**
     * Generation the current codec was configured under; drain renders only while it equals
     * generation.
     */
    private long codecGeneration;

    VideoDecoder(Listener listener) {
        this.listener = listener;
    }

    // A new surface invalidates the current generation and drops the codec bound to the old one.
    synchronized void setSurface(Surface newSurface) {
        // Passing the same surface again is a no-op, so the running codec is kept.
        if (surface == newSurface)
            return;
        invalidate();
        // The next decode that carries an IDR builds a fresh codec bound to the new surface.
        releaseCodec();
        surface = newSurface;
    }

    long generation() {
        return generation.get();
    }

    /**
     * Not synchronized on this, so it can run while decode or drain holds the monitor; renderGate
     * only orders it against drain's render decision.
     */
    void invalidate() {
        synchronized (renderGate) {
            generation.incrementAndGet();
        }
    }

    synchronized String metrics() {
        return "rendered=" + rendered + " skippedOutput=" + skipped + " lowLatency=" + lowLatency;
    }

    /**
     * Also forgets SPS and PPS, so a new codec needs parameter sets and an IDR to arrive again.
     */
    synchronized void reset() {
        invalidate();
        releaseCodec();
        sps = null;
        pps = null;
    }

    /**
     * Release is attempted even if stop throws, and codec is cleared either way so later calls
     * rebuild it.
     */
    private void releaseCodec() {
        if (codec != null) {
            try { codec.stop(); } catch (Exception ignored) {}
            try { codec.release(); } catch (Exception ignored) {}
            codec = null;
        }
    }

    /**
     * Registers a one-shot render callback on the main looper; decode calls this after configure
     * and before start so the first frame is seen. The captured codec, surface and generation let
     * the callback ignore renders from a replaced codec or after an invalidation.
     */
    private void observeFirstDisplay() {
        final MediaCodec initializedCodec = codec;
        final Surface initializedSurface = surface;
        final long initializedGeneration = codecGeneration;
        // A one-element array because the lambda cannot assign a captured local.
        final boolean[] notified = { false };
        initializedCodec.setOnFrameRenderedListener((renderedCodec, presentationTimeUs, ignored) -> {
            // Same monitor as decode and drain, so codec and surface cannot change during the
            // check.
            synchronized (this) {
                // Only report once, and only for the codec, surface and generation this listener was set up for.
                if (notified[0] || renderedCodec != initializedCodec || codec != initializedCodec) {
                    return;
                }
                Surface current = surface;
                if (current != initializedSurface || current == null || !current.isValid()
                        || generation.get() != initializedGeneration) {
                    return;
                }
                notified[0] = true;
                // Unregisters so later frames of the same codec do not report again.
                renderedCodec.setOnFrameRenderedListener(null, null);
                listener.displayed(initializedGeneration);
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * Pulls up to 128 output events without waiting and keeps only the newest decoded buffer,
     * releasing older ones unrendered; for example three ready buffers give two skipped releases
     * and one render decision for the third.
     */
    synchronized void drain() {
        MediaCodec currentCodec = codec;
        if (currentCodec == null)
            return;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int latestOutput = -1;
        for (int i = 0; i < 128; i++) {
            int output = currentCodec.dequeueOutputBuffer(info, 0);
            if (output == MediaCodec.INFO_TRY_AGAIN_LATER)
                break;
            if (output >= 0) {
                if (latestOutput >= 0) {
                    currentCodec.releaseOutputBuffer(latestOutput, false);
                    skipped++;
                }
                latestOutput = output;
            } else if (output == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                currentCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            } else if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                currentCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                MediaFormat format = currentCodec.getOutputFormat();
                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                // Prefer the decoder crop rectangle over the padded buffer size.
                if (format.containsKey(MediaFormat.KEY_CROP_RIGHT)) width = format.getInteger(MediaFormat.KEY_CROP_RIGHT) - format.getInteger(MediaFormat.KEY_CROP_LEFT) + 1;
                if (format.containsKey(MediaFormat.KEY_CROP_BOTTOM)) height = format.getInteger(MediaFormat.KEY_CROP_BOTTOM) - format.getInteger(MediaFormat.KEY_CROP_TOP) + 1;
                // Crop bounds are inclusive, so left 0 and right 1919 give width 1920; this can
                // differ from the size decode reported.
                listener.size(width, height);
            }
        }
        if (latestOutput >= 0) {
            boolean render;
            // The generation and surface check and the release share renderGate, so invalidate
            // waits until this buffer is either rendered or counted as skipped.
            synchronized (renderGate) {
                render = codecGeneration == generation.get()
                        && surface != null
                        && surface.isValid();
                currentCodec.releaseOutputBuffer(latestOutput, render);
                if (render) rendered++;
                else skipped++;
            }
        }
    }

    /**
     * Returns silently for a stale requestGeneration. Scans every NAL unit, keeps changed SPS and
     * PPS with their start codes, and notes whether the aggregate holds slices or an IDR.
     */
    synchronized void decode(byte[] data, long requestGeneration) throws IOException {
        if (requestGeneration != generation.get())
            return;
        int firstStart = -1;
        int i = 0;
        boolean configChanged = false;
        boolean hasSlice = false;
        boolean hasIDR = false;
        while (i < data.length) {
            // A zero result means no start code at i; bytes before the first start code are
            // skipped here and left out of the queued input.
            int startCodeLength = WireProtocol.startCode(data, i);
            if (startCodeLength == 0) {
                i++;
                continue;
            }
            if (firstStart < 0)
                firstStart = i;
            int nalStart = i + startCodeLength;
            int next = nalStart;
            // The NAL unit runs to the next start code or the end of data.
            while (next < data.length && WireProtocol.startCode(data, next) == 0)
                next++;
            if (nalStart >= next)
                throw new IOException("Empty NAL");
            // The low five bits of the first NAL byte are nal_unit_type: 7 SPS, 8 PPS, 5 IDR
            // slice, 1 non-IDR slice.
            int nalType = data[nalStart] & 0x1F;
            if (nalType == 7) {
                byte[] nal = Arrays.copyOfRange(data, i, next);
                if (!Arrays.equals(sps, nal)) {
                    sps = nal;
                    configChanged = true;
                }
            }
            if (nalType == 8) {
                byte[] nal = Arrays.copyOfRange(data, i, next);
                if (!Arrays.equals(pps, nal)) {
                    pps = nal;
                    configChanged = true;
                }
            }
            if (nalType == 1 || nalType == 5)
                hasSlice = true;
            if (nalType == 5)
                hasIDR = true;
            i = next;
        }
        if (firstStart < 0)
            throw new IOException("Missing Annex B start code");
        // A changed parameter set drops the codec so the next build gets new csd buffers; nothing
        // decodes again until an IDR comes.
        if (configChanged)
            releaseCodec();
        Surface initialSurface = surface;
        // With no usable surface nothing is queued, but any SPS or PPS seen above is kept.
        if (initialSurface == null || !initialSurface.isValid())
            return;
        // Unexpected native/runtime failures are converted to IOException so the caller resyncs
        // instead of the decode thread dying.
        try {
            if (codec == null) {
                // A codec is built only from an aggregate carrying an IDR, so decoding starts on a
                // keyframe.
                if (sps == null || pps == null || !hasIDR)
                    return;
                // Indexes 0 and 1 size the codec; indexes 2 and 3 are what the listener receives.
                int[] dimension = Sps.size(sps);
                if (dimension[0] > 1920 || dimension[1] > 1920) {
                    throw new IOException("H264 size " + dimension[0] + "x" + dimension[1]
                            + " exceeds safe Android limit 1920x1920; reduce host resolution");
                }
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, dimension[0], dimension[1]);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024 * 1024);
                format.setInteger(MediaFormat.KEY_PRIORITY, 0);
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                MediaCodecInfo.CodecCapabilities caps = codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                MediaCodecInfo.VideoCapabilities videos = caps.getVideoCapabilities();
                // Low latency is requested only on Android R or later and only if the decoder
                // advertises the feature.
                lowLatency = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        && caps.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency);
                if (lowLatency)
                    format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
                if (videos == null || !videos.isSizeSupported(dimension[0], dimension[1])) {
                    throw new IOException("H264 size " + dimension[0] + "x" + dimension[1]
                            + " is unsupported by this decoder; reduce host resolution");
                }
                // The generation can move during setup because invalidate does not take this
                // monitor, so it is checked again before configuring, and a stale codec is
                // released.
                codecGeneration = requestGeneration;
                if (requestGeneration != generation.get()) {
                    releaseCodec();
                    return;
                }
                codec.configure(format, surface, null, 0);
                observeFirstDisplay();
                codec.start();
                codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                Log.i("XHDisplay", "Decoder=" + codec.getName()
                        + " coded=" + dimension[0] + "x" + dimension[1]
                        + " lowLatency=" + lowLatency);
                listener.size(dimension[2], dimension[3]);
            }
            // An aggregate with only parameter sets stops here, after any codec build.
            if (!hasSlice)
                return;
            // Polls for an input buffer every 5 ms for up to 150 ms, draining in between so output
            // buffers free up; a stale generation returns, a timeout throws Backpressure.
            long deadline = System.nanoTime() + 150_000_000L;
            int index;
            while (true) {
                index = codec.dequeueInputBuffer(5_000L);
                if (index >= 0)
                    break;
                if (requestGeneration != generation.get())
                    return;
                drain();
                if (System.nanoTime() > deadline)
                    throw new Backpressure();
            }
            if (requestGeneration != generation.get())
                return;
            ByteBuffer input = codec.getInputBuffer(index);
            // Only bytes from the first start code on are queued: 10 bytes with the first start
            // code at offset 2 queue 8.
            if (input == null || input.capacity() < data.length - firstStart)
                throw new IOException("Decoder buffer too small");
            ((Buffer) input).clear();
            input.put(data, firstStart, data.length - firstStart);
            // Presentation time in microseconds from the monotonic clock.
            codec.queueInputBuffer(index, 0, data.length - firstStart, System.nanoTime() / 1000L, 0);
            drain();
        } catch (IOException error) {
            releaseCodec();
            throw error;
        } catch (Exception error) {
            releaseCodec();
            throw new IOException("H264 decoder failed", error);
        }
    }
}
