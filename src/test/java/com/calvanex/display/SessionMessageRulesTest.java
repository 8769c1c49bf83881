/*
 * Checks the receiver's rules for session messages after the handshake. A ReceiverServer runs on a
 * free port, and a TestComputer sends messages and reads the next message of a given type.
 * connect() imports the computer's unified pairing code and completes the connection before each
 * test. A RecordingListener collects the server's events as text lines that the tests await by
 * regular expression.
 */
package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import keystore.AndroidKeyStoreStandIn;

/**
 * Rules of the session messages after the handshake (README "The computer side"): what the
 * phone sends first, what it takes from the computer and what it refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionMessageRulesTest {
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";
    /**
     * Server events as text, such as "connected true" or "windowList " followed by JSON, matched
     * by await.
     */
    private final RecordingListener events = new RecordingListener();
    private final TestComputer computer = new TestComputer();
    private ReceiverServer server;

    @Before public void connect() throws Exception {
        AndroidKeyStoreStandIn.install();
        TestComputer.useFreePort();
        server = new ReceiverServer(RuntimeEnvironment.getApplication(), events);
        // The ready status must arrive before the server is foregrounded and given the pairing.
        events.await("status 准备接收.*");
        server.resumeForeground();
        // The code is parsed at the current time, then the computer's local host is dialed; the
        // computer's connect and the "connected true" event must both succeed before any test
        // runs.
        server.importUnifiedPairing(UnifiedPairing.parse(computer.pairingCode(), System.currentTimeMillis()));
        server.connectLocalHost(computer.host);
        assertTrue(computer.connect());
        events.await("connected true");
    }

    @After public void close() throws Exception {
        // The computer closes first, then the server, then the chosen port is released for the
        // next test.
        computer.close();
        server.close();
        TestComputer.clearPort();
    }

    @Test public void helloFirstThenKeyframePingAnsweredInputOnlyWhenGranted() throws Exception {
        // Hello must be the computer's first message, naming the same receiver as the LAN pairing;
        // a keyframe follows it.
        JSONObject hello = computer.next(ReceiverServer.HELLO);
        assertEquals(server.lanPairingReceiver(), hello.getString("receiver"));
        computer.next(ReceiverServer.KEYFRAME);
        // The ping's t value, 42, must come back unchanged in the pong.
        computer.send("type", ReceiverServer.PING, "t", 42);
        assertEquals(42, computer.next(ReceiverServer.PONG).getInt("t"));

        long session = server.inputSession();
        // Text is refused until the computer's capabilities grant input.
        assertFalse("input before the computer grants it", server.textForSession("hi", session, false));
        computer.send("type", ReceiverServer.CAPABILITIES, "input", true, "tools", true, "mouse", true, "mouseVersion", "Windows");
        events.await("capabilities true true");
        // Mouse input needs mouseVersion "Mac"; "Windows" leaves it off until the later
        // capabilities message.
        assertFalse("mouse needs version Mac", server.hasMouseInput());
        assertTrue(server.textForSession("hi", session, true));
        JSONObject text = computer.next(ReceiverServer.TEXT);
        assertEquals("hi", text.getString("text"));
        assertTrue(text.getBoolean("enter"));
        assertFalse("another session's keyboard", server.textForSession("hi", session + 1, false));
        // 4096 characters is the longest text accepted; 4097 is refused.
        assertFalse("text over 4096 characters", server.textForSession("x".repeat(4097), session, false));
        assertTrue(server.textForSession("x".repeat(4096), session, false));
        computer.send("type", ReceiverServer.CAPABILITIES, "input", true, "tools", true, "mouse", true, "mouseVersion", "Mac");
        events.await("capabilities true true");
        assertTrue(server.hasMouseInput());
    }

    @Test public void windowListOnlyUnderItsTokenWithValidItems() throws Exception {
        computer.send("type", ReceiverServer.CAPABILITIES, "input", true, "tools", true,
                "windowVersion", 2, "windowSupported", true, "windowChallenge", "c1");
        events.await("capabilities true true");
        server.requestWindowList("in");
        // The window-list request carries a token, and a list is taken only when it echoes that
        // token.
        String token = computer.next(ReceiverServer.WINDOW_LIST).getString("token");
        // The second item's id is not a UUID, so the accepted list must keep only "Mail".
        JSONArray items = new JSONArray().put(DualLanPeers.json("id", UUID.randomUUID().toString(), "title", "Mail", "app", "Outlook"))
                .put(DualLanPeers.json("id", "not-a-window", "title", "Bad", "app", "Bad"));
        // This list carries a random token and must be ignored; otherwise the awaited event would
        // carry its listID instead of listId.
        computer.send("type", ReceiverServer.WINDOW_LIST, "token", UUID.randomUUID().toString(), "direction", "in",
                "listID", UUID.randomUUID().toString(), "items", items);
        String listId = UUID.randomUUID().toString();
        computer.send("type", ReceiverServer.WINDOW_LIST, "token", token, "direction", "in", "listID", listId, "items", items);
        JSONObject list = new JSONObject(events.await("windowList .*").substring("windowList ".length()));
        assertEquals(listId, list.getString("listID"));
        assertEquals(1, list.getJSONArray("items").length());
        assertEquals("Mail", list.getJSONArray("items").getJSONObject(0).getString("title"));
    }

    @Test public void audioErrorAcknowledgementBlocksAndShowsTheComputersMessage() throws Exception {
        computer.send("type", ReceiverServer.HELLO, "v", 1);
        computer.send("type", ReceiverServer.CAPABILITIES, "audio", true, "speaker", true, "microphone", true,
                "microphoneReady", true);
        // The capabilities hold neither input nor tools, so both flags in the event are false.
        events.await("capabilities false false");
        server.setSpeakerEnabled(true);
        // Skips audio messages until one asks for the speaker, which setSpeakerEnabled(true) leads
        // to.
        JSONObject request = computer.next(ReceiverServer.AUDIO);
        while (!request.getBoolean("speaker")) request = computer.next(ReceiverServer.AUDIO);
        // The error acknowledgement must pause audio, and its message must reach the listener
        // unchanged.
        computer.send("type", ReceiverServer.AUDIO_ACK, "speaker", false, "microphone", false, "status", "error",
                "message", "电脑音频驱动异常");
        events.await("audioError 电脑音频驱动异常");
        assertTrue(server.audioState().paused);
    }

    @Test public void secureLoginImageOnlyUnderThePairedLoginKey() throws Exception {
        computer.send("type", ReceiverServer.SECURE_LOGIN, "hostId", computer.loginHost, "image", seal(new byte[32]));
        computer.send("type", ReceiverServer.SECURE_LOGIN, "hostId", computer.loginHost, "image", seal(computer.loginKey));
        events.await("secureLogin true");
        assertTrue(server.isSecureLogin());
        // An empty image must end the secure login.
        computer.send("type", ReceiverServer.SECURE_LOGIN, "hostId", computer.loginHost, "image", "");
        events.await("secureLogin false");
        assertFalse(server.isSecureLogin());
    }

    /**
     * Seals with AES-GCM: a 128-bit tag and computer.loginHost as associated data. The frame is
     * the 12-byte nonce followed by ciphertext and tag, in standard base64 without line breaks.
     */
    private String seal(byte[] key) throws Exception {
        byte[] iv = new byte[12];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(computer.loginHost.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(Base64.decode(PNG, Base64.DEFAULT));
        // The frame's first 12 bytes stay zero, which equals the iv used above, so only the
        // ciphertext is copied in.
        byte[] framed = new byte[12 + sealed.length];
        System.arraycopy(sealed, 0, framed, 12, sealed.length);
        return Base64.encodeToString(framed, Base64.NO_WRAP);
    }
}
