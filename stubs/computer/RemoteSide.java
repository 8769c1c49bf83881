/*
 * Stand-in part: the computer program's side of a remote session (see ComputerStandIn). It shows
 * the relay invitation (OD1 code) naming the relay and its own key, and keeps one connection in
 * the invitation's room and one in its signaling room at the relay, so that a phone which joins
 * is met: each connection proves the key as SecureRelayConnection expects (join line, both
 * secretstream headers, each side's first record carries the other's header), the signaling runs
 * hello, helloAck, then select relay once the phone reports its direct path unavailable, and the
 * session then goes on over the media connection as on the LAN, without the LAN handshake.
 *
 * Crypto: the keyed BLAKE2b of the signaling key comes from BouncyCastle. The records are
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

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.crypto.digests.Blake2bDigest;

final class RemoteSide {
    private final ComputerStandIn computer;
    private volatile String host;
    private volatile int port, signalingPort;
    private volatile RelayLink media, signal;
    private Thread worker;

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
