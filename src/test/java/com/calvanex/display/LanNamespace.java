package com.calvanex.display;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The private LAN a run makes for the computers that need one (IP pairing, wake, cowork): a network
 * namespace joined to this side by a veth pair (iproute2, as root), with 10.77.N.1/24 on this side,
 * the phone's Wi-Fi address, and the computers at 10.77.N.2, .3 inside; N is one this machine does
 * not use yet. Each computer is a computer stand-in in its own java process, started inside with
 * `ip netns exec`; the namespace and the processes go when the JVM ends.
 */
final class LanNamespace {
    static final int PREFIX = 24;
    private static LanNamespace current;
    private final String name;
    private final String subnet;
    private final List<Computer> computers = new ArrayList<>();

    static synchronized LanNamespace get() throws Exception {
        if (current == null) current = new LanNamespace();
        return current;
    }

    private LanNamespace() throws Exception {
        long pid = ProcessHandle.current().pid();
        // A namespace left by a run that was killed goes first.
        for (String line : ip("netns", "list").split("\n")) {
            Matcher left = Pattern.compile("^xhd-(\\d+)").matcher(line);
            if (left.find() && ProcessHandle.of(Long.parseLong(left.group(1))).isEmpty()) ip("netns", "del", "xhd-" + left.group(1));
        }
        String used = ip("-4", "-o", "addr", "show");
        Random random = new Random();
        String free;
        do free = "10.77." + (2 + random.nextInt(250)) + "."; while (used.contains(" " + free));
        subnet = free;
        name = "xhd-" + pid;
        String outside = "xhd" + pid + "a", inside = "xhd" + pid + "b";
        ip("netns", "add", name);
        Runtime.getRuntime().addShutdownHook(new Thread(this::close));
        ip("link", "add", outside, "type", "veth", "peer", "name", inside, "netns", name);
        ip("addr", "add", phone() + "/" + PREFIX, "brd", "+", "dev", outside);
        ip("link", "set", outside, "up");
        ip("-n", name, "addr", "add", computer(1) + "/" + PREFIX, "brd", "+", "dev", inside);
        ip("-n", name, "addr", "add", computer(2) + "/" + PREFIX, "brd", "+", "dev", inside);
        ip("-n", name, "link", "set", inside, "up");
        ip("-n", name, "link", "set", "lo", "up");
        System.out.println("[lan] namespace " + name + ": the phone at " + phone() + ", computers at " + computer(1)
                + " and " + computer(2));
    }

    private static String ip(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("ip"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + out.trim());
        return out;
    }

    /** This side's address: the phone's on its Wi-Fi. */
    String phone() { return subnet + "1"; }

    /** The address of computer 1 or 2 inside. */
    String computer(int index) { return subnet + (1 + index); }

    /**
     * The device's part: the phone's active network is Wi-Fi, without VPN, holding this side's
     * address, as ConnectivityManager tells the app.
     */
    void joinPhone() throws Exception {
        phoneNetwork(phone(), NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** The phone's active network: these transports, holding the address with this LAN's prefix. */
    static void phoneNetwork(String address, int... transports) throws Exception {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int transport : transports) shadowOf(capabilities).addTransportType(transport);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        LinkProperties links = new LinkProperties();
        links.addLinkAddress(new LinkAddress(InetAddress.getByName(address), PREFIX));
        shadowOf(manager).setLinkProperties(network, links);
    }

    /**
     * Starts a computer stand-in inside at computer(index), connecting to the phone's receiver on
     * this side; settings as ComputerStandIn's (name=, os=, state=, sleep=). Its lines are echoed
     * with the label.
     */
    synchronized Computer start(int index, String label, String... settings) throws IOException {
        List<String> command = new ArrayList<>(List.of("ip", "netns", "exec", name,
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path"), "computer.ComputerStandIn", "host=" + phone(),
                "port=" + ReceiverServer.port(), "address=" + computer(index), "exit=eof"));
        command.addAll(Arrays.asList(settings));
        Computer started = new Computer(label, new ProcessBuilder(command).redirectErrorStream(true).start());
        computers.add(started);
        return started;
    }

    private synchronized void close() {
        for (Computer computer : computers) computer.stop();
        try {
            ip("netns", "del", name);
        } catch (Exception error) {
            System.out.println("[lan] " + error.getMessage());
        }
    }

    /** One computer stand-in process inside the namespace, and what it printed. */
    static final class Computer {
        final String label;
        private final Process process;
        private final List<String> lines = new ArrayList<>();

        Computer(String label, Process process) {
            this.label = label;
            this.process = process;
            Thread reader = new Thread(this::read, "lan-" + label);
            reader.setDaemon(true);
            reader.start();
        }

        private void read() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String text = line.startsWith("[computer] ") ? line.substring(11) : line;
                    synchronized (lines) {
                        lines.add(text);
                        lines.notifyAll();
                    }
                    System.out.println("[" + label + "] " + text);
                }
            } catch (IOException ended) {
                // The process has gone.
            }
        }

        /** How many lines it has printed so far. */
        int count() {
            synchronized (lines) {
                return lines.size();
            }
        }

        String awaitLine(String text, long timeoutMillis) throws InterruptedException {
            return awaitLine(text, timeoutMillis, 0);
        }

        /**
         * Waits up to timeoutMillis for a line containing text, among those printed after the first
         * `after`; returns it, or null.
         */
        String awaitLine(String text, long timeoutMillis, int after) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMillis;
            synchronized (lines) {
                for (int seen = after; ; ) {
                    for (; seen < lines.size(); seen++) if (lines.get(seen).contains(text)) return lines.get(seen);
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) return null;
                    lines.wait(left);
                }
            }
        }

        /** As awaitLine, while the app runs: its main looper keeps going meanwhile. */
        String awaitLine(AppDriver app, String text, double seconds, int after) throws InterruptedException {
            for (long end = System.nanoTime() + (long) (seconds * 1e9); ; app.waitSeconds(0.05)) {
                String line = awaitLine(text, 0, after);
                if (line != null || System.nanoTime() > end) return line;
            }
        }

        /** The value printed after the first line starting with prefix, waiting up to 20 s for it. */
        String printed(String prefix) throws InterruptedException {
            String line = awaitLine(prefix, 20_000);
            if (line == null) throw new IllegalStateException(label + " printed no \"" + prefix + "\"");
            return line.substring(line.indexOf(prefix) + prefix.length()).split("[ ,]")[0];
        }

        String pairingCode() throws InterruptedException { return printed("pairing code "); }

        String hostId() throws InterruptedException { return printed(" host "); }

        void stop() {
            process.destroy();
            try {
                process.waitFor();
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
