/*
 * Checks the two rules IP pairing keeps. LANIPPairing.address must take the listed private dotted
 * IPv4 addresses and refuse the other listed forms. A grant must be accepted only when its
 * signature verifies and its key matches the key first pinned for that host. The test itself
 * listens on TCP 9001 at the phone's LAN address. For each pairing request it answers on a daemon
 * thread with a grant built by LanSide.grant, which an edit function may change.
 */
package com.calvanex.display;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import computer.ComputerStandIn;
import computer.LanSide;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.UnaryOperator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules J9 rests on, through the app: only a private IPv4 address is dialled, and a grant
 * counts only with a valid signature by the key first seen for its computer. Here the test plays
 * the Mac, at this side's address in the run's LAN.
 */
@RunWith(RobolectricTestRunner.class)
public class LanIpPairingRulesTest {
    private AppDriver app;
    private LanNamespace lan;
    private ServerSocket mac;

    @Before public void start() throws Exception {
        StandIns.start();
        lan = LanNamespace.get();
        app = new AppDriver().start();
        lan.joinPhone();
        app.welcome("Cancel");
    }

    @After public void stop() throws Exception {
        if (mac != null) mac.close();
        SessionOwner.removeTask(RuntimeEnvironment.getApplication());
    }

    private void request(String address) throws Exception {
        app.tap("添加电脑");
        app.tap("输入Mac局域网IP");
        app.type(address);
        app.tap("请求配对");
    }

    @Test public void onlyPrivateIPv4AddressesAreDialled() throws Exception {
        for (String accepted : new String[] { "10.0.0.1", "172.16.0.1", "172.31.255.254", "192.168.1.10" }) {
            LANIPPairing.address(accepted);
        }
        // The refused cases are a public address, loopback, the values just outside 172.16–172.31
        // and 192.168, a leading-zero octet, three octets, an octet over 255 and IPv6.
        for (String refused : new String[] { "8.8.8.8", "127.0.0.1", "172.15.0.1", "172.32.0.1", "192.169.0.1", "010.0.0.1",
                "10.0.0", "10.0.0.256", "::1" }) {
            try {
                LANIPPairing.address(refused);
                // fail(refused) throws an AssertionError, which catching Exception does not take,
                // so an accepted address fails the test and names that address.
                fail(refused);
            } catch (Exception expected) {
                // Refused.
            }
        }
        // Through the UI, a public address must bring the invalid LAN IPv4 message within 2 s.
        request("8.8.8.8");
        assertTrue(app.waitForText("请输入有效的局域网 IPv4 地址。", 2));
    }

    /**
     * Answers the next request with this key's grant for the Mac, changed by edit; the phone dials
     * TCP 9001 at this side's address, where the test listens.
     */
    private void answerNext(ComputerStandIn computer, byte[] seed, UnaryOperator<JSONObject> edit) {
        // Takes one accept per call. The thread reads a 4-byte big-endian length and then that
        // many request bytes. It builds the grant from the computer's host id, the seed and its
        // pairing code, and writes the edited grant back with the same framing. Errors are only
        // printed, so a failed answer shows up as a timeout in the app.
        Thread answer = new Thread(() -> {
            try (Socket phone = mac.accept()) {
                DataInputStream in = new DataInputStream(phone.getInputStream());
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                JSONObject grant = new JSONObject(new String(LanSide.grant(new String(request, StandardCharsets.UTF_8),
                        computer.hostId(), seed, computer.pairingCode()), StandardCharsets.UTF_8));
                byte[] reply = edit.apply(grant).toString().getBytes(StandardCharsets.UTF_8);
                DataOutputStream out = new DataOutputStream(phone.getOutputStream());
                out.writeInt(reply.length);
                out.write(reply);
            } catch (Exception error) {
                System.out.println("[test mac] " + error);
            }
        }, "test-mac");
        // The thread is a daemon, so an accept that is never answered cannot keep the JVM alive.
        answer.setDaemon(true);
        answer.start();
    }

    @Test public void aBadSignatureOrAChangedKeyIsRefused() throws Exception {
        mac = new ServerSocket();
        // The socket binds port 9001 at the phone's address, which is the address typed into the
        // app below.
        mac.bind(new InetSocketAddress(InetAddress.getByName(lan.phone()), 9001));
        ComputerStandIn computer = new ComputerStandIn(lan.phone(), 1, "规则Mac", "macos", null, null);
        // Two distinct 32-byte seeds, all ones and all twos, give two different signing keys for
        // the same host.
        byte[] first = new byte[32], second = new byte[32];
        Arrays.fill(first, (byte) 1);
        Arrays.fill(second, (byte) 2);
        answerNext(computer, first, grant -> {
            // Flipping the low bit of the signature's first byte makes it fail verification, which
            // the app must report as IP-8.
            byte[] signature = android.util.Base64.decode(grant.optString("signature"), android.util.Base64.NO_WRAP);
            signature[0] ^= 1;
            return put(grant, "signature", android.util.Base64.encodeToString(signature, android.util.Base64.NO_WRAP));
        });
        request(lan.phone());
        assertTrue(app.waitForText("验证失败。IP-8", 10));
        app.tap("知道了");
        // The unedited grant under the first seed is accepted and the Mac appears in the list;
        // this pins the first seed's key for that host.
        answerNext(computer, first, grant -> grant);
        request(lan.phone());
        assertTrue(app.waitForText("规则Mac · ", 10));
        // The same computer with another key: the pin of the first key stands.
        answerNext(computer, second, grant -> grant);
        request(lan.phone());
        assertTrue(app.waitForText("验证失败。IP-7", 10));
    }

    /**
     * Wraps JSONObject.put so the lambdas can use it, turning the checked JSONException into an
     * IllegalStateException.
     */
    private static JSONObject put(JSONObject object, String name, Object value) {
        try {
            return object.put(name, value);
        } catch (org.json.JSONException error) {
            throw new IllegalStateException(error);
        }
    }
}
