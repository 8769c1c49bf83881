package com.calvanex.display;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Multi-socket UDP punch for the "multiSocketIPv4" probe. A native set of UDP sockets
 * (P2PPunchSockets) learns its NAT mappings from the STUN endpoints, the mappings go to the peer as
 * a "punchCandidates" signal, and every socket then sends authenticated punch datagrams to every
 * peer mapping. The first socket on which a peer datagram verifies is detached and handed up with
 * the peer's address as a candidate.
 *
 * Native contract: create(mode) opens the set (mode 1 binds loopback) and returns 0 on failure;
 * send with socket -1 sends from every socket of the set; receive(handle, -1) waits briefly for a
 * datagram on any socket and returns null when none came, else fd (4 bytes), local port (2),
 * source IPv4 (4), source port (2) and the payload; take(handle, port) detaches the socket bound to
 * that local port and returns its fd, or -1.
 *
 * Everything but the reader thread runs on the owner executor.
 */
final class P2PMultiSocketProbe {
    interface Events {
        void signal(Map<String, String> fields);
        void socket(int descriptor, String candidate);
        void failed(IOException error);
        void diagnostic(String event);
    }

    private static final int COOKIE = 0x2112A442;
    private static final byte[] MAGIC = {'X', 'H', 'P', '1'};

    private final ScheduledExecutorService owner;
    private final boolean initiator;
    private final byte[] nonceKey;
    private final byte[] round;
    private final String[] servers;
    private final boolean loopback;
    private final Events events;
    private final List<ScheduledFuture<?>> timers = new ArrayList<>();
    private final Set<String> mappings = new LinkedHashSet<>();
    private final byte[] transaction = NativeSodium.random(12);
    private volatile boolean closed;
    private long handle;
    private boolean announced;
    private boolean selected;
    private boolean punching;

    /** The keys are copied: the caller zeroes its own arrays right after start(). */
    P2PMultiSocketProbe(ScheduledExecutorService owner, boolean initiator, byte[] nonceKey,
            byte[] round, String[] servers, boolean loopback, Events events) {
        this.owner = owner;
        this.initiator = initiator;
        this.nonceKey = nonceKey.clone();
        this.round = round.clone();
        this.servers = servers.clone();
        this.loopback = loopback;
        this.events = events;
    }

    void start() throws IOException {
        if (handle != 0 || closed) throw new IOException("Repeated multi socket start");
        handle = P2PPunchSockets.create(loopback ? 1 : 0);
        if (handle == 0) throw new IOException("Multi socket set unavailable");
        long set = handle;
        Thread reader = new Thread(() -> read(set), "p2p-punch-read");
        reader.setDaemon(true);
        reader.start();
        byte[] request = ByteBuffer.allocate(20).putShort((short) 1).putShort((short) 0)
                .putInt(COOKIE).put(transaction).array();
        for (String server : servers) {
            int colon = server.lastIndexOf(':');
            int port = colon > 0 ? Integer.parseInt(server.substring(colon + 1)) : -1;
            if (port < 1 || port > 65535) throw new IOException("Invalid punch endpoint");
            if (!P2PPunchSockets.send(set, -1, server.substring(0, colon), port, request)) {
                events.diagnostic("binding request to " + server + " not sent");
            }
        }
        // Mappings are announced after 2 s; a probe that has not selected a socket by 15 s fails.
        later(2000, this::announce);
        later(15_000, () -> { if (!selected) events.failed(new IOException("Multi socket punch timed out")); });
    }

    /** Takes the peer's "punch*" messages, envelope fields already removed. */
    void receive(Map<String, String> fields) throws IOException {
        if (!"punchCandidates".equals(fields.get("kind"))) throw new IOException("Unknown punch message");
        if (punching) throw new IOException("Repeated punch candidates");
        String[] endpoints = fields.getOrDefault("candidates", "").trim().split(" +");
        if (endpoints.length > 16) throw new IOException("Too many punch candidates");
        List<String[]> targets = new ArrayList<>();
        for (String endpoint : endpoints) {
            String[] parts = endpoint.split(":");
            if (parts.length != 2 || !parts[0].matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")
                    || !parts[1].matches("[1-9][0-9]{0,4}") || Integer.parseInt(parts[1]) > 65535) {
                throw new IOException("Invalid punch candidate");
            }
            targets.add(parts);
        }
        punching = true;
        events.diagnostic("punching " + targets.size() + " peer mappings");
        // Ten rounds 200 ms apart keep the mappings open while the peer's datagrams are in flight.
        for (int attempt = 0; attempt < 10; attempt++) {
            later(attempt * 200L, () -> {
                if (selected) return;
                for (String[] target : targets) {
                    P2PPunchSockets.send(handle, -1, target[0], Integer.parseInt(target[1]), datagram(initiator));
                }
            });
        }
    }

    void close() {
        if (closed) return;
        closed = true;
        for (ScheduledFuture<?> timer : timers) timer.cancel(false);
        timers.clear();
        NativeSodium.memzero(nonceKey);
        NativeSodium.memzero(round);
    }

    /** The reader destroys the set once the probe is closed, so no receive runs on a freed set. */
    private void read(long set) {
        try {
            while (!closed) {
                byte[] record = P2PPunchSockets.receive(set, -1);
                if (record != null && record.length >= 12) owner.execute(() -> { if (!closed) arrived(record); });
            }
        } catch (RuntimeException | LinkageError error) {
            owner.execute(() -> { if (!closed) events.failed(new IOException("Multi socket receive failed", error)); });
        } finally {
            P2PPunchSockets.destroy(set);
        }
    }

    private void arrived(byte[] record) {
        ByteBuffer value = ByteBuffer.wrap(record);
        int socket = value.getInt();
        int localPort = value.getShort() & 0xffff;
        String source = (value.get() & 255) + "." + (value.get() & 255) + "." + (value.get() & 255) + "." + (value.get() & 255);
        int sourcePort = value.getShort() & 0xffff;
        byte[] payload = Arrays.copyOfRange(record, 12, record.length);
        String mapped = mapping(payload);
        if (mapped != null) {
            if (mappings.size() < 16 && mappings.add(mapped)) events.diagnostic("mapping " + mapped);
            return;
        }
        // Only the peer's role verifies, so a socket never selects its own reflected datagrams.
        if (selected || payload.length != 36 || !Arrays.equals(Arrays.copyOf(payload, 4), MAGIC)
                || !MessageDigest.isEqual(payload, datagram(!initiator, Arrays.copyOfRange(payload, 4, 20)))) return;
        selected = true;
        // Answered from the same socket before it leaves the set, so the peer verifies one too.
        P2PPunchSockets.send(handle, socket, source, sourcePort, datagram(initiator));
        int descriptor = P2PPunchSockets.take(handle, localPort);
        if (descriptor < 0) {
            events.failed(new IOException("Punched socket unavailable"));
            return;
        }
        events.socket(descriptor, "candidate:xhpunch 1 UDP 2130706431 " + source + " " + sourcePort
                + " typ " + (loopback ? "host" : "srflx"));
    }

    private void announce() {
        if (announced || selected) return;
        announced = true;
        if (mappings.isEmpty()) {
            events.failed(new IOException("No multi socket mapping"));
            return;
        }
        events.signal(P2PProtocol.fields("kind", "punchCandidates", "candidates", String.join(" ", mappings)));
    }

    private byte[] datagram(boolean role) {
        return datagram(role, NativeSodium.random(16));
    }

    /** MAGIC, a 16-byte nonce, then a keyed hash over the round, the sender's role and the nonce. */
    private byte[] datagram(boolean role, byte[] nonce) {
        byte[] material = ByteBuffer.allocate(33).put(round).put((byte) (role ? 1 : 0)).put(nonce).array();
        return ByteBuffer.allocate(36).put(MAGIC).put(nonce).put(NativeSodium.keyedHash16(nonceKey, material)).array();
    }

    /** The XOR-MAPPED-ADDRESS of a STUN binding success that answers this probe's request. */
    private String mapping(byte[] payload) {
        if (payload.length < 20) return null;
        ByteBuffer value = ByteBuffer.wrap(payload);
        if (value.getShort() != 0x0101) return null;
        int length = value.getShort() & 0xffff;
        byte[] id = new byte[12];
        if (value.getInt() != COOKIE || length > payload.length - 20) return null;
        value.get(id);
        if (!Arrays.equals(id, transaction)) return null;
        while (value.remaining() >= 4) {
            int type = value.getShort() & 0xffff, size = value.getShort() & 0xffff;
            if (size > value.remaining()) return null;
            if (type == 0x0020 && size == 8 && value.get(value.position() + 1) == 1) {
                int port = (value.getShort(value.position() + 2) & 0xffff) ^ (COOKIE >>> 16);
                int address = value.getInt(value.position() + 4) ^ COOKIE;
                return (address >>> 24) + "." + (address >>> 16 & 255) + "." + (address >>> 8 & 255) + "." + (address & 255) + ":" + port;
            }
            value.position(value.position() + ((size + 3) & ~3));
        }
        return null;
    }

    private void later(long delay, Runnable action) {
        timers.add(owner.schedule(() -> { if (!closed) action.run(); }, delay, TimeUnit.MILLISECONDS));
    }
}
