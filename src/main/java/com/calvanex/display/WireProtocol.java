/*
 * Reads and writes length-prefixed frames: a four-byte big-endian length followed by 1 byte to 16
 * MiB of payload. Reading waits for the first byte with no deadline, then reads the rest of the
 * header and the body under two budgets measured by an injectable clock. The idle budget restarts
 * whenever a read delivers bytes, and the hard budget runs from the first byte. Going over either
 * budget throws FrameReadException with the phase, byte counts and timings. Two small helpers
 * check whether a payload looks like JSON text and match three- or four-byte start-code prefixes.
 */
package com.calvanex.display;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

public final class WireProtocol {
    /**
     * Default budgets in nanoseconds: 10 s without progress and 30 s in total for the rest of a
     * frame.
     */
    private static final long FRAME_IDLE_NANOS = 10_000_000_000L;
    private static final long FRAME_HARD_NANOS = 30_000_000_000L;
    public static final int MAX_FRAME = 16 * 1024 * 1024;

    private WireProtocol() {}

    public static byte[] readFrame(InputStream input) throws IOException {
        return readFrame(
            input, System::nanoTime, FRAME_IDLE_NANOS, FRAME_HARD_NANOS
        );
    }

    /**
     * The hard budget is three times the idle one; multiplyExact throws ArithmeticException if
     * that overflows a long.
     */
    static byte[] readFrame(
        InputStream input, Clock clock, long idleOut
    ) throws IOException {
        return readFrame(input, clock, idleOut, Math.multiplyExact(idleOut, 3));
    }

    static byte[] readFrame(
        InputStream input,
        Clock clock,
        long idleOut,
        long hardOut
    ) throws IOException {
        if (idleOut <= 0 || hardOut <= 0) {
            throw new IllegalArgumentException("positive frame budgets required");
        }
        // This blocking read happens before the clock starts, so time spent waiting between frames
        // never counts against the budgets; -1 here is a clean close between frames.
        int firstByte = input.read();
        if (firstByte < 0) {
            throw new EOFException("Peer closed");
        }
        Progress progress = new Progress(clock.now(), idleOut, hardOut);
        byte[] rest = new byte[3];
        // Passing completedBefore 1 and expected 4 makes progress reports count the first byte
        // that was already read.
        readFramePart(input, rest, clock, progress, "header", 1, 4);
        // Example: bytes 00 00 01 00 give 256. Building the value in a long keeps a first byte of
        // 0x80 or more from turning the length negative.
        long length =
            (((long) firstByte) << 24)
            | ((rest[0] & 0xFFL) << 16)
            | ((rest[1] & 0xFFL) << 8)
            | (rest[2] & 0xFFL);
        if (length == 0 || length > MAX_FRAME) {
            throw new IOException("Invalid frame length: " + length);
        }
        // The cast cannot truncate because length was just bounded by MAX_FRAME.
        byte[] payload = new byte[(int) length];
        readFramePart(
            input, payload, clock, progress, "body", 0, payload.length
        );
        return payload;
    }

    /**
     * Fills the whole buffer and checks both budgets before and after each read, so a timed-out or
     * slow read is judged as soon as it returns.
     */
    private static void readFramePart(
        InputStream input,
        byte[] buffer,
        Clock clock,
        Progress progress,
        String phase,
        int completedBefore,
        int expected
    ) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            progress.check(
                clock.now(), phase, completedBefore + offset, expected
            );
            boolean byteRead = false;
            try {
                int read =
                    input.read(buffer, offset, buffer.length - offset);
                if (read < 0) {
                    throw new EOFException("Truncated frame");
                }
                // A zero-length read falls back to a single-byte read, which returns a byte or -1,
                // so the loop always advances or ends.
                if (read == 0) {
                    int next = input.read();
                    if (next < 0) {
                        throw new EOFException("Truncated frame");
                    }
                    buffer[offset++] = (byte) next;
                } else {
                    offset += read;
                }
                byteRead = true;
            } catch (SocketTimeoutException ignored) {
                // A read timeout makes no progress; the budgets decide when to give up.
            }
            // The check runs before last is updated, so a read that blocked longer than the idle
            // budget still fails even if it then delivered bytes.
            long now = clock.now();
            progress.check(
                now, phase, completedBefore + offset, expected
            );
            // Only reads that delivered data move last; timeouts leave it in place, so the stall
            // keeps growing.
            if (byteRead) {
                progress.last = now;
            }
        }
    }

    /**
     * Fills length bytes from offset with the same zero-read fallback as readFramePart, but with
     * no time budgets.
     */
    static void readExact(
        InputStream input, byte[] buffer, int offset, int length
    ) throws IOException {
        while (length > 0) {
            int read = input.read(buffer, offset, length);
            if (read < 0) {
                throw new EOFException("Truncated frame");
            }
            if (read == 0) {
                int next = input.read();
                if (next < 0) {
                    throw new EOFException("Truncated frame");
                }
                buffer[offset++] = (byte) next;
                length--;
                continue;
            }
            offset += read;
            length -= read;
        }
    }

    /**
     * Applies the reader's length limits, so any frame written here passes readFrame's length
     * check. The header and payload are written separately and then flushed.
     */
    public static void writeFrame(
        OutputStream output, byte[] payload
    ) throws IOException {
        if (payload.length == 0 || payload.length > MAX_FRAME) {
            throw new IOException("Invalid outgoing frame length");
        }
        int length = payload.length;
        output.write(new byte[] {
            (byte) (length >>> 24), (byte) (length >>> 16),
            (byte) (length >>> 8), (byte) length
        });
        output.write(payload);
        output.flush();
    }

    /**
     * Example: "{\"a\":1}" is accepted, while an empty payload, one that starts with any other
     * byte, or one containing a zero byte anywhere is rejected.
     */
    public static boolean isControlJSON(byte[] payload) {
        if (payload.length == 0 || payload[0] != '{') {
            return false;
        }
        for (byte value : payload) {
            if (value == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the prefix length at offset: 4 for 00 00 00 01, 3 for 00 00 01, and otherwise 0.
     * Each bounds check keeps a prefix near the end of the array from being read past the end.
     */
    static int startCode(byte[] data, int offset) {
        if (offset + 3 < data.length
            && data[offset] == 0
            && data[offset + 1] == 0
            && data[offset + 2] == 0
            && data[offset + 3] == 1) {
            return 4;
        }
        if (offset + 2 < data.length
            && data[offset] == 0
            && data[offset + 1] == 0
            && data[offset + 2] == 1) {
            return 3;
        }
        return 0;
    }

    /**
     * Nanosecond time source, so tests can drive the budgets without real waiting.
     */
    interface Clock {
        long now();
    }

    /**
     * Timing state for one frame: started stays fixed for the hard budget, and last moves on each
     * productive read for the idle budget.
     */
    private static final class Progress {
        final long started;
        final long idleOut;
        final long hardOut;
        long last;

        Progress(long started, long idleOut, long hardOut) {
            this.last = started;
            this.started = started;
            this.idleOut = idleOut;
            this.hardOut = hardOut;
        }

        void check(
            long now,
            String phase,
            int completed,
            int expected
        ) throws FrameReadException {
            long elapsed = now - started;
            long stall = now - last;
            // The hard budget is tested first, so when both are exceeded the reason is "hard".
            if (elapsed >= hardOut) {
                throw new FrameReadException(
                    "hard", phase, completed, expected, elapsed, stall
                );
            }
            if (stall >= idleOut) {
                throw new FrameReadException(
                    "idle", phase, completed, expected, elapsed, stall
                );
            }
        }
    }

    /**
     * reason is "hard" or "idle" and selects the message. received includes the first header byte
     * in the header phase but counts only payload bytes in the body phase.
     */
    public static final class FrameReadException extends IOException {
        public final String reason;
        public final String phase;
        public final int received;
        public final int expected;
        public final long elapsedMillis;
        public final long stallMillis;

        private FrameReadException(
            String reason,
            String phase,
            int received,
            int expected,
            long elapsed,
            long stall
        ) {
            super("hard".equals(reason)
                ? "电脑画面传输总时长超限，正在重新连接"
                : "电脑画面传输长时间无进展，正在重新连接");
            this.reason = reason;
            this.phase = phase;
            this.received = received;
            this.expected = expected;
            // Nanoseconds are clamped at zero and converted to milliseconds, so 2,500,000 ns
            // becomes 2 ms.
            this.elapsedMillis = Math.max(0, elapsed) / 1_000_000L;
            this.stallMillis = Math.max(0, stall) / 1_000_000L;
        }
    }
}
