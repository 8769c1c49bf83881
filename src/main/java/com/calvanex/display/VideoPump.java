/*
 * Runs a daemon worker that takes H.264 aggregates from an H264FrameQueue, feeds them to
 * VideoDecoder and drains output, while other threads start, feed and stop sessions. startSession,
 * offer and stopSession change the queue and invalidate the decoder together under the transition
 * lock. When the queue reports a new discontinuity the worker resets the decoder and adopts its
 * generation; until then an invalidated decoder makes it request syncs, limited to one per 500 ms.
 * Failures request a sync and are reported, and metrics go out every 5 seconds while a session is
 * active.
 */
package com.calvanex.display;

final class VideoPump implements AutoCloseable {
    interface Listener {
        void onSyncNeeded(long generation);
        void onFailure(long generation, String reason);
        void onMetrics(long generation, String metrics);
    }

    private final H264FrameQueue queue = new H264FrameQueue();
    private final VideoDecoder decoder;
    private final Listener listener;
    private final Thread worker;
    private volatile boolean closed;
    /**
     * Volatile for readers on other threads; holds the generation of the last frame handed to
     * decode.
     */
    private volatile long processingGeneration = Long.MIN_VALUE;
    /**
     * Decoder generation adopted at the last reset and passed to decode, so after any invalidation
     * decode returns at once until the next discontinuity.
     */
    private long codecGeneration;
    private long lastSyncNanos;
    private long lastMetricsNanos;
    private long maxQueueNanos;
    private long decodeNanos;
    private long maxDecodeNanos;
    private long decodeCount;
    /**
     * Starts at -1 so the first pass resets the decoder for any other discontinuity value.
     */
    private long observedDiscontinuity = -1;
    /**
     * Keeps each queue state change paired with its decoder invalidation, and lets the worker read
     * discontinuity consistently with them.
     */
    private final Object transition = new Object();

    VideoPump(VideoDecoder decoder, Listener listener) {
        this.decoder = decoder;
        this.listener = listener;
        worker = new Thread(this::run, "xh-video-pump");
        worker.setDaemon(true);
        worker.start();
    }

    long processingGeneration() {
        return processingGeneration;
    }

    boolean isCurrentSession(long sessionGeneration) {
        return queue.active(sessionGeneration);
    }

    void startSession(long sessionGeneration) {
        synchronized (this) {
            // Cleared so the new session's first sync request is not throttled.
            lastSyncNanos = 0;
        }
        synchronized (transition) {
            decoder.invalidate();
            queue.start(sessionGeneration);
        }
        requestSync(sessionGeneration);
    }

    void offer(byte[] aggregate, long sessionGeneration) {
        H264FrameQueue.Result result;
        synchronized (transition) {
            result = queue.offer(aggregate, sessionGeneration);
            // Both results invalidate the decoder, but only NEED_SYNC asks for a sync.
            if (result == H264FrameQueue.Result.NEED_SYNC || result == H264FrameQueue.Result.RESYNCED)
                decoder.invalidate();
        }
        if (result == H264FrameQueue.Result.NEED_SYNC)
            requestSync(sessionGeneration);
    }

    void stopSession() {
        synchronized (transition) {
            decoder.invalidate();
            queue.stop();
        }
    }

    private void requestSync(long sessionGeneration) {
        long now = System.nanoTime();
        boolean allowed;
        // Zero means no request yet; otherwise 500 ms must pass since the last one. The listener
        // is called outside the lock.
        synchronized (this) {
            allowed = queue.active(sessionGeneration)
                    && (lastSyncNanos == 0 || now - lastSyncNanos >= 500_000_000L);
            if (allowed) lastSyncNanos = now;
        }
        if (allowed) listener.onSyncNeeded(sessionGeneration);
    }

    private void run() {
        try {
        while (!closed) {
            // May return null; the loop still drains and checks sync and metrics.
            H264FrameQueue.Frame frame = queue.take(6L);
            try {
                long discontinuity;
                synchronized (transition) { discontinuity = queue.discontinuity(); }
                if (discontinuity != observedDiscontinuity) {
                    decoder.reset();
                    codecGeneration = decoder.generation();
                    observedDiscontinuity = discontinuity;
                }
                // A decoder generation that moved since the last reset means decode would ignore
                // frames, so the queue is told to wait for a sync.
                if (queue.isActive() && decoder.generation() != codecGeneration) {
                    long active = queue.generation();
                    queue.requireSync(active);
                    requestSync(active);
                }
                if (frame != null && queue.current(frame)) {
                    long start = System.nanoTime();
                    maxQueueNanos = Math.max(maxQueueNanos, start - frame.enqueuedNanos);
                    processingGeneration = frame.generation;
                    decoder.decode(frame.bytes, codecGeneration);
                    long elapsed = System.nanoTime() - start;
                    decodeCount++; decodeNanos += elapsed; maxDecodeNanos = Math.max(maxDecodeNanos, elapsed);
                }
                decoder.drain();
            } catch (Exception error) {
                // Errors only count for the active session: the frame's own generation, or the
                // queue's when no frame was taken.
                if ((frame != null && queue.current(frame))
                        || (frame == null && queue.isActive())) {
                    long failedGeneration = frame == null ? queue.generation() : frame.generation;
                    queue.requireSync(failedGeneration);
                    decoder.invalidate();
                    requestSync(failedGeneration);
                    listener.onFailure(failedGeneration, error instanceof VideoDecoder.Backpressure
                            ? "decoder_backpressure_resync" : "decoder_error_resync");
                }
            } finally {
                // Runs whether decoding succeeded or failed.
                if (frame != null) queue.complete(frame);
            }
            if (queue.isActive() && queue.awaitingIDR()) requestSync(queue.generation());
            long now = System.nanoTime();
            if (queue.isActive() && now - lastMetricsNanos >= 5_000_000_000L) {
                lastMetricsNanos = now;
                listener.onMetrics(queue.generation(), queue.metrics()
                        + " decoded=" + decodeCount
                        + " avgDecodeMs=" + (decodeCount == 0 ? 0 : decodeNanos / decodeCount / 1_000_000)
                        + " maxDecodeMs=" + (maxDecodeNanos / 1_000_000)
                        + " maxQueueMs=" + (maxQueueNanos / 1_000_000)
                        + " " + decoder.metrics());
                maxQueueNanos = 0; decodeNanos = 0; maxDecodeNanos = 0; decodeCount = 0;
            }
        }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } finally {
            // Runs on close or interrupt, so the codec is released on the worker thread.
            decoder.reset();
        }
    }

    /**
     * Returns without waiting for the worker to finish.
     */
    @Override public void close() {
        closed = true;
        stopSession();
        worker.interrupt();
    }
}
