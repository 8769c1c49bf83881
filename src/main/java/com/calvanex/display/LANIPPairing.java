/*
 * Runs one phone-side pairing attempt with a LAN host reached by a private IPv4 address. exchange
 * sends a length-prefixed JSON request to port 9001 carrying a fresh request ID, nonce and box
 * public key, reads one framed reply and hands it to open. open checks the signed grant against
 * the values this attempt sent and against any pinned host key, decrypts the sealed invitation and
 * records the host and pin as pending, which commitPin later persists. stage tracks progress for
 * failure reporting. wipe runs after either call, closing the socket and zeroing the secret key,
 * so an instance serves only one attempt.
 */
package com.calvanex.display;

import android.content.SharedPreferences;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

final class LANIPPairing implements AutoCloseable {
    private final Socket socket = new Socket();
    /**
     * Index 0 is the public key sent as recipientKey; index 1 is the secret key used to open the
     * sealed ciphertext, and wipe zeroes index 1.
     */
    private final byte[][] pair = NativeSodium.boxKeyPair();
    private final String id = UUID.randomUUID().toString();
    private final String nonce = RemotePairingAttempt.b64(NativeSodium.random(32));
    private String pendingHost;
    private String pendingPin;
    /**
     * Set on entry to open, so a second call throws even if the first one failed.
     */
    private boolean consumed;
    private boolean closed;
    /**
     * Volatile so that a read from another thread sees the latest stage set by exchange or open.
     */
    private volatile Stage stage = Stage.CONNECT;

    enum Stage {
        CONNECT,
        HEADER,
        BODY,
        OUTER_JSON,
        OUTER_FIELDS,
        ECHO,
        PIN,
        SIGNATURE,
        DECRYPT,
        INNER_JSON,
        INNER_FIELDS,
        INVITATION,
        READY
    }

    /**
     * One-based ordinal with a prefix: HEADER (ordinal 1) gives "IP-2" and READY gives "IP-13".
     */
    String failureStage() {
        return "IP-" + (stage.ordinal() + 1);
    }

    /**
     * Logs only the stage, the exception class and, for invitation failures, the reason name,
     * never the exception message.
     */
    void logFailure(Throwable failure) {
        String reason = failure instanceof LANPairing.QRException
            ? " reason=" + ((LANPairing.QRException) failure).reason.name()
            : "";
        android.util.Log.w("LANIPPairing", "stage=" + stage.name() + " error=" + failure.getClass().getSimpleName() + reason);
    }

    /**
     * Persists the pin that a successful open left pending, keyed by host UUID: a first use stores
     * it and a later use must match the stored value. A mismatch or a failed commit throws and
     * keeps the pending values; only success clears them.
     */
    synchronized void commitPin(SharedPreferences store) throws Exception {
        if (closed || pendingHost == null) throw new Exception();
        String stored = store.getString(pendingHost, null);
        if (stored != null && !stored.equals(pendingPin)) throw new Exception();
        if (stored == null && !store.edit().putString(pendingHost, pendingPin).commit()) throw new Exception();
        pendingHost = null;
        pendingPin = null;
    }

    /**
     * Rejects a host that is not a lowercase hyphenated UUID before removing its pin.
     */
    static void forgetPin(SharedPreferences store, String host) throws Exception {
        LANPairing.uuid(host);
        if (!store.edit().remove(host).commit()) throw new Exception("Unable to forget LAN signing identity");
    }

    static String address(String address) throws Exception {
        if (address == null || !address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) throw new Exception();
        String[] parts = address.split("\\.");
        int[] octets = new int[4];
        for (int index = 0; index < 4; index++) {
            octets[index] = Integer.parseInt(parts[index]);
            if (octets[index] > 255 || !parts[index].equals(Integer.toString(octets[index]))) throw new Exception();
        }
        boolean prefix172 = octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31;
        if (octets[0] != 10 && !prefix172 && (octets[0] != 192 || octets[1] != 168)) throw new Exception();
        return address;
    }

    /**
     * The key set must equal the comma list exactly, with no extra or missing names, and v must be
     * the Integer 1; a string "1" fails the instanceof check.
     */
    private static void keys(org.json.JSONObject object, String expected) throws Exception {
        java.util.Set<String> actual = new java.util.HashSet<>();
        java.util.Iterator<String> names = object.keys();
        while (names.hasNext()) actual.add(names.next());
        if (!actual.equals(new java.util.HashSet<>(java.util.Arrays.asList(expected.split(",")))) ||
            !(object.opt("v") instanceof Integer) || object.getInt("v") != 1) throw new Exception();
    }

    private static byte[] utf(String text) {
        return text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Writes each value as a 4-byte big-endian length followed by its bytes, so "ab" becomes 00 00
     * 00 02 61 62 and a boundary cannot move from one field into another.
     */
    private static byte[] fields(byte[]... values) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream data = new java.io.DataOutputStream(bytes);
        for (byte[] value : values) {
            data.writeInt(value.length);
            data.write(value);
        }
        return bytes.toByteArray();
    }

    /**
     * Blocking. The 60-second timer calls close, and closing the socket from that thread aborts a
     * stalled connect or read, which makes this method throw.
     */
    String exchange(String host, String room, String name, SharedPreferences store) throws Exception {
        Timer timeout = new Timer(true);
        timeout.schedule(new TimerTask() {
            @Override public void run() {
                close();
            }
        }, 60_000);
        try {
            String publicKey = RemotePairingAttempt.b64(pair[0]);
            // The name is cut to its first 60 chars. open checks that room, the ID, the nonce and
            // the key come back unchanged.
            org.json.JSONObject request = new org.json.JSONObject()
                .put("type", "ipPairRequest").put("v", 1).put("requestID", id).put("receiver", room)
                .put("name", name.substring(0, Math.min(60, name.length()))).put("nonce", nonce)
                .put("recipientKey", publicKey);
            // Checked under the lock so that an attempt already closed by the timer or by the
            // caller never connects.
            synchronized (this) {
                if (closed) throw new Exception();
            }
            stage = Stage.CONNECT;
            // address throws unless host is a private IPv4 literal. Connecting may take up to 5 s,
            // and each read up to 60 s.
            socket.connect(new InetSocketAddress(address(host), 9001), 5_000);
            socket.setSoTimeout(60_000);
            byte[] requestBytes = utf(request.toString());
            java.io.DataOutputStream out = new java.io.DataOutputStream(socket.getOutputStream());
            out.writeInt(requestBytes.length);
            out.write(requestBytes);
            out.flush();
            java.io.DataInputStream input = new java.io.DataInputStream(socket.getInputStream());
            stage = Stage.HEADER;
            int length = input.readInt();
            // Refuses an empty frame or one over 16 KiB before the body buffer is allocated.
            if (length <= 0 || length > 16_384) throw new Exception();
            stage = Stage.BODY;
            byte[] body = new byte[length];
            input.readFully(body);
            return open(body, room, store, System.currentTimeMillis());
        } finally {
            // Runs on both success and failure: it stops the timer and wipes, so the attempt
            // cannot be retried.
            timeout.cancel();
            wipe();
        }
    }

    /**
     * The whole body holds the instance lock, so close waits until open returns. now is the clock
     * used for the invitation expiry check. Each step sets stage before its check, so a thrown
     * failure reports where it stopped.
     */
    String open(byte[] body, String room, SharedPreferences store, long now) throws Exception {
        synchronized (this) {
            // consumed is set before any check, so any failure still uses up the attempt.
            if (closed || consumed) throw new Exception();
            consumed = true;
            String publicKey = RemotePairingAttempt.b64(pair[0]);
            byte[] inner = null;
            try {
                stage = Stage.OUTER_JSON;
                org.json.JSONObject outer = RelayInvitation.strictFlatObject(
                    java.nio.charset.StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(body)).toString(), 16_384);
                stage = Stage.OUTER_FIELDS;
                keys(outer, "type,v,requestID,receiver,nonce,recipientKey,host,hostPublicKey,ciphertext,signature");
                stage = Stage.ECHO;
                // Every value this attempt sent must come back unchanged, which ties the grant to
                // this request.
                if (!"ipPairGrant".equals(outer.opt("type")) || !id.equals(outer.opt("requestID")) ||
                    !room.equals(outer.opt("receiver")) || !nonce.equals(outer.opt("nonce")) ||
                    !publicKey.equals(outer.opt("recipientKey"))) throw new Exception();
                stage = Stage.PIN;
                String host = LANPairing.uuid(outer.opt("host"));
                byte[] hostKey = RemotePairingAttempt.bytes(outer.opt("hostPublicKey"), 32);
                byte[] ciphertext = RemotePairingAttempt.bytes(outer.opt("ciphertext"), -1);
                String pin = RemotePairingAttempt.b64(hostKey);
                // Trust on first use: an unknown host is accepted, while a known host must present
                // the same key it presented before.
                String existingPin = store.getString(host, null);
                if (existingPin != null && !existingPin.equals(pin)) throw new Exception();
                stage = Stage.SIGNATURE;
                // hostKey must sign the length-prefixed domain label, request ID, room, raw nonce,
                // own public key, host and ciphertext, so none of them can be swapped separately.
                if (!NativeSodium.verify(RemotePairingAttempt.bytes(outer.opt("signature"), 64), fields(
                    utf("SampleVendor.LANIPPairing.grant.v1"), utf(id), utf(room), RemotePairingAttempt.bytes(nonce, 32),
                    pair[0], utf(host), hostKey, ciphertext), hostKey)) throw new Exception();
                stage = Stage.DECRYPT;
                // The plaintext is kept in inner so that the finally block can zero it.
                inner = NativeSodium.sealOpen(ciphertext, pair[0], pair[1]);
                stage = Stage.INNER_JSON;
                org.json.JSONObject invitation = RelayInvitation.strictFlatObject(
                    java.nio.charset.StandardCharsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(inner)).toString(), 8_192);
                stage = Stage.INNER_FIELDS;
                keys(invitation, "v,requestID,receiver,nonce,recipientKey,host,code");
                // The encrypted copy must repeat these signed outer fields, which binds the
                // invitation to the envelope.
                for (String field : new String[] { "requestID", "receiver", "nonce", "recipientKey", "host" }) {
                    if (!outer.get(field).equals(invitation.get(field))) throw new Exception();
                }
                String code = invitation.getString("code");
                stage = Stage.INVITATION;
                // qr enforces the format and the five-minute expiry window against now. Its host
                // must equal the signed host, and only a macos offer is accepted.
                org.json.JSONObject accepted = LANPairing.qr(code, now);
                if (!host.equals(accepted.getString("host")) || !"macos".equals(accepted.getString("os"))) throw new Exception();
                synchronized (this) {
                    if (closed) throw new Exception();
                    // The pin is checked against the store again, under the lock, just before the
                    // pending state is published.
                    String current = store.getString(host, null);
                    if (current != null && !current.equals(pin)) throw new Exception();
                    pendingHost = host;
                    pendingPin = pin;
                    stage = Stage.READY;
                }
                return code;
            } finally {
                // Zeroes the decrypted bytes whether or not parsing succeeded.
                if (inner != null) NativeSodium.memzero(inner);
                wipe();
            }
        }
    }

    /**
     * Called from exchange, open and close. Any exception from closing the socket is caught and
     * ignored.
     */
    private void wipe() {
        try { socket.close(); } catch (Exception ignored) {}
        NativeSodium.memzero(pair[1]);
    }

    @Override
    public synchronized void close() {
        closed = true;
        pendingHost = null;
        pendingPin = null;
        wipe();
    }
}
