/*
 * Parses a combined pairing code of the form "XHPAIR1." followed by unpadded base64url JSON. The
 * JSON must be version 1, contain a LAN pairing string, and may carry a secure-login string; no
 * other keys are accepted. Both nested values are run through their own parsers before an instance
 * is built, and any failure surfaces as LANPairing.failure().
 */
package com.calvanex.display;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONObject;

final class UnifiedPairing {
    /**
     * Upper bound in characters, applied both to the raw code and to the decoded JSON text.
     */
    static final int MAX = 8192;
    final String lan;
    final boolean secureLogin;
    final String secureLoginCode;

    private UnifiedPairing(String lan, String secureLoginCode) {
        this.lan = lan;
        this.secureLogin = secureLoginCode != null;
        this.secureLoginCode = secureLoginCode;
    }

    static UnifiedPairing parse(String value, long now) throws Exception {
        if (value == null || value.length() > MAX || !value.startsWith("XHPAIR1.")) {
            throw LANPairing.failure();
        }
        // Eight is the length of the "XHPAIR1." prefix.
        String encoded = value.substring(8);
        if (!encoded.matches("[A-Za-z0-9_-]+")) throw LANPairing.failure();
        byte[] bytes = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // Re-encoding and comparing rejects every non-canonical encoding, so one payload has
        // exactly one accepted text form.
        if (!Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).equals(encoded)) {
            throw LANPairing.failure();
        }
        // A fresh CharsetDecoder reports malformed UTF-8 by throwing instead of substituting
        // characters.
        JSONObject outer = RelayInvitation.strictFlatObject(
                StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString(), MAX);
        if (!(outer.opt("v") instanceof Integer) || outer.getInt("v") != 1
                || !(outer.opt("lan") instanceof String)) throw LANPairing.failure();
        Iterator<String> fields = outer.keys();
        while (fields.hasNext()) {
            String field = fields.next();
            if (!field.equals("v") && !field.equals("lan") && !field.equals("secureLogin")) {
                throw LANPairing.failure();
            }
        }
        String parsedLan = outer.getString("lan");
        // The return value is discarded; the call serves only to validate the LAN string against
        // the current time.
        LANPairing.qr(parsedLan, now);
        boolean hasLogin = outer.has("secureLogin");
        if (hasLogin) {
            if (!(outer.opt("secureLogin") instanceof String)) throw LANPairing.failure();
            // The same check as a secure-login scan; the decoded secret is wiped at once, and only
            // the original string is kept.
            SecureLoginPairing.parse(outer.getString("secureLogin")).close();
        }
        return new UnifiedPairing(parsedLan, hasLogin ? outer.getString("secureLogin") : null);
    }
}
