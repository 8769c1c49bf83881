/*
 * Stand-in part: the computer program's side of a remote session (see ComputerStandIn). It shows
 * the relay invitation (OD1 code) naming the relay and its own key, and keeps one connection in
 * the invitation's room and one in its signaling room at the relay, so that a phone which joins
 * is met: each connection proves the key as SecureRelayConnection expects (join line, both
 * secretstream headers, each side's first record carries the other's header), the signaling runs
 * hello, helloAck, then select relay once the phone reports its direct path unavailable, and the
 * session then goes on over the media connection as on the LAN, without the LAN handshake.
 *
 * Beside the phone, over a LAN session, it also grants remote pairing: its hello names its remote
 * identity (the relay room and the Ed25519 public key of its relay key); a remotePairRequest bound
 * to that LAN session (LANRemoteBinding's context) is answered, after the security code both show
 * is printed, with a remotePairGrant: its invitation sealed to the phone's box key and signed. A
 * phone that holds the grant then has it prove that key on each LAN connection (hostOffer v2).
 *
 * Crypto: Ed25519, X25519, XSalsa20, Poly1305 and BLAKE2b come from BouncyCastle (the sealed box
 * built as libsodium builds crypto_box_seal). The records are
 * libsodium's secretstream XChaCha20-Poly1305, which no served Java package offers; the stand-in
 * reaches it through the app's NativeSodium class, i.e. the xhremote stand-in over Debian's
 * libsodium, loaded in the same test JVM. The record layer itself is written here.
 */
package computer;

import com.calvanex.display.NativeSodium;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.engines.XSalsa20Engine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

public final class RemoteSide {
    private final ComputerStandIn computer;
    private volatile String host;
    private volatile int port, signalingPort;
    private volatile RelayLink media, signal;
    private Thread worker;
    /** The phones (receiver ids) it granted remote pairing. */
    private final java.util.Set<String> granted = java.util.concurrent.ConcurrentHashMap.newKeySet();

    interface Teller {
        void tell(Map<String, Object> message) throws IOException;
    }

    RemoteSide(ComputerStandIn computer) {
        this.computer = computer;
    }

    void relay(String host, int port, int signalingPort) {
        this.host = host;
        this.port = port;
        this.signalingPort = signalingPort;
    }

    /** The relay invitation: OD1. and base64url of {"v":1,"host","port","key"}. */
    String code() throws IOException {
        if (host == null) throw new IOException("no relay set");
        return "OD1." + Base64.getUrlEncoder().withoutPadding().encodeToString(Json.write(Json.of("v", 1,
            "host", host, "port", port, "key", Base64.getEncoder().encodeToString(computer.relayKey())))
            .getBytes(StandardCharsets.UTF_8));
    }

    synchronized void start() throws IOException {
        if (host == null || worker != null) return;
        computer.print("remote pairing code " + code());
        worker = new Thread(this::relayLoop, "computer-relay");
        worker.setDaemon(true);
        worker.start();
    }

    synchronized void stop() {
        Thread thread = worker;
        worker = null;
        closeQuietly(media);
        closeQuietly(signal);
        if (thread != null) thread.interrupt();
    }

    private void relayLoop() {
        String last = null;
        while (computer.running() && worker == Thread.currentThread()) {
            try {
                byte[] key = computer.relayKey();
                media = RelayLink.join(host, port, key);
                signal = RelayLink.join(host, signalingPort, keyedHash(key, "OpenDisplay.P2P.Signaling.v1"));
                media.authenticate();
                signal.authenticate();
                computer.print("relay: phone joined");
                last = null;
                negotiate(signal);
                signal.close();
                computer.serve(media, "relay");
            } catch (Exception error) {
                String why = error.getClass().getSimpleName() + ": " + error.getMessage();
                if (computer.running() && !why.equals(last)) computer.print("relay: " + why);
                last = why;
            } finally {
                closeQuietly(media);
                closeQuietly(signal);
            }
            try {
                Thread.sleep(1_000);
            } catch (InterruptedException stop) {
                return;
            }
        }
    }

    /**
     * The signaling from the computer's side ("role":"mac"): hello with a fresh nonce, helloAck to
     * the phone's hello, and relay chosen once the phone has no direct path.
     */
    private void negotiate(RelayLink link) throws IOException {
        link.setSoTimeout(20_000);
        String own = Base64.getEncoder().encodeToString(random(32)), phone = null;
        signal(link, own, null, "kind", "hello", "nonce", own);
        DataInputStream in = new DataInputStream(link.getInputStream());
        while (true) {
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            Map<String, Object> message = Json.object(new String(body, StandardCharsets.UTF_8));
            Object kind = message.get("kind");
            computer.print("signal recv " + kind);
            if ("hello".equals(kind)) {
                phone = (String) message.get("nonce");
                signal(link, own, phone, "kind", "helloAck");
            } else if ("unavailable".equals(kind) && phone != null) {
                signal(link, own, phone, "kind", "select", "path", "relay");
            } else if ("ack".equals(kind)) {
                return;
            }
        }
    }

    private void signal(RelayLink link, String own, String phone, String... fields) throws IOException {
        Map<String, Object> message = new LinkedHashMap<>();
        for (int i = 0; i < fields.length; i += 2) message.put(fields[i], fields[i + 1]);
        message.put("v", "1");
        message.put("role", "mac");
        message.put("sender", own);
        if (phone != null) message.put("receiver", phone);
        byte[] body = Json.write(message).getBytes(StandardCharsets.UTF_8);
        OutputStream out = link.getOutputStream();
        out.write(ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array());
        out.flush();
    }

    /** The remote identity its hello names, once a relay is set. */
    Map<String, Object> identity() throws IOException {
        Map<String, Object> identity = new LinkedHashMap<>();
        if (host == null) return identity;
        byte[] key = computer.relayKey();
        identity.put("remoteHostId", hex(sha256(key)));
        identity.put("remotePublicKey", b64(signingKey(key).generatePublicKey().getEncoded()));
        return identity;
    }

    /** LANRemoteBinding's bootstrap context of a LAN handshake, as the phone derives it. */
    static byte[] lanContext(byte[] lanKey, String host, String receiver, String nonce, String clientNonce) throws IOException {
        return hmac(lanKey, utf("ExampleVendor.LANRemote.bootstrap.v1"), utf(host), utf(receiver),
            Base64.getDecoder().decode(nonce), Base64.getDecoder().decode(clientNonce));
    }

    /**
     * A remotePairRequest over the LAN session whose context is given: checked, its security code
     * printed, and after a moment (the user comparing and allowing) the grant is told. With grant
     * "wrong" the grant's signature is broken, which the phone must refuse.
     */
    void pair(Map<String, Object> request, String receiver, byte[] context, String grant, Teller teller) throws IOException {
        byte[] key = computer.relayKey(), pub = signingKey(key).generatePublicKey().getEncoded();
        String room = hex(sha256(key));
        byte[] nonce = decode(request.get("nonce")), recipient = decode(request.get("recipientKey"));
        Object id = request.get("requestID");
        if (host == null || context == null || !Long.valueOf(1).equals(request.get("v")) || !room.equals(request.get("room"))
                || !(id instanceof String) || nonce.length != 32 || recipient.length != 32) {
            computer.print("refused remotePairRequest: not for this computer's relay identity");
            return;
        }
        byte[] transcript = fields(utf("OpenDisplay.RemotePair.v1"), utf(room), pub, utf((String) id), nonce, recipient);
        // Only a request bound to this LAN session is answered; a prior proof must be its own key's.
        if (!Long.valueOf(1).equals(request.get("lanBindingV")) || !MessageDigest.isEqual(decode(request.get("lanProof")),
                hmac(context, utf("ExampleVendor.LANRemote.request.v1"), transcript))
                || request.containsKey("priorProof") && !verify(pub, decode(request.get("priorProof")),
                fields(utf("OpenDisplay.RemotePair.prior.v1"), transcript))) {
            computer.print("refused remotePairRequest: not bound to this LAN session");
            return;
        }
        byte[] digest = sha256(transcript);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 12; i += 2) code.append(i > 0 ? "-" : "").append(String.format("%02X%02X", digest[i] & 0xff, digest[i + 1] & 0xff));
        computer.print("remote pairing security code " + code + ": " + ("wrong".equals(grant) ? "sending a wrong grant" : "allowed"));
        byte[] sealed = seal(utf(code()), recipient);
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, signingKey(key));
        byte[] signed = fields(utf("OpenDisplay.RemotePair.grant.v1"), transcript, sealed);
        signer.update(signed, 0, signed.length);
        byte[] signature = signer.generateSignature();
        if ("wrong".equals(grant)) signature[0] ^= 1;
        else granted.add(receiver);
        Map<String, Object> answer = Json.of("type", "remotePairGrant", "v", 1, "requestID", id, "room", room,
            "nonce", request.get("nonce"), "recipientKey", request.get("recipientKey"), "hostPublicKey", b64(pub),
            "ciphertext", b64(sealed), "signature", b64(signature), "lanBindingV", 1,
            "lanProof", b64(hmac(context, utf("ExampleVendor.LANRemote.grant.v1"), transcript, sealed, signature)));
        Thread allow = new Thread(() -> {
            try {
                Thread.sleep(3_000);
                teller.tell(answer);
            } catch (InterruptedException | IOException ended) {
                // The session has ended.
            }
        }, "computer-remote-pairing");
        allow.setDaemon(true);
        allow.start();
    }

    /**
     * Right after lanAuthOK: to a phone it granted remote pairing it proves its relay key
     * (hostOffer, the phone's hostChallenge, hostProof). A phone that answers anything else no
     * longer holds the pairing; the connection is dropped and the next one goes without.
     */
    void proveHost(InputStream in, OutputStream out, String receiver) throws IOException {
        if (!granted.contains(receiver)) return;
        byte[] key = computer.relayKey();
        Map<String, Object> identity = identity();
        Object room = identity.get("remoteHostId");
        frame(out, Json.of("type", "hostOffer", "v", 2, "room", room, "publicKey", identity.get("remotePublicKey")));
        Map<String, Object> challenge = Json.object(new String(ComputerStandIn.readFrame(in), StandardCharsets.UTF_8));
        if (!"hostChallenge".equals(challenge.get("type")) || !(challenge.get("nonce") instanceof String)) {
            granted.remove(receiver);
            throw new IOException("phone holds no remote pairing any more");
        }
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, signingKey(key));
        byte[] transcript = utf("OpenDisplay.LANHost.v2\n" + room + "\n" + challenge.get("nonce"));
        signer.update(transcript, 0, transcript.length);
        frame(out, Json.of("type", "hostProof", "v", 2, "room", room, "nonce", challenge.get("nonce"),
            "proof", b64(signer.generateSignature())));
        computer.print("proved its remote key on the LAN (hostProof)");
    }

    private static void frame(OutputStream out, Map<String, Object> message) throws IOException {
        byte[] body = Json.write(message).getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.write(ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array());
            out.flush();
        }
    }

    /** libsodium's crypto_box_seal: an ephemeral X25519 key, then crypto_box to the recipient. */
    public static byte[] seal(byte[] message, byte[] recipient) {
        X25519PrivateKeyParameters ephemeral = new X25519PrivateKeyParameters(new java.security.SecureRandom());
        byte[] epk = ephemeral.generatePublicKey().getEncoded(), shared = new byte[32];
        ephemeral.generateSecret(new X25519PublicKeyParameters(recipient, 0), shared, 0);
        // The box key is HSalsa20 of the shared secret; the nonce BLAKE2b-192 of both public keys.
        byte[] boxKey = hsalsa20(shared), nonce = new byte[24];
        Blake2bDigest digest = new Blake2bDigest(192);
        digest.update(epk, 0, 32);
        digest.update(recipient, 0, 32);
        digest.doFinal(nonce, 0);
        // XSalsa20-Poly1305: the first 32 key stream bytes key Poly1305, the rest encrypt.
        XSalsa20Engine stream = new XSalsa20Engine();
        stream.init(true, new ParametersWithIV(new KeyParameter(boxKey), nonce));
        byte[] macKey = new byte[32], cipher = new byte[message.length], tag = new byte[16];
        stream.processBytes(new byte[32], 0, 32, macKey, 0);
        stream.processBytes(message, 0, message.length, cipher, 0);
        Poly1305 mac = new Poly1305();
        mac.init(new KeyParameter(macKey));
        mac.update(cipher, 0, cipher.length);
        mac.doFinal(tag, 0);
        return ByteBuffer.allocate(48 + cipher.length).put(epk).put(tag).put(cipher).array();
    }

    /** HSalsa20 of a key with a zero input, from the Salsa20 core without its final addition. */
    private static byte[] hsalsa20(byte[] key) {
        int[] state = new int[16], out = new int[16];
        int[] sigma = {0x61707865, 0x3320646e, 0x79622d32, 0x6b206574};
        ByteBuffer words = ByteBuffer.wrap(key).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        state[0] = sigma[0];
        state[5] = sigma[1];
        state[10] = sigma[2];
        state[15] = sigma[3];
        for (int i = 0; i < 4; i++) {
            state[1 + i] = words.getInt(4 * i);
            state[11 + i] = words.getInt(16 + 4 * i);
        }
        Salsa20Engine.salsaCore(20, state, out);
        ByteBuffer result = ByteBuffer.allocate(32).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i : new int[] {0, 5, 10, 15, 6, 7, 8, 9}) result.putInt(out[i] - state[i]);
        return result.array();
    }

    private static Ed25519PrivateKeyParameters signingKey(byte[] seed) {
        return new Ed25519PrivateKeyParameters(seed, 0);
    }

    private static boolean verify(byte[] pub, byte[] signature, byte[] message) {
        if (signature.length != 64) return false;
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(false, new Ed25519PublicKeyParameters(pub, 0));
        signer.update(message, 0, message.length);
        return signer.verifySignature(signature);
    }

    /** Fields each with a 4-byte big-endian length, as RemotePairingAttempt and LANRemoteBinding join them. */
    private static byte[] fields(byte[]... values) {
        int length = 0;
        for (byte[] value : values) length += 4 + value.length;
        ByteBuffer out = ByteBuffer.allocate(length);
        for (byte[] value : values) out.putInt(value.length).put(value);
        return out.array();
    }

    private static byte[] hmac(byte[] key, byte[]... values) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(fields(values));
        } catch (Exception impossible) {
            throw new IOException(impossible);
        }
    }

    private static byte[] sha256(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    private static byte[] utf(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static String b64(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    private static byte[] decode(Object value) {
        try {
            return Base64.getDecoder().decode((String) value);
        } catch (RuntimeException malformed) {
            return new byte[0];
        }
    }

    static byte[] keyedHash(byte[] key, String label) {
        Blake2bDigest digest = new Blake2bDigest(key, 32, null, null);
        byte[] value = label.getBytes(StandardCharsets.UTF_8), out = new byte[32];
        digest.update(value, 0, value.length);
        digest.doFinal(out, 0);
        return out;
    }

    static byte[] random(int length) {
        byte[] value = new byte[length];
        new java.security.SecureRandom().nextBytes(value);
        return value;
    }

    private static void closeQuietly(Socket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
            // Closing is best effort.
        }
    }

    /**
     * One end-to-end encrypted connection through the relay, seen as a Socket: TLS to the relay,
     * the join line for the room (hex SHA-256 of the key), then records of a 4-byte length and one
     * secretstream ciphertext of at most 65536 plaintext bytes.
     */
    static final class RelayLink extends Socket {
        private final SSLSocket tls;
        private final NativeSodium.Stream push;
        private final byte[] key;
        private NativeSodium.Stream pull;
        private DataInputStream records;
        private byte[] current = new byte[0];
        private int offset;

        private RelayLink(SSLSocket tls, byte[] key) {
            this.tls = tls;
            this.key = key;
            push = NativeSodium.push(key);
        }

        /** Joins the key's room; the phone may come much later. */
        static RelayLink join(String host, int port, byte[] key) throws IOException {
            Socket plain = new Socket();
            plain.connect(new InetSocketAddress(host, port), 5_000);
            SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain, host, port, true);
            tls.startHandshake();
            RelayLink link = new RelayLink(tls, key);
            StringBuilder room = new StringBuilder();
            try {
                for (byte b : MessageDigest.getInstance("SHA-256").digest(key)) room.append(String.format("%02x", b & 0xff));
            } catch (Exception impossible) {
                throw new IOException(impossible);
            }
            OutputStream out = tls.getOutputStream();
            out.write(("{\"v\":1,\"room\":\"" + room + "\"}\n").getBytes(StandardCharsets.UTF_8));
            out.write(link.push.header());
            out.flush();
            return link;
        }

        /** Waits for the phone: its header, then its first record must carry ours back. */
        void authenticate() throws IOException {
            records = new DataInputStream(tls.getInputStream());
            byte[] peer = new byte[24];
            records.readFully(peer);
            byte[] own = push.header();
            if (Arrays.equals(peer, own)) throw new IOException("relay reflected the connection");
            pull = NativeSodium.pull(key, peer);
            writeRecord(peer, 0, peer.length);
            tls.getOutputStream().flush();
            byte[] proof = readRecord();
            if (proof == null || !MessageDigest.isEqual(proof, own)) throw new IOException("phone did not prove the key");
        }

        private byte[] readRecord() throws IOException {
            int length;
            try {
                length = records.readInt();
            } catch (java.io.EOFException end) {
                return null;
            }
            if (length < 17 || length > 65536 + 17) throw new IOException("bad relay record");
            byte[] cipher = new byte[length];
            records.readFully(cipher);
            try {
                return pull.decrypt(cipher);
            } catch (RuntimeException rejected) {
                throw new IOException("relay record rejected", rejected);
            }
        }

        private void writeRecord(byte[] data, int start, int count) throws IOException {
            byte[] cipher;
            try {
                cipher = push.encrypt(Arrays.copyOfRange(data, start, start + count));
            } catch (RuntimeException closed) {
                throw new IOException("relay closed", closed);
            }
            tls.getOutputStream().write(ByteBuffer.allocate(4 + cipher.length).putInt(cipher.length).put(cipher).array());
        }

        private final InputStream input = new InputStream() {
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override public int read(byte[] buffer, int start, int count) throws IOException {
                if (count == 0) return 0;
                while (offset == current.length) {
                    byte[] next = readRecord();
                    if (next == null) return -1;
                    current = next;
                    offset = 0;
                }
                int copied = Math.min(count, current.length - offset);
                System.arraycopy(current, offset, buffer, start, copied);
                offset += copied;
                return copied;
            }
        };

        private final OutputStream output = new OutputStream() {
            @Override public void write(int value) throws IOException {
                write(new byte[] {(byte) value}, 0, 1);
            }

            @Override public synchronized void write(byte[] buffer, int start, int count) throws IOException {
                for (int done = 0; done < count; done += 65536) writeRecord(buffer, start + done, Math.min(65536, count - done));
            }

            @Override public void flush() throws IOException {
                tls.getOutputStream().flush();
            }
        };

        @Override public InputStream getInputStream() { return input; }

        @Override public OutputStream getOutputStream() { return output; }

        @Override public void setSoTimeout(int timeout) throws SocketException { tls.setSoTimeout(timeout); }

        @Override public synchronized void close() throws IOException {
            try {
                tls.close();
            } finally {
                push.close();
                if (pull != null) pull.close();
            }
        }
    }
}
