/*
 * Wraps SL1 codes in an XHPAIR1 unified code and checks that a well-formed code survives parsing.
 * Its host comes back lower-cased, and its 32-byte key comes back as a copy that close() zeroes.
 * Each malformed variant fails with LANPairing's shared failure message.
 */
package com.calvanex.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J20: SL1 secure-login codes in the XHPAIR1 QR are accepted and refused. */
@RunWith(RobolectricTestRunner.class)
public class SecureLoginCodeTest {
    static final String HOST = "0F8FAD5B-D9CB-469F-A165-70867728950E";
    static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    /**
     * Puts the login code in a JSON object beside a LAN code built for one minute ahead. The JSON
     * is encoded as unpadded, unwrapped URL-safe base64 after the "XHPAIR1." prefix.
     */
    static String unified(String login) throws Exception {
        String lan = LANPairingCodeTest.code(System.currentTimeMillis() + 60_000);
        JSONObject outer = new JSONObject().put("v", 1).put("lan", lan).put("secureLogin", login);
        return "XHPAIR1." + Base64.encodeToString(outer.toString().getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    @Test
    public void codesAcceptedAndRefused() throws Exception {
        byte[] key = new byte[32];
        // Bytes 1 to 32; base64url of 32 bytes without padding is 43 characters, and the first
        // byte 0x01 makes the first character "A".
        for (int i = 0; i < key.length; i++) key[i] = (byte) (i + 1);
        String secret = Base64.encodeToString(key, FLAGS);
        String code = "SL1." + HOST + "." + secret;
        assertEquals(code, UnifiedPairing.parse(unified(code), System.currentTimeMillis()).secureLoginCode);
        SecureLoginPairing.Pairing pairing = SecureLoginPairing.parse(code);
        assertEquals(HOST.toLowerCase(), pairing.hostId);
        assertEquals(pairing.hostId, SecureLoginPairing.canonicalHost(HOST));
        byte[] copy = pairing.key();
        assertArrayEquals(key, copy);
        // Changing the returned array leaves the pairing's key as it was, so key() hands out a
        // copy.
        copy[0] = 9;
        assertArrayEquals(key, pairing.key());
        pairing.close();
        assertArrayEquals(new byte[32], pairing.key());

        // The last character "B" carries bits a 32-byte key cannot have, so its round trip fails.
        String[] refused = {"SL2." + HOST + "." + secret, "SL1." + HOST + "." + secret.substring(1),
            "SL1." + HOST.substring(1) + "." + secret, "SL1." + HOST + "." + secret + ".x",
            "SL1." + HOST + "." + secret.substring(0, 42) + "B", "SL1." + HOST + "." + secret.replace('A', '+')};
        // The refused codes, in order: another version prefix, a 42-character secret, a
        // 35-character host, an extra dot part, the altered last character, and "+" in place of
        // "A", which the URL-safe alphabet of FLAGS does not use.
        for (String bad : refused) {
            try {
                UnifiedPairing.parse(unified(bad), System.currentTimeMillis());
                fail(bad);
            } catch (Exception expected) {
                assertEquals(LANPairing.failure().getMessage(), expected.getMessage());
            }
        }
    }
}
