package com.calvanex.display;

import computer.ComputerStandIn;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The stand-ins the start runs on this machine's loopback, beside the app: the phone's keystore,
 * the account, update and relay servers and the computer; the app's settings point at them.
 */
final class StandIns {
    static account.AccountServer account;
    static update.UpdateServer updates;
    static relay.RelayServer relay;
    static ComputerStandIn computer;

    static synchronized void start() throws Exception {
        if (account != null) return;
        keystore.AndroidKeyStoreStandIn.install();
        account = new account.AccountServer(0, System.out);
        System.setProperty("display.account.url", account.url());
        updates = new update.UpdateServer(0, BuildConfig.VERSION_CODE);
        updates.mode = System.getProperty("update.mode", "newer");
        System.setProperty("display.update.catalog", updates.base() + "catalog");
        System.setProperty("display.update.download", updates.base());
        relay = new relay.RelayServer(0, 0);
        System.setProperty("display.relay.signaling.port", String.valueOf(relay.signalingPort()));
        Path state = Paths.get(System.getProperty("computer.state", "target/computer-state.properties"));
        computer = new ComputerStandIn("127.0.0.1", ReceiverServer.port(), System.getProperty("computer.name", "测试电脑"),
                System.getProperty("computer.os", "macos"), state, null);
        computer.start();
    }

    static String pairingCode() throws Exception {
        return computer.pairingCode();
    }
}
