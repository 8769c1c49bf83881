package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import keystore.AndroidKeyStoreStandIn;

/**
 * J10 rules of LANCredentialStore, the credential store ReceiverServer hands the LAN handshake: a
 * computer is let in only while it is the one chosen, a first use only with the app in front, and
 * choosing no computer ends the admission.
 */
@RunWith(RobolectricTestRunner.class)
public class LANCredentialRulesTest {
    private final RecordingListener events = new RecordingListener();
    private ReceiverServer server;

    @Before public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        TestComputer.useFreePort();
        server = new ReceiverServer(RuntimeEnvironment.getApplication(), events);
    }

    @After public void stop() {
        server.close();
        TestComputer.clearPort();
    }

    @Test public void chosenComputerOnlyFirstUseInFrontAndNotAfterDisconnect() throws Exception {
        events.await("status 准备接收.*");
        server.resumeForeground();
        try (TestComputer computer = new TestComputer()) {
            server.importUnifiedPairing(UnifiedPairing.parse(computer.pairingCode(), System.currentTimeMillis()));
            assertFalse("scanned but not chosen", computer.connect());

            server.connectLocalHost(computer.host);
            server.pauseForBackground();
            assertFalse("first use in the background", computer.connect());

            server.resumeForeground();
            assertTrue(computer.connect());
            assertEquals(computer.token, computer.phoneToken);
            computer.next(ReceiverServer.HELLO);
            events.await("connected true");
            computer.send("type", ReceiverServer.HELLO, "v", 1);
            events.await("status 已连接「Office PC」 · 局域网");

            server.disconnectByUser();
            events.await("connected false");
            assertFalse("no computer chosen", computer.connect());

            // A pairing already used comes back with its token blanked, also in the background.
            server.connectLocalHost(computer.host);
            server.pauseForBackground();
            assertTrue(computer.connect());
            assertEquals("", computer.phoneToken);
            events.await("connected true");
        }
    }
}
