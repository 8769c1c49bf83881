/*
 * Stand-in part: the computer program's side of the LAN proper, for a computer at its own private
 * address (ComputerStandIn's setting address). IP pairing: a Mac answers the phone's ipPairRequest on
 * TCP 9001 with an ipPairGrant signed by its Ed25519 key, whose sealed box (as libsodium's
 * crypto_box_seal: X25519, XSalsa20-Poly1305, BLAKE2b nonce) carries its XHLAN1 pairing code to the
 * phone. Wake-on-LAN: its hostWake record (MAC, address and subnet broadcast) and a listener on UDP 9
 * that prints each magic packet's MAC and wakes the computer for its own. Own code written from the
 * app's callers (LANIPPairing, NativeSodium, HostWake, HostWakeSender); the primitives are
 * BouncyCastle's.
 */
package computer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.engines.XSalsa20Engine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

public final class LanSide {
    static final int PAIRING_PORT = 9001;
    static final int WAKE_PORT = 9;
    static final String GRANT_LABEL = "SampleVendor.LANIPPairing.grant.v1";

    private final ComputerStandIn computer;
    private final InetAddress address;
    private final byte[] seed;
    final String mac;
    final String broadcast;

    LanSide(ComputerStandIn computer, String address, byte[] seed) throws IOException {
        this.computer = computer;
        this.address = InetAddress.getByName(address);
        this.seed = seed;
        NetworkInterface link = NetworkInterface.getByInetAddress(this.address);
        if (link == null) throw new IOException("no interface of this machine holds " + address);
        mac = format(link.getHardwareAddress(), 0);
        String found = null;
        for (InterfaceAddress held : link.getInterfaceAddresses()) {
            if (held.getAddress().equals(this.address) && held.getBroadcast() != null) found = held.getBroadcast().getHostAddress();
        }
        if (found == null) throw new IOException("no broadcast address on " + link.getName());
        broadcast = found;
    }

    /** Listens for magic packets on UDP 9, and for a Mac also for IP pairing on TCP 9001. */
    void start(boolean pairing) throws IOException {
        DatagramSocket wake = new DatagramSocket(null);
        // Two computers in one namespace share the port; broadcasts reach both.
        wake.setReuseAddress(true);
        wake.bind(new InetSocketAddress(WAKE_PORT));
        daemon(() -> listenWake(wake), "computer-wake");
        computer.print("wake: MAC " + mac + " at " + address.getHostAddress() + ", listening on UDP " + WAKE_PORT);
        if (!pairing) return;
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, PAIRING_PORT));
        daemon(() -> servePairing(server), "computer-ip-pairing");
        computer.print("IP pairing: listening on " + address.getHostAddress() + ":" + PAIRING_PORT);
    }

    private static void daemon(Runnable body, String name) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** HostWake's record: woken over the network at this address, through its subnet's broadcast. */
    Map<String, Object> hostWake(String hostId, String name, String os) {
        return Json.of("type", "hostWake", "version", 1, "hostId", hostId, "name", name, "os", os, "mode", "network",
            "enabled", true, "reason", "ready", "targets", List.of(Json.of("mac", mac, "address", address.getHostAddress(),
            "broadcast", broadcast)));
    }

    private void listenWake(DatagramSocket socket) {
        byte[] buffer = new byte[1500];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException error) {
                computer.print("wake listener ended: " + error.getMessage());
                return;
            }
            String target = magic(Arrays.copyOf(buffer, packet.getLength()));
            String from = packet.getAddress().getHostAddress();
            if (target == null) {
                computer.print("wake: not a magic packet (" + packet.getLength() + " bytes) from " + from);
                continue;
            }
            computer.print("wake packet for " + target + " from " + from);
            if (target.equals(mac)) computer.wake();
        }
    }

    /** The MAC of a magic packet: six 0xFF bytes, then the MAC 16 times; null for anything else. */
    static String magic(byte[] packet) {
        if (packet.length != 102) return null;
        for (int i = 0; i < 6; i++) if (packet[i] != (byte) 0xFF) return null;
        for (int i = 12; i < 102; i++) if (packet[i] != packet[6 + (i - 6) % 6]) return null;
        return format(packet, 6);
    }

    private static String format(byte[] bytes, int from) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < from + 6; i++) out.append(i > from ? ":" : "").append(String.format("%02x", bytes[i] & 0xff));
        return out.toString();
    }

    /** Each request gets one grant frame; the computer's user allows every request (printed). */
    private void servePairing(ServerSocket server) {
        while (true) {
            try (Socket connection = server.accept()) {
                connection.setSoTimeout(10_000);
                DataInputStream in = new DataInputStream(connection.getInputStream());
                int length = in.readInt();
                if (length < 1 || length > 16_384) throw new IOException("bad frame length " + length);
                byte[] request = new byte[length];
                in.readFully(request);
                String text = new String(request, StandardCharsets.UTF_8);
                computer.print("IP pairing recv " + text);
                Map<String, Object> asked = Json.object(text);
                if (!"ipPairRequest".equals(asked.get("type")) || !Long.valueOf(1).equals(asked.get("v"))) {
                    throw new IOException("not an ipPairRequest");
                }
                computer.print("IP pairing: allowed \"" + asked.get("name") + "\" at "
                    + connection.getInetAddress().getHostAddress());
                byte[] reply = grant(text, computer.hostId(), seed, computer.pairingCode());
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                out.writeInt(reply.length);
                out.write(reply);
                out.flush();
                computer.print("IP pairing: sent ipPairGrant, key " + b64(publicKey(seed)));
            } catch (Exception error) {
                if (server.isClosed()) return;
                computer.print("IP pairing failed: " + error);
            }
        }
    }

    static byte[] publicKey(byte[] seed) {
        return new Ed25519PrivateKeyParameters(seed, 0).generatePublicKey().getEncoded();
    }

    /**
     * The ipPairGrant for a request: the request's values echoed, the host and its signing key, the
     * sealed inner JSON with the pairing code, and the Ed25519 signature over the length-prefixed
     * fields.
     */
    public static byte[] grant(String request, String host, byte[] seed, String code) throws Exception {
        Map<String, Object> asked = Json.object(request);
        String id = (String) asked.get("requestID"), receiver = (String) asked.get("receiver");
        String nonce = (String) asked.get("nonce"), recipient = (String) asked.get("recipientKey");
        byte[] hostKey = publicKey(seed), recipientKey = Base64.getDecoder().decode(recipient);
        byte[] inner = Json.write(Json.of("v", 1, "requestID", id, "receiver", receiver, "nonce", nonce,
            "recipientKey", recipient, "host", host, "code", code)).getBytes(StandardCharsets.UTF_8);
        byte[] ciphertext = seal(inner, recipientKey);
        byte[] signed = fields(utf(GRANT_LABEL), utf(id), utf(receiver), Base64.getDecoder().decode(nonce), recipientKey,
            utf(host), hostKey, ciphertext);
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, new Ed25519PrivateKeyParameters(seed, 0));
        signer.update(signed, 0, signed.length);
        return Json.write(Json.of("type", "ipPairGrant", "v", 1, "requestID", id, "receiver", receiver, "nonce", nonce,
            "recipientKey", recipient, "host", host, "hostPublicKey", b64(hostKey), "ciphertext", b64(ciphertext),
            "signature", b64(signer.generateSignature()))).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] utf(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String b64(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    /** Each value with a 4-byte big-endian length before it. */
    private static byte[] fields(byte[]... values) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (byte[] value : values) {
            data.writeInt(value.length);
            data.write(value);
        }
        return bytes.toByteArray();
    }

    /**
     * A sealed box to the recipient's X25519 key: an ephemeral key pair, the nonce BLAKE2b-192 of
     * both public keys, and crypto_box (HSalsa20 of the shared secret, then XSalsa20-Poly1305).
     * Output: ephemeral public key, Poly1305 tag, ciphertext.
     */
    static byte[] seal(byte[] message, byte[] recipient) {
        X25519PrivateKeyParameters ephemeral = new X25519PrivateKeyParameters(new SecureRandom());
        byte[] ephemeralKey = ephemeral.generatePublicKey().getEncoded();
        byte[] shared = new byte[32];
        ephemeral.generateSecret(new X25519PublicKeyParameters(recipient, 0), shared, 0);
        byte[] nonce = new byte[24];
        Blake2bDigest digest = new Blake2bDigest(192);
        digest.update(ephemeralKey, 0, 32);
        digest.update(recipient, 0, 32);
        digest.doFinal(nonce, 0);
        XSalsa20Engine cipher = new XSalsa20Engine();
        cipher.init(true, new ParametersWithIV(new KeyParameter(hsalsa20(shared)), nonce));
        // The first 32 bytes of the key stream are the Poly1305 key; the message follows them.
        byte[] stream = new byte[32 + message.length];
        System.arraycopy(message, 0, stream, 32, message.length);
        cipher.processBytes(stream, 0, stream.length, stream, 0);
        Poly1305 poly = new Poly1305();
        poly.init(new KeyParameter(Arrays.copyOf(stream, 32)));
        poly.update(stream, 32, message.length);
        byte[] sealed = new byte[32 + 16 + message.length];
        System.arraycopy(ephemeralKey, 0, sealed, 0, 32);
        poly.doFinal(sealed, 32);
        System.arraycopy(stream, 32, sealed, 48, message.length);
        return sealed;
    }

    /** HSalsa20 of the key with a zero 16-byte input: the Salsa20 core without its final addition. */
    private static byte[] hsalsa20(byte[] key) {
        int[] state = new int[16], mixed = new int[16];
        byte[] sigma = "expand 32-byte k".getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < 4; i++) {
            state[i * 5] = word(sigma, i * 4);
            state[1 + i] = word(key, i * 4);
            state[11 + i] = word(key, 16 + i * 4);
        }
        Salsa20Engine.salsaCore(20, state, mixed);
        byte[] out = new byte[32];
        int[] picks = {0, 5, 10, 15, 6, 7, 8, 9};
        for (int i = 0; i < 8; i++) {
            int value = mixed[picks[i]] - state[picks[i]];
            for (int b = 0; b < 4; b++) out[i * 4 + b] = (byte) (value >>> (8 * b));
        }
        return out;
    }

    private static int word(byte[] bytes, int at) {
        return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8 | (bytes[at + 2] & 0xff) << 16 | (bytes[at + 3] & 0xff) << 24;
    }
}
