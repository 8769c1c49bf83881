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
 * refused with any other key, and a refused handshake records nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LANHandshakeWrongKeyTest {
    @Test
    public void pairedKeyPassesAndWrongKeyIsRefused() throws Exception {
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
