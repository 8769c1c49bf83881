package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import relay.RelayServer;

/** J27: the rules the relay path rests on, with the computer's side played here over the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RelayConnectionRulesTest {
    private RelayServer relay;
    private byte[] key;
    private RelayInvitation invitation;

    @Before
    public void start() throws Exception {
        // Where it listens is read back through port() and signalingPort().
        relay = new RelayServer(0, 0);
        key = NativeSodium.random(32);
        // Both sides build their connections from this one invitation, so they meet in the same
        // room; rawPeer names invitation.room itself.
        invitation = RelayInvitation.derived("127.0.0.1", relay.port(), key);
    }

    @After
    public void stop() {
        relay.close();
    }

    @Test
    public void invitationsAndPeersWithoutTheKeyAreRefused() throws Exception {
        // Each of these is wrapped like a real invitation by assertRefused, so only the field
        // checks can reject it: port 0, an extra room field, and a host with an empty label.
        assertRefused("{\"v\":1,\"host\":\"127.0.0.1\",\"port\":0,\"key\":\"" + b64(key) + "\"}");
        assertRefused("{\"v\":1,\"host\":\"127.0.0.1\",\"port\":9443,\"key\":\"" + b64(key) + "\",\"room\":\"x\"}");
        assertRefused("{\"v\":1,\"host\":\"relay..example\",\"port\":9443,\"key\":\"" + b64(key) + "\"}");
        // A peer that joins the room without the invitation key never gets an open channel.
        FutureTask<SecureRelayConnection> phone = background(() -> SecureRelayConnection.connect(invitation, null, null));
        // The peer's key is a different random one, so the phone cannot open the first record it
        // sends.
        rawPeer(NativeSodium.random(32));
        assertFails(phone, "Relay record rejected");
    }

    @Test
    public void aTamperedRecordEndsTheChannel() throws Exception {
        FutureTask<SecureRelayConnection> phone = background(() -> SecureRelayConnection.connect(invitation, null, null));
        // This peer holds the invitation key, so its records are valid until one is altered.
        Object[] peer = rawPeer(key);
        NativeSodium.Stream push = (NativeSodium.Stream) peer[1];
        OutputStream out = ((SSLSocket) peer[0]).getOutputStream();
        record(out, push.encrypt("good".getBytes(StandardCharsets.UTF_8)));
        byte[] bad = push.encrypt("evil".getBytes(StandardCharsets.UTF_8));
        // Flips the lowest bit of the fourth ciphertext byte, so this record's authentication
        // fails.
        bad[3] ^= 1;
        record(out, bad);
        InputStream input = phone.get(10, TimeUnit.SECONDS).getInputStream();
        byte[] good = new byte[4];
        // The first read returns exactly the 4 bytes of the good record; the next reaches the
        // tampered record and throws.
        assertEquals(4, input.read(good));
        assertEquals("good", new String(good, StandardCharsets.UTF_8));
        try {
            input.read(good);
            fail("tampered record accepted");
        } catch (IOException expected) {
            assertEquals("Relay record rejected", expected.getMessage());
        }
    }

    @Test
    public void signalingFromTheWrongRoleOrAStaleTranscriptIsRefused() throws Exception {
        // The first hello comes from the wrong role. The second has the right role but a receiver
        // set to a fresh random value rather than the phone's nonce. send fills only absent
        // fields, so these explicit values are what gets sent.
        for (Map<String, String> hello : new Map[] {
                P2PProtocol.fields("kind", "hello", "v", "1", "role", "ipad"),
                P2PProtocol.fields("kind", "hello", "v", "1", "role", "mac", "receiver", nonce())}) {
            FutureTask<P2PRemoteConnection> phone = background(() -> P2PRemoteConnection.connect(invitation, null,
                    new P2PRemoteConnection.Config(relay.signalingPort(), null)));
            Computer computer = new Computer();
            computer.send(hello);
            assertFails(phone, hello.get("role").equals("ipad") ? "Wrong signaling role" : "Stale signaling receiver");
            // Both computer connections are closed, so the next round starts with a new pair.
            computer.media.close();
            computer.signal.close();
        }
    }

    @Test
    public void withTheDirectPathUnavailableTheSessionStaysOnTheRelay() throws Exception {
        FutureTask<P2PRemoteConnection> phone = background(() -> P2PRemoteConnection.connect(invitation, null,
                new P2PRemoteConnection.Config(relay.signalingPort(), null)));
        Computer computer = new Computer();
        // The exchange runs: the computer's hello, the phone's hello (until records its nonce as
        // receiver), helloAck, the phone's unavailable report, the computer's select of relay, and
        // the phone's ack naming the path.
        computer.send(P2PProtocol.fields("kind", "hello"));
        computer.until("hello");
        computer.send(P2PProtocol.fields("kind", "helloAck"));
        // The phone's xhp2p stand-in makes no peer, so it reports the direct path unavailable.
        computer.until("unavailable");
        computer.send(P2PProtocol.fields("kind", "select", "path", "relay"));
        P2PRemoteConnection connection = phone.get(10, TimeUnit.SECONDS);
        assertEquals("relay", computer.until("ack").get("path"));
        // The user-facing description of the relay route.
        assertEquals("中继连接 · 已加密", connection.pathDescription());
        // Bytes cross in both directions over the chosen route: three from the phone, two from the
        // computer, each checked by its last byte.
        connection.getOutputStream().write(new byte[] {1, 2, 3});
        computer.media.getOutputStream().write(new byte[] {4, 5});
        computer.media.getOutputStream().flush();
        byte[] read = new byte[3];
        new DataInputStream(computer.media.getInputStream()).readFully(read);
        assertEquals(3, read[2]);
        new DataInputStream(connection.getInputStream()).readFully(read, 0, 2);
        assertEquals(5, read[1]);
        connection.close();

        // A peer that never authenticates signaling is a legacy computer: its media is the session.
        phone = background(() -> P2PRemoteConnection.connect(invitation, null,
                new P2PRemoteConnection.Config(relay.signalingPort(), null)));
        // Called on the test thread; only a media connection is made and no signaling, which the
        // phone treats as a computer without signaling.
        SecureRelayConnection legacy = SecureRelayConnection.connect(invitation, null, null);
        legacy.getOutputStream().write(new byte[] {7});
        legacy.getOutputStream().flush();
        connection = phone.get(10, TimeUnit.SECONDS);
        assertEquals(7, connection.getInputStream().read());
        assertEquals("relay", connection.selectedRoute());
        connection.close();
        legacy.close();
    }

    /** The computer's side of one session: media and signaling through the relay stand-in. */
    private final class Computer {
        /**
         * Media uses the invitation as it is. Signaling goes to the signaling port under a key
         * derived from the invitation key by a keyed hash over a fixed label.
         */
        final SecureRelayConnection media = SecureRelayConnection.connect(invitation, null, null);
        final SecureRelayConnection signal = SecureRelayConnection.connect(RelayInvitation.derived("127.0.0.1",
                relay.signalingPort(), NativeSodium.keyedHash(key, P2PProtocol.utf("OpenDisplay.P2P.Signaling.v1"))), null, null);
        /**
         * Sent as sender in every message and, in a hello, also as the nonce.
         */
        final String own = nonce();
        /**
         * The phone's hello nonce, null until until sees it; after that, each message sent carries
         * it as receiver.
         */
        String phone;

        Computer() throws Exception {
        }

        void send(Map<String, String> fields) throws IOException {
            // Each default is set only if absent, so a caller can override any field.
            fields.putIfAbsent("v", "1");
            fields.putIfAbsent("role", "mac");
            fields.putIfAbsent("sender", own);
            if (fields.get("kind").equals("hello")) fields.putIfAbsent("nonce", own);
            if (phone != null) fields.putIfAbsent("receiver", phone);
            signal.getOutputStream().write(P2PProtocol.signalFrame(fields));
            signal.getOutputStream().flush();
        }

        /** Reads the phone's signals until one of this kind. */
        Map<String, String> until(String kind) throws IOException {
            DataInputStream input = new DataInputStream(signal.getInputStream());
            while (true) {
                // Each signal is a 4-byte big-endian length followed by that many body bytes.
                // Kinds other than the one asked for are skipped, still letting a hello set phone.
                byte[] body = new byte[input.readInt()];
                input.readFully(body);
                Map<String, String> fields = P2PProtocol.parseSignal(body);
                if (fields.get("kind").equals("hello")) phone = fields.get("nonce");
                if (fields.get("kind").equals(kind)) return fields;
            }
        }
    }

    /** The computer's end of SecureRelayConnection written out by hand: {socket, push stream}. */
    private Object[] rawPeer(byte[] peerKey) throws Exception {
        // Opens TLS to the relay with the default factory, then joins the room with one JSON line
        // ending in a newline.
        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("127.0.0.1", relay.port());
        OutputStream out = socket.getOutputStream();
        NativeSodium.Stream push = NativeSodium.push(peerKey);
        out.write(("{\"v\":1,\"room\":\"" + invitation.room + "\"}\n").getBytes(StandardCharsets.UTF_8));
        out.write(push.header());
        byte[] phoneHeader = new byte[24];
        new DataInputStream(socket.getInputStream()).readFully(phoneHeader);
        // Reads the phone's 24-byte header and returns it as the first record, encrypted under
        // peerKey; with the wrong key the phone rejects this record.
        record(out, push.encrypt(phoneHeader));
        return new Object[] {socket, push};
    }

    private static void record(OutputStream out, byte[] cipher) throws IOException {
        // A 4-byte big-endian length comes before the ciphertext: a 20-byte cipher goes out as 24
        // bytes starting 00 00 00 14.
        out.write(ByteBuffer.allocate(4 + cipher.length).putInt(cipher.length).put(cipher).array());
        out.flush();
    }

    /**
     * Whatever the task throws comes back from get wrapped in an ExecutionException.
     */
    private static <T> FutureTask<T> background(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        new Thread(future).start();
        return future;
    }

    /**
     * Waits up to 10 s; a connect that succeeds fails the test, and the cause's message has to
     * match exactly. A timeout's TimeoutException is not caught.
     */
    private static void assertFails(FutureTask<?> task, String message) throws Exception {
        try {
            task.get(10, TimeUnit.SECONDS);
            fail("connected");
        } catch (ExecutionException expected) {
            assertEquals(message, expected.getCause().getMessage());
        }
    }

    /**
     * Wraps the JSON as "OD1." followed by unpadded URL-safe Base64, so only the parser's checks
     * on the fields can refuse it.
     */
    private static void assertRefused(String json) {
        try {
            RelayInvitation.parse("OD1." + Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            fail("accepted " + json);
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("Invalid remote invitation"));
        }
    }

    /**
     * Standard Base64 with padding and no line breaks, as the key field of the invitation JSON is
     * written.
     */
    private static String b64(byte[] value) {
        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    /**
     * 32 random bytes give a 44-character string.
     */
    private static String nonce() {
        return b64(NativeSodium.random(32));
    }
}
