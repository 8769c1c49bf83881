package com.calvanex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import account.AccountServer;

/** J7: the warning thresholds, and metering that ends when the signed-in account changes. */
@RunWith(RobolectricTestRunner.class)
public class RelayQuotaRulesTest {
    /**
     * Decimal megabytes, so 5 MB is 5,000,000 bytes.
     */
    private static final long MB = 1_000_000L;
    /**
     * Read when the test object is built, before the test sets any of them.
     */
    private final String[] saved = {System.getProperty("display.account.url"),
            System.getProperty("display.relay.metering.host"), System.getProperty("display.relay.metering.port")};
    private AccountServer server;

    @After
    public void restore() {
        if (server != null) server.stop();
        String[] names = {"display.account.url", "display.relay.metering.host", "display.relay.metering.port"};
        for (int i = 0; i < names.length; i++) {
            // A property that was unset is cleared again; System.setProperty throws on a null
            // value.
            if (saved[i] == null) System.clearProperty(names[i]);
            else System.setProperty(names[i], saved[i]);
        }
    }

    @Test
    public void warningsComeAtEachLevelCrossedAndAtZero() throws Exception {
        // The arguments are the earlier balance, then the new one; dropping from 600 MB to 450 MB
        // crosses the 500 MB level.
        assertEquals(500, RelayQuotaNotice.crossedLevel(600 * MB, 450 * MB));
        assertEquals(200, RelayQuotaNotice.crossedLevel(450 * MB, 150 * MB));
        // Falling past several levels warns of the lowest.
        assertEquals(5, RelayQuotaNotice.crossedLevel(25 * MB, 4 * MB));
        assertEquals(0, RelayQuotaNotice.crossedLevel(3 * MB, 0));
        // An earlier balance of -1 still warns when the new balance is zero.
        assertEquals(0, RelayQuotaNotice.crossedLevel(-1, 0));
        // A first balance, or one that stays, is no news.
        assertEquals(-1, RelayQuotaNotice.crossedLevel(-1, 4 * MB));
        assertEquals(-1, RelayQuotaNotice.crossedLevel(4 * MB, 4 * MB));
        assertEquals(-1, RelayQuotaNotice.crossedLevel(4 * MB, 6 * MB));
        // With metering unavailable the balance is -1 whatever balance_bytes says, and a negative
        // balance reads as 0.
        assertEquals(-1, RelayQuotaNotice.balance(new JSONObject().put("metering_available", false).put("balance_bytes", 5)));
        assertEquals(0, RelayQuotaNotice.balance(new JSONObject().put("metering_available", true).put("balance_bytes", -5)));
    }

    @Test
    public void meteringEndsWhenTheAccountChanges() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        server = new AccountServer(0, new PrintStream(printed, true, "UTF-8"));
        System.setProperty("display.account.url", server.url());
        ProductAccount account = ProductAccount.get(RuntimeEnvironment.getApplication());
        ProductAccount.Challenge challenge = account.requestCode("meter@example.com");
        // The code is the six digits after the address in the printed line.
        Matcher code = Pattern.compile("code for meter@example.com: ([0-9]{6})").matcher(printed.toString("UTF-8"));
        assertTrue(code.find());
        account.login("meter@example.com", challenge, code.group(1));
        // The metering endpoint: a TLS listener with the run's certificate.
        try (ServerSocket endpoint = tls.StandInTls.context().getServerSocketFactory()
                .createServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            System.setProperty("display.relay.metering.host", "127.0.0.1");
            System.setProperty("display.relay.metering.port", String.valueOf(endpoint.getLocalPort()));
            byte[] key = NativeSodium.random(32);
            // Only an invitation naming the endpoint itself is metered.
            assertNull(RelayMetering.create(RelayInvitation.derived("127.0.0.1", endpoint.getLocalPort() + 1, key), account));
            RelayMetering metering = RelayMetering.create(RelayInvitation.derived("127.0.0.1", endpoint.getLocalPort(), key), account);
            assertNotNull(metering);
            // After confirmRelay the metering side connects to the endpoint, and accept waits up
            // to 10 s for it.
            metering.confirmRelay();
            endpoint.setSoTimeout(10_000);
            try (Socket billing = endpoint.accept()) {
                billing.setSoTimeout(10_000);
                StringBuilder line = new StringBuilder();
                // Reads one request line byte by byte, up to the newline.
                for (int value; (value = billing.getInputStream().read()) != '\n'; ) line.append((char) value);
                JSONObject request = new JSONObject(line.toString());
                assertEquals("billing", request.getString("role"));
                assertEquals(metering.connection, request.getString("billing_connection"));
                billing.getOutputStream().write("METERING\n".getBytes(StandardCharsets.UTF_8));
                billing.getOutputStream().flush();
                // After logout, reading -1 (end of stream) shows the metering side closed its
                // connection; the 10 s timeout limits the wait.
                account.logout();
                assertEquals(-1, billing.getInputStream().read());
            }
        }
    }
}
