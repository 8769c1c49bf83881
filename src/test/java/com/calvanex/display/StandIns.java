package com.calvanex.display;

import computer.ComputerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-ins the start runs on this machine's loopback, beside the app: the phone's keystore,
 * the account, update and relay servers and the computer; the app's settings point at them.
 */
final class StandIns {
    static account.AccountServer account;
    static update.UpdateServer updates;
    static relay.RelayServer relay;
    static ComputerStandIn computer;
    /** What the account stand-in printed: its e-mail codes. */
    static final ByteArrayOutputStream accountPrinted = new ByteArrayOutputStream();
    private static boolean relayStopped;

    static synchronized void start() throws Exception {
        if (account != null) {
            // A test with an account server of its own (AccountScreen) may have pointed the app there.
            System.setProperty("display.account.url", account.url());
            return;
        }
        keystore.AndroidKeyStoreStandIn.install();
        account = new account.AccountServer(0, new PrintStream(new OutputStream() {
            @Override public void write(int value) {
                System.out.write(value);
                accountPrinted.write(value);
            }
        }, true, "UTF-8"));
        System.setProperty("display.account.url", account.url());
        updates = new update.UpdateServer(0, BuildConfig.VERSION_CODE);
        updates.mode = System.getProperty("update.mode", "newer");
        System.setProperty("display.update.catalog", updates.base() + "catalog");
        System.setProperty("display.update.download", updates.base());
        relay = new relay.RelayServer(0, 0);
        System.setProperty("display.relay.signaling.port", String.valueOf(relay.signalingPort()));
        // The relay is also the metering endpoint, so its invitations are metered for the account.
        System.setProperty("display.relay.metering.host", "127.0.0.1");
        System.setProperty("display.relay.metering.port", String.valueOf(relay.port()));
        relay.setMetering(metering());
        Path state = Paths.get(System.getProperty("computer.state", "target/computer-state.properties"));
        computer = new ComputerStandIn("127.0.0.1", ReceiverServer.port(), System.getProperty("computer.name", "测试电脑"),
                System.getProperty("computer.os", "macos"), state, null);
        computer.relay("127.0.0.1", relay.port(), relay.signalingPort());
        computer.start();
    }

    static LanNamespace lan;
    static LanNamespace.Computer mac;
    static LanNamespace.Computer home;

    /**
     * The start's private LAN (LanNamespace) and, inside it, a Mac at its own address for IP pairing
     * and wake (-Dcomputer.sleep=SECONDS makes it sleep that long into each session), and a second
     * computer beside it for cowork.
     */
    static synchronized void startLan() throws Exception {
        if (lan != null) return;
        lan = LanNamespace.get();
        Path state = Paths.get(System.getProperty("computer.state", "target/computer-state.properties")).toAbsolutePath();
        mac = lan.start(1, "mac", "name=测试Mac", "os=macos", "state=" + state.resolveSibling("mac-state.properties"),
                "sleep=" + Long.getLong("computer.sleep", 0));
        home = lan.start(2, "home", "name=家用电脑", "os=macos", "state=" + state.resolveSibling("home-state.properties"));
    }

    /** The relay's metering goes to the account stand-in. */
    private static relay.RelayServer.Metering metering() {
        return new relay.RelayServer.Metering() {
            @Override public boolean accepts(String grant, String room, String connection) {
                return account.acceptsGrant(grant, room, connection);
            }

            @Override public void debit(String grant, long bytes) {
                account.debit(grant, bytes);
            }
        };
    }

    /** The last sign-in code the account stand-in printed for this address. */
    static synchronized String accountCode(String email) {
        Matcher line = Pattern.compile("sign-in code for " + Pattern.quote(email) + ": ([0-9]{6})")
                .matcher(accountPrinted.toString(StandardCharsets.UTF_8));
        String code = null;
        while (line.find()) code = line.group(1);
        return code;
    }

    /** Stops the relay stand-in (its sessions end), or starts it again on the same ports. */
    static synchronized void relay(boolean on) throws Exception {
        if (on == !relayStopped) return;
        relayStopped = !on;
        if (!on) relay.close();
        else {
            relay = new relay.RelayServer(relay.port(), relay.signalingPort());
            relay.setMetering(metering());
        }
    }

    static String pairingCode() throws Exception {
        return computer.pairingCode();
    }
}
