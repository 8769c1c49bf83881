package com.calvanex.display;

import android.util.Base64;

import java.util.Arrays;
import java.util.Locale;

/**
 * The Windows secure-login code carried by an XHPAIR1 QR: "SL1.<host uuid>.<32-byte key>".
 */
final class SecureLoginPairing {
    private SecureLoginPairing() {
    }

    /**
     * The host id in canonical form and the key; close() wipes the held key.
     */
    static final class Pairing implements AutoCloseable {
        final String hostId;
        private final byte[] key;

        private Pairing(String hostId, byte[] key) {
            this.hostId = hostId;
            this.key = key;
        }

        /**
         * A copy, which the caller wipes.
         */
        byte[] key() {
            return key.clone();
        }

        @Override
        public void close() {
            Arrays.fill(key, (byte) 0);
        }
    }

    static Pairing parse(String code) throws Exception {
        String[] parts = code == null ? new String[0] : code.split("\\.", -1);
        // The expected format is SL1.<uuid>.<43 chars>, the uuid in either case, and 43 unpadded
        // base64url characters encode exactly 32 bytes.
        if (parts.length != 3 || !parts[0].equals("SL1") || !parts[2].matches("[A-Za-z0-9_-]{43}")) {
            throw LANPairing.failure();
        }
        String hostId = canonicalHost(parts[1]);
        byte[] secret = Base64.decode(parts[2], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        if (secret.length != 32 || !Base64.encodeToString(
                secret, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).equals(parts[2])) {
            Arrays.fill(secret, (byte) 0);
            throw LANPairing.failure();
        }
        return new Pairing(hostId, secret);
    }

    /**
     * The lower-case form of a host uuid given in either case; anything else fails.
     */
    static String canonicalHost(String host) throws Exception {
        return LANPairing.uuid(host == null ? null : host.toLowerCase(Locale.ROOT));
    }
}
