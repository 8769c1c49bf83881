/*
 * Keeps a small bounded queue of H.264 access units between a producer that calls offer and a
 * consumer that calls take and then complete, with at most one frame handed out at a time. A
 * generation value set by start ties frames to one session, and a discontinuity counter, raised on
 * start, stop, forced resync, overflow and the first keyframe after a break, lets current tell the
 * consumer whether a frame still belongs to the live stream. After any break, only an access unit
 * carrying SPS, PPS and an IDR slice is admitted. Frame and byte limits count the queued frames
 * plus the frame in flight.
 */
package com.calvanex.display;

import java.util.ArrayDeque;

public final class H264FrameQueue {
    /**
     * MAX_FRAMES and MAX_BYTES bound pending plus in-flight frames, while MAX_FRAME_BYTES caps one
     * payload inside inspect.
     */
    public static final int MAX_FRAMES = 6;
    public static final int MAX_BYTES = 24 * 1024 * 1024;
    public static final int MAX_FRAME_BYTES = 16 * 1024 * 1024;

    public static final class Frame {
        public final byte[] bytes;
        /**
         * generation is the session value passed to start, and discontinuity is the queue's
         * counter at enqueue time; current compares both against the live values.
         */
        public final long generation;
        public final long discontinuity;
        public final long enqueuedNanos;

        Frame(byte[] bytes, long generation, long discontinuity) {
            this.bytes = bytes;
            this.generation = generation;
            this.discontinuity = discontinuity;
            enqueuedNanos = System.nanoTime();
        }
    }

    /**
     * RESYNCED marks the first keyframe accepted after a break, NEED_SYNC tells the producer to
     * send a keyframe, STALE means the caller's generation is not the current one, and STOPPED
     * means the queue is inactive.
     */
    public enum Result { ACCEPTED, RESYNCED, NEED_SYNC, STALE, STOPPED }
    private final ArrayDeque<Frame> pending = new ArrayDeque<>();
    private Frame inFlight;
    private long generation;
    private long discontinuity;
    private int queuedBytes;
    private int highFrames;
    private int highBytes;
    private long overflows;
    private long rejected;
    private boolean active;
    /**
     * Starts true so the very first frame must be a keyframe.
     */
    private boolean awaitingIDR = true;

    /**
     * Raising discontinuity makes any frame already taken fail current, and notifyAll wakes a
     * consumer blocked in take.
     */
    public synchronized void start(long newGeneration) {
        generation = newGeneration;
        active = true;
        discontinuity++;
        clear();
        awaitingIDR = true;
        notifyAll();
    }

    public synchronized void stop() {
        active = false;
        discontinuity++;
        clear();
        awaitingIDR = true;
        notifyAll();
    }

    /**
     * Leaves inFlight alone, so queuedBytes tracks pending frames only.
     */
    private void clear() {
        pending.clear();
        queuedBytes = 0;
    }

    /**
     * Ignored when the generation differs, so a late request from an earlier session cannot
     * disturb the current one.
     */
    public synchronized void requireSync(long activeGeneration) {
        if (active && generation == activeGeneration) {
            discontinuity++;
            clear();
            awaitingIDR = true;
            notifyAll();
        }
    }

    public synchronized Result offer(byte[] payload, long activeGeneration) {
        if (!active) return Result.STOPPED;
        if (activeGeneration != generation) return Result.STALE;
        int flags = inspect(payload);
        // A malformed payload also drops everything pending and forces a wait for the next
        // keyframe.
        if (flags < 0) { rejected++; requireSync(activeGeneration); return Result.NEED_SYNC; }
        // A resync point needs SPS, PPS and an IDR slice in the same access unit.
        boolean keyframe = (flags & 7) == 7;
        if (awaitingIDR && !keyframe) { rejected++; return Result.NEED_SYNC; }
        // Overflow discards the pending frames and demands a keyframe; with six frames queued, an
        // incoming keyframe is then queued as RESYNCED, while a plain frame gets NEED_SYNC.
        if (frames() + 1 > MAX_FRAMES || totalBytes() + payload.length > MAX_BYTES) {
            overflows++; discontinuity++; clear(); awaitingIDR = true;
        }
        if (awaitingIDR && !keyframe) return Result.NEED_SYNC;
        // Checked again because clear does not remove the in-flight frame: a 20 MiB frame in
        // flight plus an 8 MiB payload still exceeds 24 MiB.
        if (frames() + 1 > MAX_FRAMES || totalBytes() + payload.length > MAX_BYTES) {
            rejected++; return Result.NEED_SYNC;
        }
        boolean resynced = awaitingIDR;
        // The keyframe and the frames after it carry a new discontinuity value, distinct from
        // anything queued before the break.
        if (resynced) discontinuity++;
        awaitingIDR = false;
        pending.addLast(new Frame(payload, activeGeneration, discontinuity)); queuedBytes += payload.length;
        highFrames = Math.max(highFrames, frames()); highBytes = Math.max(highBytes, totalBytes());
        notifyAll();
        return resynced ? Result.RESYNCED : Result.ACCEPTED;
    }

    /**
     * Waits at most once and only when nothing is pending; wait(0) waits until notified. Returns
     * null while a frame is still in flight, when nothing is pending, or after stop.
     */
    public synchronized Frame take(long waitMilliseconds) throws InterruptedException {
        if (pending.isEmpty()) wait(waitMilliseconds);
        if (inFlight != null || pending.isEmpty() || !active) return null;
        inFlight = pending.removeFirst(); queuedBytes -= inFlight.bytes.length;
        return inFlight;
    }

    public synchronized void complete(Frame item) {
        // Identity comparison, so completing an older frame has no effect.
        if (inFlight == item) { inFlight = null; notifyAll(); }
    }

    public synchronized boolean current(Frame item) {
        return active && generation == item.generation
                && discontinuity == item.discontinuity;
    }

    public synchronized boolean active(long activeGeneration) {
        return active && generation == activeGeneration;
    }

    public synchronized long discontinuity() { return discontinuity; }
    public synchronized long generation() { return generation; }
    public synchronized boolean isActive() { return active; }
    public synchronized boolean awaitingIDR() { return awaitingIDR; }
    public synchronized int frames() { return pending.size() + (inFlight == null ? 0 : 1); }
    public synchronized int totalBytes() { return queuedBytes + (inFlight == null ? 0 : inFlight.bytes.length); }

    public synchronized String metrics() {
        return "frames=" + frames() + " bytes=" + totalBytes()
                + " highFrames=" + highFrames + " highBytes=" + highBytes
                + " overflows=" + overflows + " rejected=" + rejected
                + " awaitingIDR=" + awaitingIDR;
    }

    // Returns a bit set of NAL types found (1 = SPS, 2 = PPS, 4 = IDR), or -1 if malformed.
    static int inspect(byte[] data) {
        // Bit set example: an access unit with SPS, PPS and IDR gives 1|2|4 = 7, which offer
        // treats as a keyframe.
        if (data == null || data.length == 0 || data.length > MAX_FRAME_BYTES) return -1;
        int flags = 0, index = 0, first = -1;
        while (index < data.length) {
            // startCode returns the prefix length at a position or 0; each NAL runs from just
            // after its prefix to the next start code or the end.
            int prefix = WireProtocol.startCode(data, index);
            if (prefix == 0) { index++; continue; }
            if (first < 0) first = index;
            int nal = index + prefix; int end = nal;
            while (end < data.length && WireProtocol.startCode(data, end) == 0) end++;
            // A start code followed at once by another, or by the end of data, is rejected.
            if (end <= nal) return -1;
            int type = data[nal] & 0x1F;
            // An SPS or PPS longer than 64 KiB, counted from the start of its prefix, is rejected.
            if ((type == 7 || type == 8) && end - index > 65_536) return -1;
            if (type == 7) flags |= 1;
            if (type == 8) flags |= 2;
            if (type == 5) flags |= 4;
            index = end;
        }
        // Bytes before the first start code are skipped; data with no start code at all is
        // malformed.
        return first < 0 ? -1 : flags;
    }
}
