package com.calvanex.display;

import android.util.Base64;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The computer's side of a LAN connection as the tests drive it: its XHPAIR1 code (a Windows
 * computer with a secure-login code), the handshake on the phone's TCP 9000, and control frames.
 */
final class TestComputer implements AutoCloseable {
    final String host = UUID.randomUUID().toString();
    final String token = UUID.randomUUID().toString();
    final String loginHost = UUID.randomUUID().toString();
    final byte[] key = filled(7);
    final byte[] loginKey = filled(9);
    /** The token the phone's lanAuthProof carried: the code's on first use, "" later. */
    String phoneToken;
    private Socket socket;

    /**
     * Gives this run's receiver a free port of its own, so parallel runs on the machine keep
     * apart; clearPort() puts the run's own port back (-Ddisplay.receiver.port, else TCP 9000).
     */
    static void useFreePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            System.setProperty("display.receiver.port", String.valueOf(probe.getLocalPort()));
        }
    }

    private static final String RUN_PORT = System.getProperty("display.receiver.port");

    static void clearPort() {
        if (RUN_PORT == null) System.clearProperty("display.receiver.port");
        else System.setProperty("display.receiver.port", RUN_PORT);
    }

    private static byte[] filled(int value) {
        byte[] bytes = new byte[32];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    private static String url(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    String pairingCode() {
        String lan = "XHLAN1." + url(DualLanPeers.json("v", 1, "host", host, "token", token, "key", LANPairing.b64(key),
                "name", "Office PC", "os", "windows", "expires", System.currentTimeMillis() + 120_000).toString());
        String login = "SL1." + loginHost + "."
                + Base64.encodeToString(loginKey, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        return "XHPAIR1." + url(DualLanPeers.json("v", 1, "lan", lan, "secureLogin", login).toString());
    }

    /**
     * Connects and runs the handshake from the computer's side; false when the phone closes the
     * connection instead of proving the pairing.
     */
    boolean connect() throws Exception {
        close();
        socket = new Socket();
        socket.connect(new InetSocketAddress("127.0.0.1", ReceiverServer.port()), 2_000);
        socket.setSoTimeout(5_000);
        String nonce = LANPairing.random();
        send("type", "lanAuthOffer", "v", 1, "host", host, "nonce", nonce);
        JSONObject proof;
        try {
            proof = LANPairingVerifier.read(socket.getInputStream());
        } catch (IOException refused) {
            return false;
        }
        String receiver = proof.getString("receiver"), client = proof.getString("clientNonce");
        phoneToken = proof.getString("token");
        send("type", "lanAuthOK", "v", 1, "host", host, "receiver", receiver, "nonce", nonce, "clientNonce", client,
                "token", phoneToken, "proof", LANPairing.proof(key, "host", host, receiver, nonce, client, phoneToken));
        return true;
    }

    void send(Object... fields) throws IOException {
        WireProtocol.writeFrame(socket.getOutputStream(), DualLanPeers.json(fields).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The next control message of this type the phone sent, skipping others. */
    JSONObject next(String type) throws IOException {
        while (true) {
            byte[] frame = WireProtocol.readFrame(socket.getInputStream());
            if (!WireProtocol.isControlJSON(frame)) continue;
            JSONObject message;
            try {
                message = new JSONObject(new String(frame, StandardCharsets.UTF_8));
            } catch (org.json.JSONException malformed) {
                continue;
            }
            if (type.equals(message.optString("type"))) return message;
        }
    }

    @Override public void close() throws IOException {
        if (socket != null) socket.close();
    }
}
