/*
 * Checks the phone's side of a remote pairing against grants built here the way the computer
 * builds them. attempt() makes an attempt pinned to hostKey's public key and bound to the lan
 * secret. transcript() rebuilds the bytes both sides hash and sign, and grant() seals an
 * invitation, signs it and adds the lanProof. A correct grant opens, each altered grant is
 * refused, and a refused attempt also refuses a correct grant afterwards.
 */
package com.calvanex.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import computer.RemoteSide;

/**
 * J26: the rules a remote pairing rests on, with the computer's grant made here as the computer
 * makes it (its relay key signs; the invitation is sealed to the phone's box key).
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePairingRulesTest {
    /**
     * 32 random bytes, used both as the computer's signing key and as the key of its relay
     * invitation; NativeSodium.publicKey gives the key the attempt pins.
     */
    private final byte[] hostKey = NativeSodium.random(32);
    /**
     * The LAN secret that bindLAN ties to the attempt, so both the request's and the grant's
     * lanProof depend on it.
     */
    private final byte[] lan = NativeSodium.random(32);

    private RemotePairingAttempt attempt() throws Exception {
        RemotePairingAttempt attempt = new RemotePairingAttempt(RelayInvitation.derived("127.0.0.1", 9443, hostKey).room,
                NativeSodium.publicKey(hostKey));
        attempt.bindLAN(lan);
        return attempt;
    }

    private static byte[] transcript(JSONObject request, byte[] pinned) throws Exception {
        // Fields in this order: domain label, room, pinned host key, requestID, then nonce and
        // recipientKey, each decoded as exactly 32 bytes; attempt.sas() is checked against this
        // layout, so another order or width changes the digest.
        return LANRemoteBinding.fields(LANRemoteBinding.utf("OpenDisplay.RemotePair.v1"), LANRemoteBinding.utf(request.getString("room")), pinned,
                LANRemoteBinding.utf(request.getString("requestID")), RemotePairingAttempt.bytes(request.getString("nonce"), 32),
                RemotePairingAttempt.bytes(request.getString("recipientKey"), 32));
    }

    /** The computer's grant of the request: the invitation of sealedKey, signed by signingKey. */
    private JSONObject grant(JSONObject request, byte[] sealedKey, byte[] signingKey) throws Exception {
        byte[] transcript = transcript(request, NativeSodium.publicKey(hostKey));
        // The invitation's encoded code, as UTF-8, is sealed to the request's recipientKey, so
        // only the attempt holding the matching secret key can read it.
        byte[] sealed = RemoteSide.seal(LANRemoteBinding.utf(RelayInvitation.derived("127.0.0.1", 9443, sealedKey).encodedCode()),
                RemotePairingAttempt.bytes(request.getString("recipientKey"), 32));
        // The signature covers its own grant label, the whole transcript and the sealed bytes, so
        // changing a request field or the ciphertext breaks it.
        byte[] signature = NativeSodium.sign(signingKey, LANRemoteBinding.fields(LANRemoteBinding.utf("OpenDisplay.RemotePair.grant.v1"), transcript, sealed));
        // The grant echoes the request's fields; lanProof binds transcript, ciphertext and
        // signature to the lan secret, and lanBindingV 1 marks that binding.
        return new JSONObject().put("type", "remotePairGrant").put("v", 1).put("requestID", request.get("requestID"))
                .put("room", request.get("room")).put("nonce", request.get("nonce"))
                .put("recipientKey", request.get("recipientKey"))
                .put("hostPublicKey", RemotePairingAttempt.b64(NativeSodium.publicKey(hostKey)))
                .put("ciphertext", RemotePairingAttempt.b64(sealed)).put("signature", RemotePairingAttempt.b64(signature))
                .put("lanBindingV", 1).put("lanProof", RemotePairingAttempt.b64(LANRemoteBinding.grant(lan, transcript, sealed, signature)));
    }

    @Test
    public void theSecurityCodeIsSixGroupsOfTheTranscriptsDigestAndTheRequestIsBoundToTheLanSession() throws Exception {
        RemotePairingAttempt attempt = attempt();
        JSONObject request = attempt.request();
        byte[] transcript = transcript(request, NativeSodium.publicKey(hostKey));
        byte[] digest = NativeSodium.sha256(transcript);
        StringBuilder code = new StringBuilder();
        // i runs 0, 2, … 10, so digest bytes 0 to 11 form six dash-joined groups of four hex
        // digits; bytes 0x1A and 0x2B give "1A2B", and & 255 turns a byte of -1 into FF instead of
        // a negative number.
        for (int i = 0; i < 12; i += 2) {
            code.append(i > 0 ? "-" : "").append(String.format(Locale.ROOT, "%02X%02X", digest[i] & 255, digest[i + 1] & 255));
        }
        assertTrue(attempt.sas().matches("[0-9A-F]{4}(-[0-9A-F]{4}){5}"));
        assertEquals(code.toString(), attempt.sas());
        // The request's lanProof must be exactly LANRemoteBinding.request over lan and the same
        // transcript, 32 bytes long.
        assertArrayEquals(LANRemoteBinding.request(lan, transcript), RemotePairingAttempt.bytes(request.getString("lanProof"), 32));
        assertEquals(1, request.getInt("lanBindingV"));
    }

    @Test
    public void onlyTheComputersOwnSignedGrantForThisRequestOpens() throws Exception {
        RemotePairingAttempt attempt = attempt();
        RelayInvitation opened = attempt.open(grant(attempt.request(), hostKey, hostKey));
        assertArrayEquals(hostKey, opened.key());
        // Each of these grants is refused, and the refused attempt takes no second grant.
        byte[] other = NativeSodium.random(32);
        for (Consumer<JSONObject> wrong : List.<Consumer<JSONObject>>of(
                grant -> put(grant, "signature", RemotePairingAttempt.b64(NativeSodium.sign(other, LANRemoteBinding.utf("x")))),
                grant -> put(grant, "lanProof", RemotePairingAttempt.b64(NativeSodium.random(32))),
                grant -> grant.remove("lanBindingV"),
                grant -> put(grant, "requestID", "00000000-0000-0000-0000-000000000000"),
                grant -> put(grant, "extra", "1"))) {
            assertRefused(wrong, hostKey, hostKey);
        }
        // Another invitation, or one signed by another key, is not this computer's.
        assertRefused(grant -> { }, other, hostKey);
        assertRefused(grant -> { }, hostKey, other);
    }

    /**
     * Builds a fresh attempt and grant, applies the change, then tries twice: the changed grant
     * first, then a correct grant for the same request. Both must fail with the same message, so
     * one refusal closes the attempt for good.
     */
    private void assertRefused(Consumer<JSONObject> change, byte[] sealedKey, byte[] signingKey) throws Exception {
        RemotePairingAttempt attempt = attempt();
        JSONObject request = attempt.request();
        JSONObject grant = grant(request, sealedKey, signingKey);
        change.accept(grant);
        for (int tries = 0; tries < 2; tries++) {
            try {
                attempt.open(grant);
                fail("grant accepted: " + grant);
            } catch (Exception refused) {
                assertEquals("Remote pairing verification failed", refused.getMessage());
            }
            grant = grant(request, hostKey, hostKey);
        }
    }

    /**
     * Lets the lambdas call put, which declares a checked exception that a Consumer cannot throw.
     */
    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
