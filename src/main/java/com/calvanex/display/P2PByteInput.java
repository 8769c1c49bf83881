/*
 * Blocking byte stream fed by a producer thread. `append` queues copies of incoming chunks, and
 * `read` waits for data, end of stream or an optional timeout. All queued chunks together are
 * capped at 1 MiB. `end` stops the stream, drops any unread bytes and makes later reads return -1
 * or throw the given error.
 */
package com.calvanex.display;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;

final class P2PByteInput extends InputStream {
    private static final int LIMIT = 1024 * 1024;
    private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
    private int offset;
    private int size;
    private boolean ended;
    private IOException error;
    private int timeout;

    synchronized boolean append(byte[] value) {
        if (ended) return false;
        // Written as a subtraction so the sum can't overflow. With 1048000 bytes buffered, a
        // 600-byte chunk is refused because 600 > 576.
        if (value.length > LIMIT - size) return false;
        // Empty chunks are never queued, so every queued chunk has at least one unread byte.
        if (value.length > 0) {
            chunks.addLast(value.clone());
            size += value.length;
            notifyAll();
        }
        return true;
    }

    synchronized void end(IOException value) {
        ended = true;
        error = value;
        // Unread data is dropped, so readers see the end at once rather than draining the buffer
        // first.
        chunks.clear();
        size = 0;
        offset = 0;
        notifyAll();
    }

    synchronized void timeout(int value) {
        // The value is in milliseconds; 0 means reads wait with no limit.
        if (value < 0) throw new IllegalArgumentException();
        timeout = value;
        notifyAll();
    }

    @Override
    public synchronized int read(byte[] destination, int start, int count) throws IOException {
        if (destination == null) throw new NullPointerException();
        if (start < 0 || count < 0 || start > destination.length - count) throw new IndexOutOfBoundsException();
        if (count == 0) return 0;
        // The deadline is fixed when the read starts. With a 1500 ms timeout it is now plus 1.5e9
        // ns, and spurious wakeups don't extend it.
        long deadline = timeout == 0 ? Long.MAX_VALUE : System.nanoTime() + timeout * 1_000_000L;
        while (chunks.isEmpty() && !ended) {
            try {
                if (timeout == 0) {
                    wait();
                } else {
                    long wait = deadline - System.nanoTime();
                    if (wait <= 0) throw new SocketTimeoutException("Remote read timed out");
                    // Waits are rounded to at least 1 ms, because `wait(0)` would block forever.
                    wait(Math.max(1L, wait / 1_000_000L));
                }
            } catch (InterruptedException problem) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
        if (ended) {
            if (error != null) throw error;
            return -1;
        }
        byte[] current = chunks.peekFirst();
        // A read copies only from the head chunk, so it can return fewer bytes than asked even
        // when more chunks are queued.
        int copied = Math.min(count, current.length - offset);
        System.arraycopy(current, offset, destination, start, copied);
        offset += copied;
        size -= copied;
        if (offset == current.length) {
            chunks.removeFirst();
            offset = 0;
        }
        return copied;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // The `0xff` mask maps bytes to 0..255, so a 0xFF byte is never mistaken for the -1 end
        // marker.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }
}
