/*
 * Queues outgoing items and writes them one by one on a daemon worker thread through a Writer,
 * scoped to a session identified by an epoch and a peer object. reset starts a session and
 * discards queued items, while drop, overflow or a write error end it. Items from any other
 * session are refused at enqueue and skipped at dequeue. The queue is bounded by item count and
 * bytes: consecutive move items for the same target replace each other, and media items have
 * tighter limits enforced by evicting the oldest media. A failure deactivates the session and is
 * reported once to the FailureListener on a separate thread; all state is guarded by the pump's
 * monitor.
 */
package com.calvanex.display;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class WireSendPump implements AutoCloseable {
    /**
     * Whole-queue limits; media items must also fit within the smaller media limits below.
     */
    public static final int MAX_ITEMS = 128;
    public static final int MAX_BYTES = 1024 * 1024;
    public static final int MAX_MEDIA_ITEMS = 6;
    public static final int MAX_MEDIA_BYTES = 6_000;

    public enum Motion {
        /**
         * Only TOUCH_MOVED and LEGACY_POINTER_MOVE coalesce, MEDIA is routed through enqueueMedia,
         * and EDGE items are always queued individually.
         */
        EDGE, TOUCH_MOVED, LEGACY_POINTER_MOVE, MEDIA;
    }

    public interface Writer {
        void write(Item item) throws Exception;
    }

    public interface FailureListener {
        /**
         * Invoked on the notification thread; any RuntimeException it throws is swallowed.
         */
        void failed(long epoch, Object peer, Exception error);
    }

    public static final class Item {
        public final long epoch;
        public final Object peer;
        public final String target;
        public final Motion motion;
        public final byte[] bytes;
        private final long queuedNanos;

        private Item(
            long epoch, Object peer, String target,
            Motion motion, byte[] bytes, long queuedNanos
        ) {
            this.epoch = epoch;
            this.peer = peer;
            this.target = target;
            this.motion = motion;
            // Cloning keeps later changes to the caller's array from altering the queued bytes.
            this.bytes = bytes.clone();
            this.queuedNanos = queuedNanos;
        }
    }

    public static final class Metrics {
        public final int depth;
        public final int queuedBytes;
        public final int maxDepth;
        public final long maxQueueDelayMs;
        public final long coalesced;
        public final long written;
        public final long failures;
        public final long mediaDropped;

        private Metrics(
            int depth, int queuedBytes, int maxDepth,
            long maxQueueDelayNanos, long coalesced, long written,
            long failures, long mediaDropped
        ) {
            this.depth = depth;
            this.queuedBytes = queuedBytes;
            this.maxDepth = maxDepth;
            this.maxQueueDelayMs = maxQueueDelayNanos / 1_000_000L;
            this.coalesced = coalesced;
            this.written = written;
            this.failures = failures;
            this.mediaDropped = mediaDropped;
        }
    }

    private final Writer writer;
    private final FailureListener listener;
    private final ArrayDeque<Item> queue = new ArrayDeque<>();
    private final ExecutorService notifications;
    private final Thread worker;
    /**
     * serial changes on every reset and drop; the worker compares it with its snapshot to tell
     * whether the session ended during a write.
     */
    private long epoch;
    private Object peer;
    private long serial;
    private boolean active;
    private boolean closed;
    private int bytes;
    private int maxDepth;
    private long maxDelay;
    private long coalesced;
    private long written;
    private long failures;
    private long mediaDropped;

    public WireSendPump(Writer writer, FailureListener listener) {
        if (writer == null || listener == null) throw new NullPointerException();
        this.writer = writer;
        this.listener = listener;
        // Listener calls run on this thread, so they never run while the pump's lock is held, even
        // though failures are detected under it.
        notifications = Executors.newSingleThreadExecutor(daemon("WireSendFailure"));
        worker = daemon("WireSendPump").newThread(this::run);
        worker.start();
    }

    private static ThreadFactory daemon(String name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * After the first reset, epochs must strictly increase: reset(5, p) followed by reset(5, q)
     * throws. The new session starts with an empty queue.
     */
    public synchronized void reset(long newEpoch, Object newPeer) {
        if (closed) return;
        if (newPeer == null) throw new NullPointerException("peer");
        if (serial != 0 && newEpoch <= epoch) {
            throw new IllegalArgumentException("epoch must increase");
        }
        epoch = newEpoch;
        peer = newPeer;
        // Bumping serial means a write still in progress for the old session neither counts as
        // written nor triggers a failure.
        serial++;
        active = true;
        queue.clear();
        bytes = 0;
        notifyAll();
    }

    /**
     * Acts only if both the epoch and the peer identity match the current session, so a late drop
     * for an older session is ignored.
     */
    public synchronized void drop(long droppedEpoch, Object droppedPeer) {
        if (epoch != droppedEpoch || peer != droppedPeer) return;
        active = false;
        serial++;
        queue.clear();
        bytes = 0;
        notifyAll();
    }

    public synchronized boolean enqueue(
        long itemEpoch, Object itemPeer, String target,
        Motion motion, byte[] payload
    ) {
        if (motion == Motion.MEDIA) {
            return enqueueMedia(itemEpoch, itemPeer, target, payload);
        }
        return enqueueLocked(itemEpoch, itemPeer, target, motion, payload);
    }

    private boolean enqueueLocked(
        long itemEpoch, Object itemPeer, String target,
        Motion motion, byte[] payload
    ) {
        // Items for a stale or inactive session return false quietly; the null checks below apply
        // only to items for the current session.
        if (closed || !active || epoch != itemEpoch || peer != itemPeer) {
            return false;
        }
        if (payload == null || motion == null || target == null) {
            throw new NullPointerException();
        }
        Item last = queue.peekLast();
        // Example: two TOUCH_MOVED items in a row for the same target leave only the newer one
        // queued. A different target or an EDGE item between them prevents this.
        boolean coalesce = (
            motion == Motion.TOUCH_MOVED
                || motion == Motion.LEGACY_POINTER_MOVE
        ) && last != null
            && last.epoch == itemEpoch
            && last.peer == itemPeer
            && last.motion == motion
            && last.target.equals(target);
        long removedBytes = coalesce ? last.bytes.length : 0;
        // Example: with 1,048,000 bytes queued, a 1,000-byte non-coalescing payload makes
        // 1,049,000, which is over 1,048,576. Overflow fails the whole session instead of dropping
        // the item. A coalesced item does not add to the count, so the count limit is skipped for
        // it.
        if ((long) bytes + payload.length - removedBytes > MAX_BYTES
            || (!coalesce && queue.size() >= MAX_ITEMS)) {
            failLocked(
                epoch, peer,
                new IllegalStateException("wire send queue overflow")
            );
            return false;
        }
        // The replacement gets a fresh timestamp, so the delay metric for coalesced moves is
        // measured from the latest update.
        Item item = new Item(
            itemEpoch, itemPeer, target, motion, payload, System.nanoTime()
        );
        if (coalesce) {
            queue.removeLast();
            bytes -= last.bytes.length;
            coalesced++;
        }
        queue.addLast(item);
        bytes += item.bytes.length;
        maxDepth = Math.max(maxDepth, queue.size());
        notifyAll();
        return true;
    }

    /**
     * The payload must be 6 to 4,101 bytes, with an even length after its first five bytes;
     * otherwise it is refused without failing the session. Example: 4,101 bytes leaves 4,096,
     * which is accepted.
     */
    public synchronized boolean enqueueMedia(
        long itemEpoch, Object itemPeer, String target, byte[] payload
    ) {
        if (closed || !active || epoch != itemEpoch || peer != itemPeer
            || target == null || payload == null) {
            return false;
        }
        int pcmBytes = payload.length - 5;
        if (payload.length <= 5 || payload.length > 4_101
            || pcmBytes % 2 != 0) {
            return false;
        }
        int mediaItems = 0;
        int mediaBytes = 0;
        for (Item item : queue) {
            if (item.motion == Motion.MEDIA) {
                mediaItems++;
                mediaBytes += item.bytes.length;
            }
        }
        // Evict the oldest media items until the new one fits the media limits.
        Iterator<Item> iterator = queue.iterator();
        // Example: five media items totalling 5,000 bytes plus a 1,200-byte payload would reach
        // 6,200, which is over 6,000, so the oldest media items are removed until it fits.
        // Non-media items are passed over. Evictions count in mediaDropped even if enqueueLocked
        // then rejects the item.
        while ((mediaItems >= MAX_MEDIA_ITEMS
            || mediaBytes + payload.length > MAX_MEDIA_BYTES)
            && iterator.hasNext()) {
            Item item = iterator.next();
            if (item.motion != Motion.MEDIA) continue;
            iterator.remove();
            bytes -= item.bytes.length;
            mediaBytes -= item.bytes.length;
            mediaItems--;
            mediaDropped++;
        }
        // The media item can still exceed the whole-queue limits here and fail the session.
        return enqueueLocked(
            itemEpoch, itemPeer, target, Motion.MEDIA, payload
        );
    }

    /**
     * Only the first failure of the active session takes effect; later calls return early because
     * active is already false.
     */
    private void failLocked(long failedEpoch, Object failedPeer, Exception error) {
        if (!active || epoch != failedEpoch || peer != failedPeer) return;
        active = false;
        queue.clear();
        bytes = 0;
        failures++;
        notifications.execute(() -> {
            try {
                listener.failed(failedEpoch, failedPeer, error);
            } catch (RuntimeException ignored) {}
        });
    }

    private void run() {
        while (true) {
            Item item;
            long itemSerial;
            synchronized (this) {
                while (!closed && queue.isEmpty()) {
                    // Interrupts are ignored, so only close ends the loop.
                    try { wait(); } catch (InterruptedException ignored) {}
                }
                if (closed) return;
                item = queue.removeFirst();
                bytes -= item.bytes.length;
                // The serial is taken under the lock together with the item, to mark which session
                // the write belongs to.
                itemSerial = serial;
                // Stale items are discarded here; their bytes were already subtracted above.
                if (!active || epoch != item.epoch || peer != item.peer) {
                    continue;
                }
                maxDelay = Math.max(
                    maxDelay, System.nanoTime() - item.queuedNanos
                );
            }
            // The write runs outside the lock, so a slow writer does not block enqueue, reset or
            // drop.
            try {
                writer.write(item);
                synchronized (this) {
                    if (itemSerial == serial) written++;
                }
            } catch (Exception error) {
                synchronized (this) {
                    // Errors from a write whose session was reset or dropped meanwhile are
                    // ignored.
                    if (itemSerial == serial) {
                        failLocked(item.epoch, item.peer, error);
                    }
                }
            }
        }
    }

    /**
     * Built under the lock, so all counters come from one consistent moment.
     */
    public synchronized Metrics metrics() {
        return new Metrics(
            queue.size(), bytes, maxDepth, maxDelay,
            coalesced, written, failures, mediaDropped
        );
    }

    /**
     * Repeated calls do nothing. The worker exits at its next wakeup without writing anything
     * still queued, and this returns without waiting for a write in progress. The notification
     * executor still runs any callbacks already submitted.
     */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        active = false;
        queue.clear();
        bytes = 0;
        notifyAll();
        notifications.shutdown();
    }
}
