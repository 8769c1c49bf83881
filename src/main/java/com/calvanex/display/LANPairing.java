/*
 * Shared rules for LAN pairing: strict lowercase UUID and canonical base64 checks, parsing and
 * validation of the invitation inside a scanned code, its expiry and lease windows, and the
 * HMAC-SHA256 proofs exchanged during LAN authentication. Each invitation parse failure maps to a
 * QRException reason, and qrErrorMessage turns that reason into a user-facing message.
 */
package com.calvanex.display;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class LANPairing {
    /**
     * Seven days in milliseconds. live treats a stored pairing as usable for this long after its
     * last successful use.
     */
    static final long LEASE = 7 * 24 * 60 * 60 * 1_000L;
    /**
     * Five minutes. An invitation's expiry may lie at most this far ahead of the local clock.
     */
    static final long INVITE = 5 * 60 * 1_000L;

    enum QRReason {
        EXPIRED,
        CLOCK_AHEAD,
        INVALID_FORMAT
    }

    static final class QRException extends Exception {
        final QRReason reason;

        QRException(QRReason reason) {
            super(reason.name());
            this.reason = reason;
        }
    }

    /**
     * Order matters: an expiry at or before now is EXPIRED, and one more than five minutes ahead
     * is CLOCK_AHEAD. With now=0, expires 0 gives EXPIRED, 300000 passes and 300001 gives
     * CLOCK_AHEAD.
     */
    static void validateInvitationTime(long expires, long now) throws QRException {
        if (expires <= now) throw new QRException(QRReason.EXPIRED);
        if (!invitation(expires, now)) throw new QRException(QRReason.CLOCK_AHEAD);
    }

    /**
     * EXPIRED and CLOCK_AHEAD get their own messages. INVALID_FORMAT and any other exception get
     * the compatibility message.
     */
    static String qrErrorMessage(Exception error) {
        if (error instanceof QRException) {
            QRReason reason = ((QRException) error).reason;
            if (reason == QRReason.EXPIRED) return "配对二维码已过期，请在电脑助手刷新二维码后重新扫描。";
            if (reason == QRReason.CLOCK_AHEAD) return "手机与电脑的时间可能不一致，请将两端设为自动日期和时间，再刷新电脑二维码重新扫描。";
        }
        return "配对二维码格式或版本不兼容，请更新手机与电脑助手至兼容版本，再刷新二维码重新扫描。";
    }

    static Exception failure() {
        return new Exception("请更新电脑助手，并扫描电脑的局域网配对二维码");
    }

    static String uuid(Object value) throws Exception {
        if (!(value instanceof String) || !((String) value).matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            throw failure();
        }
        return (String) value;
    }

    static String b64(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    /**
     * Requires the exact decoded length and a re-encoding equal to the input string, so padding
     * variants or stray trailing bits are refused.
     */
    static byte[] bytes(Object value, int length) throws Exception {
        if (!(value instanceof String)) throw failure();
        byte[] decoded;
        try {
            decoded = Base64.decode((String) value, Base64.NO_WRAP);
        } catch (Exception error) {
            throw failure();
        }
        if (decoded.length != length || !b64(decoded).equals(value)) throw failure();
        return decoded;
    }

    /**
     * A lastSuccessfulUse of 0 means never used, so the invitation window applies to issued. After
     * a use, the seven-day lease from that use applies.
     */
    static boolean successfulAllowed(long lastSuccessfulUse, long issued, long now) {
        return lastSuccessfulUse == 0 ? invitation(issued, now) : live(lastSuccessfulUse, now);
    }

    /**
     * A code is a 7-character prefix followed by unpadded URL-safe base64 of JSON, and the
     * round-trip check refuses non-canonical encodings. A QRException keeps its reason; any other
     * failure becomes INVALID_FORMAT.
     */
    static JSONObject qr(String uri, long now) throws Exception {
        try {
            if (uri == null || uri.length() > 4096 || !uri.startsWith("XHLAN1.")) throw failure();
            String encoded = uri.substring(7);
            if (!encoded.matches("[A-Za-z0-9_-]+")) throw failure();
            byte[] payload = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            if (!Base64.encodeToString(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).equals(encoded)) throw failure();
            JSONObject offer = RelayInvitation.strictFlatObject(java.nio.charset.StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(payload)).toString(), 4_096);
            validate(offer);
            validateInvitationTime(offer.getLong("expires"), now);
            return offer;
        } catch (QRException error) {
            throw error;
        } catch (Exception error) {
            throw new QRException(QRReason.INVALID_FORMAT);
        }
    }

    static void validate(JSONObject offer) throws Exception {
        if (!(offer.opt("v") instanceof Integer) || offer.getInt("v") != 1) throw failure();
        uuid(offer.opt("host")); uuid(offer.opt("token")); bytes(offer.opt("key"), 32);
        String name = offer.getString("name"), os = offer.getString("os");
        if (name.trim().isEmpty() || name.length() > 60 || (!os.equals("macos") && !os.equals("windows"))) throw failure();
        for (char character : name.toCharArray()) if (Character.isISOControl(character)) throw failure();
        // expires must be a whole number: 1.5 reads as 1 through getLong and then fails against
        // 1.5.
        if (!(offer.opt("expires") instanceof Number) || offer.getLong("expires") != ((Number) offer.opt("expires")).doubleValue()) throw failure();
    }

    /**
     * A fixed label and the fields are joined by newlines. direction keeps the receiver's proof
     * distinct from the host's proof over the same values.
     */
    static byte[] transcript(String direction, String host, String client, String macNonce,
                             String phoneNonce, String token) {
        return ("SampleVendor.LANPairing.v1\n" + direction + '\n' + host + '\n' + client + '\n' +
            macNonce + '\n' + phoneNonce + '\n' + token).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    static String proof(byte[] key, String direction, String host, String client,
                        String macNonce, String phoneNonce, String token) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return b64(mac.doFinal(transcript(direction, host, client, macNonce, phoneNonce, token)));
    }

    /**
     * 32 random bytes, which encode to 44 base64 characters.
     */
    static String random() {
        byte[] value = new byte[32];
        new SecureRandom().nextBytes(value);
        return b64(value);
    }

    static boolean invitation(long expires, long now) { return expires > now && expires - now <= INVITE; }
    /**
     * Also refuses a last use later than now, and the 0 that means never used.
     */
    static boolean live(long lastSuccessfulUse, long now) { return lastSuccessfulUse > 0 && now >= lastSuccessfulUse && now - lastSuccessfulUse < LEASE; }
}
