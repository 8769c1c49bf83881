/*
 * Exercises the NativeSodium wrapper and RelayInvitation parsing against independent computations
 * with Bouncy Castle and the JDK. The seal test builds a sealed box in Java with seal() and opens
 * it natively, so both sides must agree on the byte layout. The seal, signature and stream tests
 * also change one bit. They expect the native side to refuse the changed input with
 * IllegalArgumentException or a false verify.
 */
package com.calvanex.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.engines.XSalsa20Engine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Pack;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9, J26, J27: the crypto the pairing and relay rest on, through the native xhremote library. */
@RunWith(RobolectricTestRunner.class)
public class NativeCryptoTest {
    @Test
    public void od1InvitationIsParsedWithItsRoomFromTheKey() throws Exception {
        byte[] key = NativeSodium.random(32);
        String json = "{\"v\":1,\"host\":\"127.0.0.1\",\"port\":9443,\"key\":\"" + Base64.encodeToString(key, Base64.NO_WRAP) + "\"}";
        // An OD1 invitation is "OD1." plus URL-safe, unpadded Base64 of JSON holding host, port
        // and a standard-Base64 key.
        RelayInvitation invitation = RelayInvitation.parse("OD1." + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        StringBuilder room = new StringBuilder();
        // The expected room is the lowercase hex of SHA-256 over the raw key bytes, which makes it
        // 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(key)) room.append(String.format("%02x", b & 255));
        assertEquals(9443, invitation.port);
        assertArrayEquals(key, invitation.key());
        assertEquals(room.toString(), invitation.room);
    }

    @Test
    public void sealMadeForABoxKeyPairOpensAgainAndAChangedOneIsRefused() {
        // pair[0] is the public key and pair[1] the secret key, which is how both seal and
        // sealOpen use them.
        byte[][] pair = NativeSodium.boxKeyPair();
        byte[] message = "sealed invitation".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = seal(message, pair[0]);
        assertArrayEquals(message, NativeSodium.sealOpen(sealed, pair[0], pair[1]));
        // Flipping a bit of the last ciphertext byte must break the Poly1305 tag check.
        sealed[sealed.length - 1] ^= 1;
        try {
            NativeSodium.sealOpen(sealed, pair[0], pair[1]);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void signatureFromASeedVerifiesAndAChangedMessageIsRefused() {
        byte[] seed = NativeSodium.random(32);
        byte[] message = "OpenDisplay.RemotePair.prior.v1".getBytes(StandardCharsets.UTF_8);
        // The signature is made from the 32-byte seed and checked against the public key derived
        // from the same seed.
        byte[] signature = NativeSodium.sign(seed, message);
        byte[] publicKey = NativeSodium.publicKey(seed);
        assertTrue(NativeSodium.verify(signature, message, publicKey));
        message[0] ^= 1;
        assertFalse(NativeSodium.verify(signature, message, publicKey));
    }

    @Test
    public void streamRecordsRoundTripAndATamperedRecordIsRefused() {
        byte[] key = NativeSodium.random(32);
        byte[] first = NativeSodium.random(65536);
        byte[] second = "second record".getBytes(StandardCharsets.UTF_8);
        try (NativeSodium.Stream push = NativeSodium.push(key);
             NativeSodium.Stream pull = NativeSodium.pull(key, push.header())) {
            byte[] one = push.encrypt(first);
            byte[] two = push.encrypt(second);
            // Each record grows by 17 bytes, so 65536 input bytes become 65553.
            assertEquals(65536 + 17, one.length);
            assertArrayEquals(first, pull.decrypt(one));
            // One changed byte in the second record must be refused. Restoring it must let the
            // record open, so a refused record must leave the pull side able to decrypt the next
            // one.
            two[5] ^= 1;
            try {
                pull.decrypt(two);
                fail();
            } catch (IllegalArgumentException expected) {
            }
            two[5] ^= 1;
            assertArrayEquals(second, pull.decrypt(two));
        }
    }

    // crypto_box_seal as libsodium lays it out: ephemeral public key, then XSalsa20-Poly1305 under
    // HSalsa20 of the X25519 secret, with the nonce BLAKE2b-192(ephemeral key || recipient key).
    private static byte[] seal(byte[] message, byte[] publicKey) {
        byte[][] ephemeral = NativeSodium.boxKeyPair();
        byte[] shared = new byte[32];
        // X25519 of the ephemeral secret with the recipient's public key gives a 32-byte shared
        // secret. The recipient can compute the same value from its secret and the ephemeral
        // public key.
        X25519.scalarMult(ephemeral[1], 0, publicKey, 0, shared, 0);
        byte[] nonce = new byte[24];
        // A 192-bit (24-byte) BLAKE2b over the ephemeral public key and then the recipient key
        // gives the nonce. The opener recomputes it from the box's first 32 bytes.
        Blake2bDigest digest = new Blake2bDigest(192);
        digest.update(ephemeral[0], 0, 32);
        digest.update(publicKey, 0, 32);
        digest.doFinal(nonce, 0);
        // HSalsa20(shared, 0) is Salsa20's first block at nonce 0 less its final adding of the
        // constants; the other four words kept are zero on input.
        Salsa20Engine salsa = new Salsa20Engine();
        salsa.init(true, new ParametersWithIV(new KeyParameter(shared), new byte[8]));
        byte[] block = new byte[64];
        salsa.processBytes(new byte[64], 0, 64, block, 0);
        int[] w = Pack.littleEndianToInt(block, 0, 16);
        // Salsa20's input words 0, 5, 10 and 15 are its constants, so subtracting them undoes the
        // final addition and leaves HSalsa20's output. Words 6 to 9 need nothing subtracted.
        byte[] boxKey = Pack.intToLittleEndian(new int[] { w[0] - 0x61707865, w[5] - 0x3320646e, w[10] - 0x79622d32,
            w[15] - 0x6b206574, w[6], w[7], w[8], w[9] });
        XSalsa20Engine xsalsa = new XSalsa20Engine();
        xsalsa.init(true, new ParametersWithIV(new KeyParameter(boxKey), nonce));
        // Encrypting 32 zero bytes first yields keystream that becomes the one-time Poly1305 key;
        // the rest of the stream encrypts the message.
        byte[] stream = new byte[32 + message.length];
        xsalsa.processBytes(Arrays.concatenate(new byte[32], message), 0, stream.length, stream, 0);
        byte[] cipher = Arrays.copyOfRange(stream, 32, stream.length);
        Poly1305 mac = new Poly1305();
        mac.init(new KeyParameter(stream, 0, 32));
        mac.update(cipher, 0, cipher.length);
        byte[] tag = new byte[16];
        mac.doFinal(tag, 0);
        // The layout is the 32-byte ephemeral public key, the 16-byte tag, then the ciphertext, so
        // a sealed box is 48 bytes longer than its message.
        return Arrays.concatenate(ephemeral[0], tag, cipher);
    }
}
