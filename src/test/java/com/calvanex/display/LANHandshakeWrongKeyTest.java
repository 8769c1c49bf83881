/*
 * Runs the phone side of the LAN handshake in process over real loopback sockets.
 * LANPairingVerifier reads the computer's frames, takes the credential from a Store and may report
 * the result through authenticated. The first test lets a ComputerStandIn dial the phone's
 * ServerSocket twice, once with the key from its pairing code and once with a random key, and
 * counts what was recorded. The second test plays the computer by hand on a thread: it sends a
 * lanAuthOffer with a route nonce and answers with lanAuthOK. It then compares the three route
 * proofs with LANPreferenceWire's, and checks that this path records nothing.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import computer.ComputerStandIn;

/**
 * J10 rule: the LAN handshake with the computer passes with the key from its pairing code and is
 * refused with any other key, and a refused handshake records nothing; a route probe's proofs.
 */
@RunWith(RobolectricTestRunner.class)
public class LANHandshakeWrongKeyTest {
    @Test
    public void pairedKeyPassesAndWrongKeyIsRefused() throws Exception {
        // Port 0 picks a free loopback port. The accept timeout makes a connection that never
        // comes fail the test instead of hanging it.
        try (ServerSocket phone = new ServerSocket(0, 4, InetAddress.getLoopbackAddress())) {
            phone.setSoTimeout(10_000);
            ComputerStandIn computer = new ComputerStandIn("127.0.0.1", phone.getLocalPort(), "Office Mac", "macos", null, null);
            computer.echo(null);
            computer.start();
            try {
                JSONObject offer = LANPairing.qr(computer.pairingCode(), System.currentTimeMillis());
                List<JSONObject> recorded = new ArrayList<>();
                String receiver = java.util.UUID.randomUUID().toString();
                try (Socket socket = phone.accept()) {
                    assertEquals(computer.hostId(), LANPairingVerifier.verify(socket, store(offer, recorded), receiver));
                }
                assertEquals(1, recorded.size());

                // Only the key changes; the host still matches, so the store returns the
                // credential and the handshake itself has to refuse.
                offer.put("key", LANPairing.random());
                recorded.clear();
                try (Socket socket = phone.accept()) {
                    LANPairingVerifier.verify(socket, store(offer, recorded), receiver);
                    fail("a wrong key must be refused");
                } catch (Exception expected) {
                    // The computer closes the connection instead of answering lanAuthOK.
                }
                assertEquals(0, recorded.size());
                assertNotNull(computer.awaitLine("refused lanAuthProof", 5_000));
            } finally {
                computer.stop();
            }
        }
    }

    /** A route probe's ready, commit and committed proofs hold each nonce in its own slot. */
    @Test
    public void routeProbeProofsHoldEachNonceInItsSlot() throws Exception {
        byte[] key = new byte[32];
        String host = java.util.UUID.randomUUID().toString(), receiver = java.util.UUID.randomUUID().toString();
        String nonce = LANPairing.random(), routeNonce = LANPairing.random();
        // The token is empty, and the same empty string closes every proof computed below.
        JSONObject credential = new JSONObject().put("host", host).put("token", "").put("key", LANPairing.b64(key))
                .put("lastSuccessfulUse", System.currentTimeMillis());
        List<JSONObject> recorded = new ArrayList<>();
        // A one-element array lets the thread hand back the frame it reads, because a lambda can't
        // assign a local.
        JSONObject[] proof = new JSONObject[1];
        // The computer socket connects before accept runs, and the backlog of 1 holds that pending
        // connection until accept returns it.
        try (ServerSocket phone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket computer = new Socket(InetAddress.getLoopbackAddress(), phone.getLocalPort());
             Socket socket = phone.accept()) {
            // The computer's side needs its own thread, because authenticate blocks reading the
            // phone's socket.
            Thread side = new Thread(() -> {
                try {
                    send(computer, new JSONObject().put("type", "lanAuthOffer").put("v", 1).put("host", host)
                            .put("nonce", nonce).put("routeProbeV", 1).put("routeNonce", routeNonce));
                    // The phone's reply holds the clientNonce, which lanAuthOK has to echo and
                    // include in its proof.
                    proof[0] = LANPairingVerifier.read(computer.getInputStream());
                    String clientNonce = proof[0].getString("clientNonce");
                    send(computer, new JSONObject().put("type", "lanAuthOK").put("v", 1).put("host", host)
                            .put("receiver", receiver).put("nonce", nonce).put("clientNonce", clientNonce).put("token", "")
                            .put("proof", LANPairing.proof(key, "host", host, receiver, nonce, clientNonce, "")));
                } catch (Exception ignored) {
                    // The phone's side then fails on its own.
                }
            });
            side.start();
            try (LANPairingVerifier.Verified verified = LANPairingVerifier.authenticate(socket, store(credential, recorded), receiver, routeNonce)) {
                // join waits until the thread has written proof[0] and makes that write visible
                // here.
                side.join();
                String clientNonce = proof[0].getString("clientNonce");
                // Each proof combines its label with the host, receiver, nonce, clientNonce,
                // routeNonce and the empty token.
                assertEquals(LANPreferenceWire.proof(key, "ready", host, receiver, nonce, clientNonce, routeNonce, ""), verified.readyProof);
                assertEquals(LANPreferenceWire.proof(key, "commit", host, receiver, nonce, clientNonce, routeNonce, ""), verified.commitProof);
                assertEquals(LANPreferenceWire.proof(key, "committed", host, receiver, nonce, clientNonce, routeNonce, ""), verified.committedProof);
            }
        }
        // Authenticating with a route nonce never reaches authenticated.
        assertEquals(0, recorded.size());
    }

    private static void send(Socket socket, JSONObject message) throws Exception {
        WireProtocol.writeFrame(socket.getOutputStream(), message.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * Throws LANPairing.failure() for any other host. Otherwise it returns a copy parsed from
     * text, so the verifier can't change the test's JSON.
     */
    private static LANPairingVerifier.Store store(JSONObject credential, List<JSONObject> recorded) {
        return new LANPairingVerifier.Store() {
            @Override public JSONObject credential(String host, long now) throws Exception {
                if (!host.equals(credential.getString("host"))) throw LANPairing.failure();
                return new JSONObject(credential.toString());
            }

            @Override public void authenticated(JSONObject value) {
                recorded.add(value);
            }
        };
    }
}
