/*
 * Runs the client side of one remote pairing exchange for a room whose host key is pinned. The
 * constructor creates a fresh box key pair, request id and nonce, and derives a short
 * authentication string from a length-prefixed transcript of them. request builds the outgoing
 * message, optionally adding a proof from an earlier invitation or a LAN binding. open accepts one
 * grant response, checks its fields, signature and optional LAN proof, then decrypts the sealed
 * invitation and wipes the secret key. After open or close, every method that calls live throws.
 */
package com.calvanex.display;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class RemotePairingAttempt implements AutoCloseable {
    private final String room, id, nonce, recipient, sas; private final byte[] pinned, publicKey; private final byte[]
        secretKey; private String priorProof; private byte[] lanBinding; private boolean consumed;

    public synchronized void bindLAN(byte[] key) throws Exception {
        // A binding can be set only once, before the attempt is consumed, and must be 32 bytes. It
        // is cloned, so the caller can wipe its own array.
        live(); if (key == null || key.length != 32 || lanBinding != null) throw invalid();
        lanBinding = key.clone();
    }
    public synchronized boolean hasLANBinding() {
        return lanBinding != null;
    }

    public RemotePairingAttempt(String room, byte[] pinned) throws Exception {
        if (room == null || !room.matches("[0-9a-f]{64}") || pinned == null || pinned.length != 32) throw invalid();
        this.room = room; this.pinned = pinned.clone(); byte[][] pair = NativeSodium.boxKeyPair();
        publicKey = pair[0]; secretKey = pair[1]; try {
            id = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
            byte[] nonceBytes = NativeSodium.random(32); try { nonce = b64(nonceBytes); } finally { zero(nonceBytes); }
            // Short authentication string: first 12 digest bytes as six hex groups.
            recipient = b64(publicKey); byte[] digest = NativeSodium.sha256(transcript()); try {
                StringBuilder s = new StringBuilder();
                // Each pass formats two digest bytes as four uppercase hex digits; for example,
                // bytes 0x1A and 0x2B give 1A2B.
                for (int i = 0; i < 12; i += 2) { if (i > 0) s.append('-'); s.append(String.format(Locale.ROOT, "%02X%02X", digest[i] & 255, digest[i + 1] & 255)); }
                sas = s.toString();
            } finally { zero(digest); }
        } catch (Exception | LinkageError e) { zero(secretKey); throw e; }
    }

    private static Exception invalid() { return new Exception("Remote pairing verification failed"); }
    static String b64(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP); }
    /**
     * Accepts only a string of at most 4096 base64 characters that decodes and re-encodes to
     * exactly itself, so non-canonical encodings are rejected. An exact of -1 allows any decoded
     * length.
     */
    static byte[] bytes(Object value, int exact) throws Exception {
        if (!(value instanceof String) || ((String) value).length() > 4096 ||
            !((String) value).matches("[A-Za-z0-9+/]*={0,2}")) throw invalid();
        byte[] out; try { out = Base64.decode((String) value, Base64.NO_WRAP); }
        catch (IllegalArgumentException parseError) { throw invalid(); }
        if (!b64(out).equals(value) || (exact >= 0 && out.length != exact)) throw invalid(); return out;
    }
    private static byte[] utf(String value) { return value.getBytes(StandardCharsets.UTF_8); }
    /**
     * Each value is preceded by its length as a 4-byte big-endian int, e.g. "ab" becomes 00 00 00
     * 02 61 62. Because of this, different field lists never produce the same bytes.
     */
    private static byte[] fields(byte[]... values) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        for (byte[] value : values) { output.write(ByteBuffer.allocate(4).putInt(value.length).array()); output.write(value); }
        return output.toByteArray();
    }
    private byte[] transcript() throws Exception {
        // The nonce is decoded back to its 32 bytes on each call. This transcript is what the SAS,
        // the prior proof, the LAN proofs and the grant signature all cover.
        return fields(utf("OpenDisplay.RemotePair.v1"), utf(room), pinned, utf(id), bytes(nonce, 32), publicKey);
    }
    private void live() throws Exception { if (consumed) throw invalid(); }
    public synchronized JSONObject request() throws Exception {
        live(); JSONObject object = new JSONObject().put("type", "remotePairRequest").put("v", 1)
            .put("requestID", id).put("room", room).put("nonce", nonce).put("recipientKey", recipient);
        if (priorProof != null) object.put("priorProof", priorProof);
        if (lanBinding != null) object.put("lanBindingV", 1).put("lanProof", b64(
            LANRemoteBinding.request(lanBinding, transcript())));
        return object;
    }
    public String sas() { return sas; }
    public synchronized void authenticate(RelayInvitation existing) throws Exception {
        live();
        if (existing == null || !room.equals(existing.room) || !Arrays.equals(pinned, NativeSodium.publicKey(existing.key))) throw invalid();
        // The invitation must be for this room and its key must derive the pinned public key. Its
        // signature over a prior-domain prefix plus the transcript becomes the priorProof sent by
        // later request calls.
        byte[] proof = NativeSodium.sign(existing.key, fields(utf("OpenDisplay.RemotePair.prior.v1"), transcript())); try {
            priorProof = b64(proof);
        } finally { zero(proof); }
    }

    public synchronized RelayInvitation open(JSONObject response) throws Exception {
        // consumed is set first, so a second open throws even if this one fails.
        live(); consumed = true; byte[] plain = null; RelayInvitation out = null; try {
            if (lanBinding != null) {
                // The LAN proof is compared in constant time with the value recomputed from the
                // binding, transcript, ciphertext and signature. Its two fields are then removed
                // from a copy, so the exact key-set check below still holds.
                if (!(response.opt("lanBindingV") instanceof Integer) || response.getInt("lanBindingV") != 1
                    || !MessageDigest.isEqual(bytes(response.opt("lanProof"), 32),
                        LANRemoteBinding.grant(lanBinding, transcript(), bytes(response.opt("ciphertext"), -1),
                            bytes(response.opt("signature"), 64)))) throw invalid();
                JSONObject stripped = new JSONObject(response.toString()); stripped.remove("lanBindingV");
                stripped.remove("lanProof"); response = stripped;
            }
            // The response keys must equal these nine names exactly; a missing or extra field
            // fails.
            HashSet<String> required = new HashSet<>(Arrays.asList("type", "v", "requestID", "room", "nonce", "recipientKey", "hostPublicKey", "ciphertext", "signature")); Set<String> names = new HashSet<>(); Iterator<String> keys = response.keys(); while (keys.hasNext()) names.add(keys.next());
            Object versionValue = response.get("v"); if (!names.equals(required) || !(versionValue instanceof Integer) || ((Integer) versionValue).intValue() != 1 || !"remotePairGrant".equals(response.get("type"))) throw invalid();
            if (!id.equals(response.get("requestID")) || !room.equals(response.get("room")) || !nonce.equals(response.get("nonce")) || !recipient.equals(response.get("recipientKey"))) throw invalid();
            if (!Arrays.equals(pinned, bytes(response.get("hostPublicKey"), 32))) throw invalid();
            byte[] ciphertext = bytes(response.get("ciphertext"), -1), signature = bytes(response.get("signature"), 64);
            // The ciphertext must be 49 to 2096 bytes long and verify against the pinned key over
            // a grant-domain prefix, the transcript and the ciphertext.
            if (ciphertext.length <= 48 || ciphertext.length > 2096 ||
                !NativeSodium.verify(signature, fields(utf("OpenDisplay.RemotePair.grant.v1"), transcript(), ciphertext), pinned)) throw invalid();
            plain = NativeSodium.sealOpen(ciphertext, publicKey, secretKey);
            out = RelayInvitation.parse(StandardCharsets.UTF_8.newDecoder().decode(
                ByteBuffer.wrap(plain)).toString());
            // The opened invitation must name this room and derive the pinned key. On any failure
            // the catch also wipes that invitation's key.
            if (!room.equals(out.room) || !Arrays.equals(pinned, NativeSodium.publicKey(out.key))) throw invalid();
            zero(lanBinding); lanBinding = null; zero(secretKey); zero(plain); return out;
        } catch (Throwable error) {
            zero(lanBinding); lanBinding = null; zero(secretKey); zero(plain); if (out != null) zero(out.key); throw error;
        }
    }
    private static void zero(byte[] value) { if (value != null) Arrays.fill(value, (byte) 0); }
    /**
     * Can be called at any time and more than once. It marks the attempt consumed and wipes the
     * key material and the prior proof.
     */
    @Override public synchronized void close() { consumed = true; zero(lanBinding); lanBinding = null; zero(secretKey); priorProof = null; }
}
