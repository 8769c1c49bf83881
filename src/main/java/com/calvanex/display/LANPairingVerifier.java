/*
 * Authenticates a LAN connection from a paired host. It reads a length-prefixed lanAuthOffer,
 * loads the stored credential, sends an HMAC proof with a fresh client nonce, then checks the
 * host's answering proof. A normal offer marks the credential as used and returns a derived
 * session context. An offer with route-probe fields instead needs the caller's expected route
 * nonce and returns three preference proofs without marking the credential. The shared key is
 * zeroed once verification ends, whether it succeeds or fails.
 */
package com.calvanex.display;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

final class LANPairingVerifier {
    /**
     * credential supplies the JSON holding key and token for a host, and lastSuccessfulUse for
     * probes. authenticated is called only after a non-probe success.
     */
    interface Store {
        JSONObject credential(String host, long now) throws Exception;
        void authenticated(JSONObject credential) throws Exception;
    }

    /**
     * Replaces any error once the offer has declared a route probe, so the caller does not see the
     * underlying cause.
     */
    static final class ProbeFailure extends IOException {
        ProbeFailure() {
            super("LAN preference probe unavailable.");
        }
    }

    static final class Verified implements AutoCloseable {
        final String host;
        final String routeNonce;
        final boolean probe;
        final String readyProof;
        final String commitProof;
        final String committedProof;
        /**
         * Owned by this object until takeContext hands it off; close zeroes it only while it is
         * still held.
         */
        private byte[] context;

        Verified(String host, String routeNonce, String readyProof, String commitProof, String committedProof,
                 byte[] context) {
            this(host, routeNonce, readyProof, commitProof, committedProof);
            this.context = context;
        }

        Verified(String host, String routeNonce, String readyProof, String commitProof, String committedProof) {
            this.host = host;
            this.routeNonce = routeNonce;
            this.probe = routeNonce != null;
            this.readyProof = readyProof;
            this.commitProof = commitProof;
            this.committedProof = committedProof;
        }

        /**
         * Transfers ownership: close no longer zeroes the returned array, so the caller must do
         * it.
         */
        byte[] takeContext() {
            byte[] value = context;
            context = null;
            return value;
        }

        @Override
        public void close() {
            if (context != null) java.util.Arrays.fill(context, (byte) 0);
            context = null;
        }
    }

    static JSONObject read(InputStream input) throws Exception {
        byte[] header = new byte[4];
        WireProtocol.readExact(input, header, 0, 4);
        long length = 0;
        // Big-endian length, so header 00 00 01 00 gives 256. Values outside 1..4096 are refused
        // before allocation.
        for (byte value : header) length = (length << 8) | (value & 0xffL);
        if (length < 1 || length > 4_096) throw LANPairing.failure();
        byte[] bytes = new byte[(int) length];
        WireProtocol.readExact(input, bytes, 0, bytes.length);
        return RelayInvitation.strictFlatObject(StandardCharsets.UTF_8.newDecoder().decode(
            java.nio.ByteBuffer.wrap(bytes)).toString(), 4_096);
    }

    /**
     * Passing no route nonce makes a probe offer fail here. Only the host is returned, and
     * try-with-resources zeroes the unused session context.
     */
    static String verify(Socket socket, Store store, String client) throws Exception {
        try (Verified proof = authenticate(socket, store, client, null)) {
            return proof.host;
        }
    }

    static Verified authenticate(Socket socket, Store store, String client, String expectedRouteNonce) throws Exception {
        if (store == null) throw LANPairing.failure();
        // 4 s limit on the handshake reads; a successful non-probe run lowers it to 1 s.
        socket.setSoTimeout(4_000);
        JSONObject offer = read(socket.getInputStream());
        try {
            return verifyOffer(socket, store, client, expectedRouteNonce, offer);
        } catch (Exception error) {
            // The offer was parsed before verification began, so this check still sees its fields
            // when verification throws.
            if (offer.has("routeProbeV")) throw new ProbeFailure();
            throw error;
        }
    }

    private static Verified verifyOffer(Socket socket, Store store, String client,
                                        String expectedRouteNonce, JSONObject offer) throws Exception {
        if (!"lanAuthOffer".equals(offer.opt("type")) || !(offer.opt("v") instanceof Integer) ||
            offer.getInt("v") != 1) throw LANPairing.failure();
        String host = LANPairing.uuid(offer.opt("host"));
        String nonce = LANPairing.b64(LANPairing.bytes(offer.opt("nonce"), 32));
        String routeNonce = null;
        boolean probe = offer.has("routeProbeV");
        if (probe) {
            // A probe is accepted only when the caller expects one and the route nonce matches
            // exactly. A routeNonce without routeProbeV is refused.
            if (!(offer.opt("routeProbeV") instanceof Integer) || offer.getInt("routeProbeV") != 1 ||
                expectedRouteNonce == null || !expectedRouteNonce.equals(offer.opt("routeNonce"))) throw LANPairing.failure();
            routeNonce = LANPairing.b64(LANPairing.bytes(offer.opt("routeNonce"), 32));
        } else if (offer.has("routeNonce")) throw LANPairing.failure();
        long now = System.currentTimeMillis();
        JSONObject credential = store.credential(host, now);
        String token = credential.getString("token");
        String client_nonce = LANPairing.random();
        // Probes need a credential with an empty token whose last successful use falls within the
        // seven-day lease. A missing lastSuccessfulUse reads as 0 and fails.
        if (probe && (!token.isEmpty() || !LANPairing.live(credential.optLong("lastSuccessfulUse"), now))) {
            throw LANPairing.failure();
        }
        byte[] key = LANPairing.bytes(credential.opt("key"), 32);
        try {
            // The outgoing proof uses direction "receiver". The reply must echo every value and
            // carry the proof computed with direction "host", which is compared in constant time.
            JSONObject proof = new JSONObject().put("type", "lanAuthProof").put("v", 1)
                .put("host", host).put("receiver", client).put("nonce", nonce).put("clientNonce", client_nonce)
                .put("token", token).put("proof", LANPairing.proof(key, "receiver", host, client, nonce, client_nonce, token));
            WireProtocol.writeFrame(socket.getOutputStream(), proof.toString().getBytes(StandardCharsets.UTF_8));
            JSONObject response = read(socket.getInputStream());
            if (!"lanAuthOK".equals(response.opt("type")) || !(response.opt("v") instanceof Integer) ||
                response.getInt("v") != 1 || !host.equals(response.opt("host")) ||
                !client.equals(response.opt("receiver")) || !nonce.equals(response.opt("nonce")) ||
                !client_nonce.equals(response.opt("clientNonce")) || !token.equals(response.opt("token")) ||
                !MessageDigest.isEqual(LANPairing.bytes(response.opt("proof"), 32),
                LANPairing.bytes(LANPairing.proof(key, "host", host, client, nonce, client_nonce, token), 32))) throw LANPairing.failure();
            // The probe path returns before authenticated and without a session context, so a
            // probe does not count as a use.
            if (probe) {
                return new Verified(host, routeNonce,
                    LANPreferenceWire.proof(key, "ready", host, client, nonce, client_nonce, routeNonce, token),
                    LANPreferenceWire.proof(key, "commit", host, client, nonce, client_nonce, routeNonce, token),
                    LANPreferenceWire.proof(key, "committed", host, client, nonce, client_nonce, routeNonce, token));
            }
            store.authenticated(credential);
            socket.setSoTimeout(1_000);
            // The context is derived from the same key and both nonces.
            return new Verified(host, null, null, null, null, LANRemoteBinding.derive(key, host, client, nonce, client_nonce));
        } finally { java.util.Arrays.fill(key, (byte) 0); }
    }
}
