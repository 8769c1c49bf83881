/*
 * Frames relay-upgrade records as a fixed 17-byte header followed by a payload, and keeps send and
 * receive sequence numbers in step. encode writes one frame once validate has checked its kind and
 * length. Parser rebuilds frames from chunks split at any byte and holds at most one partial frame
 * at a time. SendSequence and ReceiveSequence advance only on DATA and CONTROL, while FENCE and
 * RESUME markers carry the current number unchanged.
 */
package com.calvanex.display;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class RelayUpgradeWire {
    static final int DATA = 1, FENCE = 2, RESUME = 3, CONTROL = 4;
    static final int MAX_PAYLOAD = 16 * 1024;
    static final int MAX_FEED = 1024 * 1024;
    static final int HEADER = 17;

    static final class Record {
        final int kind;
        final long sequence;
        final byte[] payload;
        Record(int kind, long sequence, byte[] payload) {
            this.kind = kind; this.sequence = sequence; this.payload = payload;
        }
    }

    static IOException invalid() { return new IOException("Invalid upgrade frame"); }

    /**
     * Allowed lengths are CONTROL 1 to 4096, DATA 0 to MAX_PAYLOAD, and FENCE and RESUME exactly
     * 32. Anything else throws, such as an empty CONTROL, a 31-byte FENCE or an unknown kind.
     */
    static void validate(int kind, int length) throws IOException {
        if (kind == CONTROL) {
            if (length < 1 || length > 4096) throw invalid();
        } else if (kind == DATA) {
            if (length < 0 || length > MAX_PAYLOAD) throw invalid();
        } else if ((kind == FENCE || kind == RESUME) && length == 32) {
            return;
        } else { throw invalid(); }
    }

    // Frame layout: magic (4), kind (1), sequence (8), payload length (4), payload.
    static byte[] encode(Record record) throws IOException {
        validate(record.kind, record.payload.length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x4F445531); out.writeByte(record.kind);
        out.writeLong(record.sequence); out.writeInt(record.payload.length);
        out.write(record.payload);
        return bytes.toByteArray();
    }

    static final class Parser {
        /**
         * Sized for the largest frame validate allows, so any accepted length always fits.
         */
        private final byte[] pending = new byte[HEADER + MAX_PAYLOAD];
        private int count = 0;
        private int target = HEADER;
        private boolean failed = false;

        List<Record> append(byte[] chunk) throws IOException {
            // Once an error has occurred, every later call throws without reading the chunk.
            if (failed) throw invalid();
            try {
                if (chunk.length > MAX_FEED) throw invalid();
                List<Record> records = new ArrayList<>();
                int offset = 0;
                while (offset < chunk.length) {
                    // Copies no further than the end of the current frame and leaves later bytes
                    // for the next pass. For example, a 22-byte chunk holding a DATA header of
                    // length 5 copies 17 bytes and sets target to 22. It then copies the remaining
                    // 5 bytes and emits the record.
                    int wanted = Math.min(target - count, chunk.length - offset);
                    System.arraycopy(chunk, offset, pending, count, wanted);
                    count += wanted; offset += wanted;
                    // The header is checked as soon as it is complete, before any payload is
                    // buffered. Its sequence is skipped here and read again when the record
                    // completes.
                    if (target == HEADER && count == HEADER) {
                        DataInputStream in = new DataInputStream(
                            new ByteArrayInputStream(pending, 0, HEADER));
                        if (in.readInt() != 0x4F445531) throw invalid();
                        int kind = in.readUnsignedByte();
                        in.readLong();
                        int length = in.readInt();
                        validate(kind, length);
                        target = HEADER + length;
                    }
                    // Runs in the same pass as the header check, so a zero-length DATA frame,
                    // whose target stays HEADER, completes without needing more input.
                    if (count == target) {
                        DataInputStream in = new DataInputStream(
                            new ByteArrayInputStream(pending, 0, target));
                        in.readInt(); int kind = in.readUnsignedByte(); long sequence = in.readLong();
                        byte[] payload = new byte[in.readInt()];
                        in.readFully(payload);
                        records.add(new Record(kind, sequence, payload));
                        count = 0; target = HEADER;
                    }
                }
                return records;
            } catch (IOException error) {
                failed = true; count = 0; throw error;
            }
        }

        void finish() throws IOException {
            // A partly received frame at the end is an error, and the parser is left failed.
            if (failed || count != 0) { failed = true; throw invalid(); }
        }
    }

    static final class SendSequence {
        long next;
        SendSequence() {}
        SendSequence(long next) { this.next = next; }
        byte[] control(byte[] payload) throws IOException {
            validate(CONTROL, payload.length);
            // A counter at -1 is refused, so -1 is never sent as a DATA or CONTROL sequence.
            if (next == -1) throw invalid();
            return encode(new Record(CONTROL, next++, payload));
        }
        byte[] data(byte[] payload) throws IOException {
            validate(DATA, payload.length);
            if (next == -1) throw invalid();
            return encode(new Record(DATA, next++, payload));
        }
        // Markers carry the current sequence without consuming it.
        byte[] marker(int kind, byte[] material) throws IOException {
            return encode(new Record(kind, next, material));
        }
    }

    static final class ReceiveSequence {
        long expected;
        ReceiveSequence() {}
        ReceiveSequence(long expected) { this.expected = expected; }
        /**
         * Example: with expected 5, a FENCE carrying 5 is accepted and expected stays 5. A DATA
         * carrying 5 then moves it to 6, and a record carrying any other number throws.
         */
        void accept(Record record) throws IOException {
            validate(record.kind, record.payload.length);
            if (record.sequence != expected) throw invalid();
            if (record.kind == DATA || record.kind == CONTROL) {
                if (expected == -1) throw invalid(); expected++;
            }
        }
    }
}
