package com.calvanex.display;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Parses an "XHPAIR1." plus base64url-JSON payload carrying LAN pairing data and an optional
 * secure-login code.
 */
final class UnifiedPairing {
    static final int MAX = 8192;
    final String lan;
    final boolean secureLogin;
    final String secureLoginCode;

    private UnifiedPairing(String lan, String secureLogin) {
        this.lan = lan;
        this.secureLogin = secureLogin != null;
        secureLoginCode = secureLogin;
    }

    static UnifiedPairing parse(String value, long now) throws Exception {
        if (value == null || value.length() > MAX || !value.startsWith("XHPAIR1.")) {
            throw LANPairing.failure();
        }
        String encoded = value.substring(8);
        if (!encoded.matches("[A-Za-z0-9_-]+")) throw LANPairing.failure();
        byte[] bytes = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // The re-encode round trip rejects non-canonical encodings, so each payload has exactly
        // one accepted text form.
        if (!Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).equals(encoded)) {
            throw LANPairing.failure();
        }
        JSONObject outer = RelayInvitation.strictFlatObject(
                StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString(), MAX);
        // The instanceof checks reject values like "1" or 1.0, and lan must be a string.
        if (!(outer.opt("v") instanceof Integer) || outer.getInt("v") != 1
                || !(outer.opt("lan") instanceof String)) throw LANPairing.failure();
        Iterator<String> fields = outer.keys();
        while (fields.hasNext()) {
            String field = fields.next();
            // Any key other than v, lan and secureLogin is rejected.
            if (!field.equals("v") && !field.equals("lan") && !field.equals("secureLogin")) {
                throw LANPairing.failure();
            }
        }
        String parsedLan = outer.getString("lan");
        // Called to validate the LAN part only. Its result is not kept.
        LANPairing.qr(parsedLan, now);
        boolean hasLogin = outer.has("secureLogin");
        if (hasLogin) {
            if (!(outer.opt("secureLogin") instanceof String)) throw LANPairing.failure();
            String[] parts = outer.getString("secureLogin").split("\\.", -1);
            // The expected format is SL1.<uuid>.<43 chars>, and 43 unpadded base64url characters
            // encode exactly 32 bytes.
            if (parts.length != 3 || !parts[0].equals("SL1")
                    || !parts[1].matches("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}"
                    + "-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}") || !parts[2].matches("[A-Za-z0-9_-]{43}")) {
                throw LANPairing.failure();
            }
            byte[] secret = Base64.decode(parts[2], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            if (secret.length != 32 || !Base64.encodeToString(
                    secret, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).equals(parts[2])) {
                throw LANPairing.failure();
            }
            // The decoded secret is wiped, and only the original string is kept.
            Arrays.fill(secret, (byte) 0);
        }
        return new UnifiedPairing(parsedLan, hasLogin ? outer.getString("secureLogin") : null);
    }
}
