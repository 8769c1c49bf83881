/*
 * Encodes and decodes signaling messages. Flat string maps become length-prefixed JSON frames, and
 * received payloads are checked back into maps with limits on size, field count, key length and
 * value type. The Base64 helpers use unwrapped encoding and reject any text that does not
 * re-encode to itself. Nonces must decode to exactly 32 bytes. candidateKind pulls the type
 * keyword out of an ICE candidate line.
 */
package com.calvanex.display;

import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class P2PProtocol {
    private P2PProtocol() {}

    static byte[] utf(String value) { return value.getBytes(StandardCharsets.UTF_8); }

    static String b64(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    static byte[] fromB64(String value) throws IOException {
        try {
            // Null and over-long input throw the same IllegalArgumentException as bad Base64, so
            // every failure reaches the caller as one IOException.
            if (value == null || value.length() > 128) throw new IllegalArgumentException();
            byte[] decoded = Base64.decode(value, Base64.NO_WRAP);
            // Reject non-canonical encodings by requiring an exact round trip.
            if (!b64(decoded).equals(value)) throw new IllegalArgumentException();
            return decoded;
        } catch (IllegalArgumentException ignored) {
            throw new IOException("Invalid protocol encoding");
        }
    }

    static byte[] nonce(String value) throws IOException {
        byte[] result = fromB64(value);
        // Thirty-two bytes encode to 44 Base64 characters, well under the 128-character cap in
        // fromB64.
        if (result.length != 32) throw new IOException("Invalid nonce length");
        return result;
    }

    static Map<String, String> fields(String... values) {
        // Arguments alternate key and value, so an odd count leaves a key without a value; a
        // repeated key overwrites its value but keeps its first position.
        if ((values.length & 1) != 0) throw new IllegalArgumentException();
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (int index = 0; index < values.length; index += 2) result.put(values[index], values[index + 1]);
        return result;
    }

    static byte[] signalFrame(Map<String, String> fields) throws IOException {
        try {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, String> entry : fields.entrySet()) object.put(entry.getKey(), entry.getValue());
            byte[] payload = utf(object.toString());
            // The payload must be 1 to 65536 bytes.
            if (payload.length <= 0 || payload.length > 65536) {
                throw new IOException("Signal too large");
            }
            // A 4-byte big-endian length prefix goes before the payload, so a 10-byte payload
            // becomes a 14-byte frame.
            ByteBuffer buffer = ByteBuffer.allocate(payload.length + 4);
            buffer.putInt(payload.length).put(payload);
            return buffer.array();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid signal");
        }
    }

    static Map<String, String> parseSignal(byte[] payload) throws IOException {
        try {
            if (payload.length <= 0 || payload.length > 65536) {
                throw new IOException("Invalid signal size");
            }
            // A fresh decoder reports malformed UTF-8 as an exception rather than substituting
            // replacement characters, and the generic catch turns that into an IOException.
            String json = StandardCharsets.UTF_8.newDecoder()
                    .decode(ByteBuffer.wrap(payload)).toString();
            JSONObject object = RelayInvitation.strictFlatObject(json, 65536);
            if (object.length() > 64) throw new IOException("Too many signal fields");
            Map<String, String> result = new LinkedHashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.get(key);
                // Only string values are accepted; a number, boolean, null or nested value rejects
                // the whole signal, not just that field.
                if (key.length() > 128 || !(value instanceof String)) {
                    throw new IOException("Invalid signal field");
                }
                result.put(key, (String) value);
            }
            return result;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Invalid authenticated signal");
        }
    }

    static String candidateKind(String candidate) {
        // Splitting on runs of spaces, "x 1 udp 5 h 9 typ srflx" yields "srflx". The first "typ"
        // token decides. An unlisted value, or "typ" as the last token, gives "unknown".
        String[] parts = candidate.trim().split(" +");
        for (int index = 0; index + 1 < parts.length; index++) {
            if ("typ".equals(parts[index])) {
                List<String> kinds = Arrays.asList("host", "srflx", "prflx", "relay");
                return kinds.contains(parts[index + 1]) ? parts[index + 1] : "unknown";
            }
        }
        return "unknown";
    }
}
