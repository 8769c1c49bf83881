/*
 * Proves that the peer on an already connected LAN socket is the expected host before the
 * connection is used further. The host sends a hostOffer frame, the client replies with a
 * hostChallenge carrying a fresh 32-byte nonce, and the host answers with a hostProof over a
 * transcript of version, host id and nonce. Version 2 checks a 64-byte signature against the
 * host's stored public key; version 1 needs the pairing link and checks an HMAC-SHA256 keyed by
 * its secret. Reads time out after 4 s during the exchange, and any mismatch throws IOException.
 */
package com.calvanex.display;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class LANHostVerifier {
    /**
     * Frames carry a 4-byte big-endian length, so 00 00 01 00 means 256; sizes outside 1 to 2048
     * are rejected before allocating.
     */
    private static byte[] smallFrame(InputStream input) throws IOException {
        byte[] length = new byte[4];
        WireProtocol.readExact(input, length, 0, 4);
        long size = 0;
        for (byte item : length) size = size << 8 | item & 0xff;
        if (size < 1 || size > 2048) throw new IOException("Invalid host identity frame");
        byte[] value = new byte[(int) size];
        WireProtocol.readExact(input, value, 0, value.length);
        return value;
    }

    private static JSONObject object(byte[] value) throws Exception {
        // newDecoder() reports malformed input, so invalid UTF-8 throws instead of being silently
        // replaced.
        String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(value)).toString();
        return RelayInvitation.strictFlatObject(text, 2048);
    }

    static void verify(Socket socket, RemoteHostStore.Host host, String pairingLink) throws Exception {
        socket.setSoTimeout(4000);
        InputStream input = socket.getInputStream();
        OutputStream output = socket.getOutputStream();
        JSONObject offer = object(smallFrame(input));
        Object version = offer.opt("v");
        if (!(version instanceof Integer) ||
            !"hostOffer".equals(offer.opt("type")) || !host.id.equals(offer.opt("room")))
            throw new IOException("Unexpected local computer");
        int protocolVersion = (Integer) version;
        if (protocolVersion != 1 && protocolVersion != 2) throw new IOException("Unsupported computer identity");
        // Only version 2 pins the offered public key to the stored one; version 1 offers carry no
        // key check.
        if (protocolVersion == 2 && !host.publicKey.equals(offer.opt("publicKey")))
            throw new IOException("Computer identity changed");
        String nonce = RemotePairingAttempt.b64(NativeSodium.random(32));
        WireProtocol.writeFrame(output, new JSONObject().put("type", "hostChallenge").put("v", protocolVersion)
            .put("room", host.id).put("nonce", nonce).toString().getBytes(StandardCharsets.UTF_8));
        JSONObject proof = object(smallFrame(input));
        // The proof must echo the same version, room and nonce, tying it to this challenge.
        if (!(proof.opt("v") instanceof Integer) || proof.getInt("v") != protocolVersion ||
            !"hostProof".equals(proof.opt("type")) || !host.id.equals(proof.opt("room")) ||
            !nonce.equals(proof.opt("nonce"))) throw new IOException("Computer identity proof failed");
        // Including the version and nonce keeps a proof from being replayed across versions or
        // challenges.
        byte[] transcript = ("OpenDisplay.LANHost.v" + protocolVersion + "\n" + host.id + "\n" + nonce)
            .getBytes(StandardCharsets.UTF_8);
        boolean valid;
        // Version 2 proves identity with a signature; version 1 with an HMAC keyed by the pairing secret.
        if (protocolVersion == 2) valid = NativeSodium.verify(RemotePairingAttempt.bytes(proof.opt("proof"), 64),
            transcript, RemotePairingAttempt.bytes(host.publicKey, 32));
        else {
            if (pairingLink == null) throw new IOException("Local computer requires pairing");
            RelayInvitation invitation = RelayInvitation.parse(pairingLink);
            try {
                if (!host.id.equals(invitation.room)) throw new IOException("Wrong paired computer");
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(invitation.key, "HmacSHA256"));
                // MessageDigest.isEqual compares in time that does not depend on where the bytes
                // first differ.
                valid = MessageDigest.isEqual(mac.doFinal(transcript),
                    RemotePairingAttempt.bytes(proof.opt("proof"), 32));
            } finally { invitation.destroy(); }
        }
        if (!valid) throw new IOException("Computer identity proof failed");
        // After verification the socket keeps a 1000 ms read timeout for whatever follows.
        socket.setSoTimeout(1000);
    }
}
