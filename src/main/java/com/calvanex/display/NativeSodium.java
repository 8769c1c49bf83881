/*
 * Exposes hashing, signing, key-pair, sealed-box, random and streaming-encryption calls backed by
 * the native "xhremote" library. Each public static method checks key, header and message sizes in
 * Java, then hands the arrays to one native entry point, `op`, picked by an operation number.
 * `Stream` owns a native handle made by `push` or `pull`, and works one direction only. After
 * `close()` every call on a stream throws, and the stream's header copy is zeroed.
 */
package com.calvanex.display;

import java.util.Arrays;

public final class NativeSodium {
    static {
        System.loadLibrary("xhremote");
    }

    private NativeSodium() {}

    /**
     * Every public method is synchronized on the stream, so a crypt call and `close()` never run
     * against the same handle at once.
     */
    public static final class Stream implements AutoCloseable {
        private final byte[] header;
        private final boolean push;
        private long handle;

        private Stream(byte[] key, byte[] header, boolean push) {
            this.header = header;
            this.push = push;
            handle = streamCreate(key, header, push);
        }

        public synchronized byte[] header() {
            live();
            return header.clone();
        }

        public synchronized byte[] encrypt(byte[] plain) {
            live();
            // Push streams only encrypt; each call takes at most 65536 bytes of plaintext.
            if (!push || plain == null || plain.length > 65536) throw new IllegalArgumentException("Invalid plaintext");
            return streamCrypt(handle, plain, true);
        }

        public synchronized byte[] decrypt(byte[] cipher) {
            live();
            // The bounds mirror encrypt: 17 bytes is the smallest accepted ciphertext, and 65553
            // is 65536 plus those 17.
            if (push || cipher == null || cipher.length < 17 || cipher.length > 65553) {
                throw new IllegalArgumentException("Invalid ciphertext");
            }
            return streamCrypt(handle, cipher, false);
        }

        private void live() {
            if (handle == 0) throw new IllegalStateException("Stream closed");
        }

        @Override
        public synchronized void close() {
            if (handle != 0) {
                streamClose(handle);
                handle = 0;
                memzero(header);
            }
        }
    }

    private static void size(byte[] value, int length) {
        // Shared length check for keys, headers and signatures; null and any length but the exact
        // one are both rejected.
        if (value == null || value.length != length) throw new IllegalArgumentException("Invalid key or header length");
    }

    private static void message(byte[] value) {
        // Messages may be empty but must be no longer than 1 MiB (1048576 bytes).
        if (value == null || value.length > 1024 * 1024) throw new IllegalArgumentException("Invalid message length");
    }

    public static byte[] sha256(byte[] value) {
        message(value);
        return op(0, value, null, null);
    }

    public static byte[] keyedHash16(byte[] key, byte[] value) {
        size(key, 32);
        message(value);
        return op(7, value, key, null);
    }

    public static byte[] keyedHash(byte[] key, byte[] value) {
        size(key, 32);
        message(value);
        return op(1, value, key, null);
    }

    public static byte[] publicKey(byte[] key) {
        size(key, 32);
        return op(2, key, null, null);
    }

    public static boolean verify(byte[] signature, byte[] message, byte[] publicKey) {
        size(signature, 64);
        size(publicKey, 32);
        message(message);
        // Only a first result byte of exactly 1 counts as a valid signature; any other value
        // yields false.
        return op(3, message, signature, publicKey)[0] == 1;
    }

    public static byte[][] boxKeyPair() {
        // The native result is split as bytes 0 to 31 and 32 to 63. The combined buffer is zeroed
        // in `finally`, so it is cleared even if copying throws.
        byte[] pair = op(4, new byte[0], null, null);
        try {
            return new byte[][] { Arrays.copyOfRange(pair, 0, 32), Arrays.copyOfRange(pair, 32, 64) };
        } finally {
            memzero(pair);
        }
    }

    public static byte[] sealOpen(byte[] value, byte[] publicKey, byte[] secretKey) {
        size(publicKey, 32);
        size(secretKey, 32);
        message(value);
        // Inputs shorter than 48 bytes are rejected here, before the native call.
        if (value.length < 48) throw new IllegalArgumentException("Invalid sealed box");
        return op(5, value, publicKey, secretKey);
    }

    public static byte[] sign(byte[] secretKey, byte[] message) {
        size(secretKey, 32);
        message(message);
        return op(6, message, secretKey, null);
    }

    private static native byte[] op(int operation, byte[] left, byte[] right, byte[] third);

    public static byte[] random(int length) {
        // Accepts 0 to 1 MiB; zero asks the native side for an empty array.
        if (length < 0 || length > 1024 * 1024) throw new IllegalArgumentException("Invalid random length");
        return randomNative(length);
    }

    private static native byte[] randomNative(int length);

    public static void memzero(byte[] value) {
        if (value != null) Arrays.fill(value, (byte) 0);
    }

    public static Stream push(byte[] key) {
        size(key, 32);
        // A push stream gets a fresh 24-byte array that it owns. `header()` hands out copies of
        // it, and `close()` zeroes it.
        return new Stream(key, new byte[24], true);
    }

    public static Stream pull(byte[] key, byte[] header) {
        size(key, 32);
        size(header, 24);
        // The header is cloned so that zeroing on close leaves the caller's array untouched.
        return new Stream(key, header.clone(), false);
    }

    private static native long streamCreate(byte[] key, byte[] header, boolean push);

    private static native byte[] streamCrypt(long stream, byte[] data, boolean push);

    private static native void streamClose(long stream);
}
