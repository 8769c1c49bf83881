/*
 * Builds an XHLAN1 pairing code the way the app reads one, then checks how LANPairing.qr treats
 * its expiry. The code is a JSON offer with a version, a random host and token, a key from
 * LANPairing.random(), a name, an os and an expiry in epoch milliseconds. It is UTF-8 encoded,
 * then URL-safe Base64 without padding or line wraps, behind the "XHLAN1." prefix.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J8: an XHLAN1 pairing code is taken while fresh and refused once expired. */
@RunWith(RobolectricTestRunner.class)
public class LANPairingCodeTest {
    static String code(long expires) throws Exception {
        JSONObject offer = new JSONObject().put("v", 1).put("host", UUID.randomUUID().toString())
            .put("token", UUID.randomUUID().toString()).put("key", LANPairing.random())
            .put("name", "Office PC").put("os", "windows").put("expires", expires);
        return "XHLAN1." + Base64.encodeToString(offer.toString().getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    @Test
    public void freshCodeIsTakenAndExpiredOneRefused() throws Exception {
        long now = System.currentTimeMillis();
        // A code that expires 60 s after the given now is taken, and its name comes back.
        assertEquals("Office PC", LANPairing.qr(code(now + 60_000), now).getString("name"));
        try {
            // A code that expired one millisecond before now must throw QRException with reason
            // EXPIRED; reaching fail() means it was taken.
            LANPairing.qr(code(now - 1), now);
            fail();
        } catch (LANPairing.QRException error) {
            assertEquals(LANPairing.QRReason.EXPIRED, error.reason);
        }
    }
}
